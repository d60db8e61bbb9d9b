/*
 * Holds an immutable list of public keys and loads them from PEM files. loadPublicKey scans a file
 * for every PUBLIC KEY block, decodes each one to DER and parses it as RSA, or else as EC. The
 * constructor copies the resulting collection.
 */
package io.confluent.kafka.clients.plugins.auth.jwt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The set of public keys that may have signed a JWT.
 */
public class PublicKeyJwks {

  /**
   * The body character class has no hyphen, so each match stops at the nearest END marker and a
   * file with several blocks yields one match per block; blocks with other labels, such as RSA
   * PUBLIC KEY, do not match.
   */
  private static final Pattern PEM_PUBLIC_KEY = Pattern.compile(
      "-----BEGIN PUBLIC KEY-----([A-Za-z0-9+/=\\s]+)-----END PUBLIC KEY-----");

  private final List<PublicKey> keys;

  public PublicKeyJwks(final Collection<PublicKey> keys) {
    // List.copyOf makes an unmodifiable copy and throws on a null element.
    this.keys = List.copyOf(keys);
  }

  public List<PublicKey> keys() {
    return keys;
  }

  /**
   * Reads every PEM "PUBLIC KEY" block (an X.509 SubjectPublicKeyInfo, RSA or EC) of a file.
   *
   * @throws IOException if the file can't be read or holds no readable key
   */
  public static Collection<PublicKey> loadPublicKey(final String path) throws IOException {
    String pem = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
    List<PublicKey> keys = new ArrayList<>();
    Matcher matcher = PEM_PUBLIC_KEY.matcher(pem);
    while (matcher.find()) {
      // The MIME decoder skips the line breaks inside the PEM body.
      X509EncodedKeySpec spec =
          new X509EncodedKeySpec(Base64.getMimeDecoder().decode(matcher.group(1)));
      try {
        keys.add(KeyFactory.getInstance("RSA").generatePublic(spec));
      } catch (GeneralSecurityException notRsa) {
        try {
          keys.add(KeyFactory.getInstance("EC").generatePublic(spec));
        } catch (GeneralSecurityException e) {
          throw new IOException("Unreadable public key in " + path, e);
        }
      }
    }
    if (keys.isEmpty()) {
      throw new IOException("No PEM public key in " + path);
    }
    return keys;
  }
}
