/*
 * Keeps the underlying failure as its cause; the tests expect the registry's own exception there.
 */
package io.confluent.kafka.schemaregistry.security.authorizer;

/**
 * The authorizer could not decide, for instance because the registry failed.
 */
public class AuthorizerException extends Exception {

  public AuthorizerException(String message, Throwable cause) {
    super(message, cause);
  }
}
