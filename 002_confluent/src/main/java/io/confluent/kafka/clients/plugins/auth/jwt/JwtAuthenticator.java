/*
 * Turns a compact signed JWT into a Kafka OAuthBearerToken. The constructor fixes the validation
 * rules once in a jose4j consumer, whose key resolver chooses the verification key. login then
 * runs every token through that consumer and copies the subject, expiry, issue time and roles out
 * of the verified claims.
 */
package io.confluent.kafka.clients.plugins.auth.jwt;

import java.util.HashSet;
import java.util.Set;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * Verifies signed JWTs: the signature, the issuer when one is set, and the expiry.
 */
public class JwtAuthenticator {

  private final String issuer;
  private final JwtConsumer consumer;

  public JwtAuthenticator(final String issuer, final VerificationKeyResolver keyResolver) {
    this.issuer = issuer;
    JwtConsumerBuilder builder = new JwtConsumerBuilder()
        .setVerificationKeyResolver(keyResolver)
        .setRequireExpirationTime()
        .setRequireSubject()
        .setSkipDefaultAudienceValidation();
    // With a null issuer, any iss claim is accepted, and so is a token with none.
    if (issuer != null) {
      builder.setExpectedIssuer(issuer);
    }
    this.consumer = builder.build();
  }

  public String issuer() {
    return issuer;
  }

  /**
   * Verifies the token and gives it with the subject as principal and the string list in the
   * roles claim (none when absent) as scope.
   */
  public OAuthBearerToken login(final String token, final String rolesClaim)
      throws InvalidJwtException, MalformedClaimException {
    JwtClaims claims = consumer.processToClaims(token);
    Set<String> roles = new HashSet<>(claims.getStringListClaimValue(rolesClaim));
    Long issuedAt = claims.getIssuedAt() == null ? null : claims.getIssuedAt().getValueInMillis();
    // lifetimeMs is the expiry as epoch milliseconds, not a duration; an absent iat leaves
    // startTimeMs null.
    return new Token(token, roles, claims.getExpirationTime().getValueInMillis(),
        claims.getSubject(), issuedAt);
  }

  /**
   * The record's accessor names are the OAuthBearerToken methods, so renaming a component breaks
   * the interface implementation.
   */
  private record Token(String value, Set<String> scope, long lifetimeMs, String principalName,
                       Long startTimeMs) implements OAuthBearerToken {
  }
}
