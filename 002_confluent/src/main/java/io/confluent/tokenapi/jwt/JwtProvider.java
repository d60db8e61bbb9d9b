/*
 * Wires a PEM public key file and an optional issuer into one JwtAuthenticator, which callers
 * fetch after configure.
 */
package io.confluent.tokenapi.jwt;

import io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticator;
import io.confluent.kafka.clients.plugins.auth.jwt.PublicKeyJwks;
import io.confluent.kafka.clients.plugins.auth.jwt.PublicKeyVerificationKeyResolver;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;

/**
 * Builds, from the service's settings, the authenticator that verifies bearer JWTs.
 */
public class JwtProvider {

  /** File of the PEM public keys that may sign tokens. */
  public static final String PUBLIC_KEY_PATH_CONFIG = "public.key.path";
  /** Issuer tokens must name; unset accepts any issuer. */
  public static final String TOKEN_ISSUER_CONFIG = "token.issuer";

  /**
   * Null until configure succeeds. A failed configure leaves any earlier value in place.
   */
  private JwtAuthenticator authenticator;

  /**
   * Loads the public keys and issuer from the settings.
   *
   * @throws ConfigException if the key file is unset or can't be read
   */
  public void configure(final Map<String, ?> configs) {
    // The path setting is required. Its value is used through toString, so any object that prints
    // as the file path works.
    Object path = configs.get(PUBLIC_KEY_PATH_CONFIG);
    if (path == null) {
      throw new ConfigException(PUBLIC_KEY_PATH_CONFIG + " is not set");
    }
    Object issuer = configs.get(TOKEN_ISSUER_CONFIG);
    try {
      // The file is read here, at configure time, into a key object that is handed down the chain:
      // key set, then resolver, then authenticator.
      authenticator = new JwtAuthenticator(issuer == null ? null : issuer.toString(),
          new PublicKeyVerificationKeyResolver(
              new PublicKeyJwks(PublicKeyJwks.loadPublicKey(path.toString()))));
    } catch (IOException e) {
      // Only IOException is mapped to ConfigException. The message keeps the path and the
      // underlying error's text.
      throw new ConfigException("Failed to load public keys at " + path + ": " + e.getMessage());
    }
  }

  /**
   * Null before configure has succeeded.
   */
  public JwtAuthenticator authenticator() {
    return authenticator;
  }
}
