/*
 * Lets jose4j verify a JWS against several configured public keys without knowing which one signed
 * it. Each key is tried in list order and the first that verifies is handed back, so the
 * consumer's own check then passes with that key. An empty key list throws at once.
 */
package io.confluent.kafka.clients.plugins.auth.jwt;

import java.security.Key;
import java.security.PublicKey;
import java.util.List;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;
import org.jose4j.lang.UnresolvableKeyException;

/**
 * Picks, among the configured public keys, the one whose signature check passes.
 */
public class PublicKeyVerificationKeyResolver implements VerificationKeyResolver {

  private final PublicKeyJwks jwks;

  public PublicKeyVerificationKeyResolver(final PublicKeyJwks jwks) {
    this.jwks = jwks;
  }

  @Override
  public Key resolveKey(final JsonWebSignature jws, final List<JsonWebStructure> nestingContext)
      throws UnresolvableKeyException {
    for (PublicKey key : jwks.keys()) {
      // setKey changes the signature object passed in, so after a failure it keeps the last key
      // tried.
      jws.setKey(key);
      try {
        if (jws.verifySignature()) {
          return key;
        }
      } catch (JoseException e) {
        // this key does not fit the token's algorithm; try the next one
      }
    }
    throw new UnresolvableKeyException("No configured public key verifies the token's signature");
  }
}
