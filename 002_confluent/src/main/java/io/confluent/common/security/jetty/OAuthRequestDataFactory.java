/*
 * One shared factory builds a fresh OAuthRequestData for each request; the factory holds no state,
 * so the single instance serves every thread.
 */
package io.confluent.common.security.jetty;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the bearer-token view of a request.
 */
public class OAuthRequestDataFactory {

  private static final OAuthRequestDataFactory INSTANCE = new OAuthRequestDataFactory();

  public static OAuthRequestDataFactory getInstance() {
    return INSTANCE;
  }

  public OAuthRequestData getOAuthRequestData(final HttpServletRequest request) {
    return new OAuthRequestData(request);
  }
}
