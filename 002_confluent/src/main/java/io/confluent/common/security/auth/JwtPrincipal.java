/*
 * Wraps a verified OAuth bearer token as a Java Principal whose name is the token's principal
 * name, so servlet security can report the caller.
 */
package io.confluent.common.security.auth;

import java.security.Principal;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;

/**
 * The user of a verified JWT, named by the token's subject.
 */
public class JwtPrincipal implements Principal {

  private final OAuthBearerToken token;

  public JwtPrincipal(final OAuthBearerToken token) {
    this.token = token;
  }

  @Override
  public String getName() {
    return token.principalName();
  }
}
