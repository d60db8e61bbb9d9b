package com.launchdarkly.sdk.server;

//
// SDK version number.
//
abstract class Version {
  /**
   * Kept as a plain string constant so other code in the package can read it without creating an
   * instance.
   */
  static final String SDK_VERSION = "5.6.4";
  
  private Version() {}
}
