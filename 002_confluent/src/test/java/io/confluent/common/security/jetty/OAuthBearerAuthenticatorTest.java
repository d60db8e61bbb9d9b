/*
 * Runs a Jetty server on loopback whose every path requires authentication through
 * OAuthBearerAuthenticator and a JwtLoginService built on JwtProvider's authenticator. Tests then
 * send tokens signed with a freshly generated RSA key. The servlet echoes the remote user and
 * whether the user holds two roles, so a body shows both who logged in and which token claim
 * values became roles. Tests cover where the token may come from, the error codes for refused
 * requests, and a bad key path at setup.
 */
package io.confluent.common.security.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.kafka.common.config.ConfigException;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OAuthBearerAuthenticatorTest {

  /**
   * One client is shared by all tests. Every request goes to the same server.
   */
  private static final HttpClient client = HttpClient.newHttpClient();
  private static RsaJsonWebKey key;
  private static Server server;
  private static String url;

  @BeforeAll
  static void startServer(@TempDir Path dir) throws Exception {
    // A new 2048-bit key is made per run. Only its public half is written as PEM for the provider,
    // and the private half stays in memory for signing.
    key = RsaJwkGenerator.generateJwk(2048);
    Path pem = dir.resolve("public.pem");
    Files.writeString(pem, "-----BEGIN PUBLIC KEY-----\n"
        + Base64.getMimeEncoder().encodeToString(key.getPublicKey().getEncoded())
        + "\n-----END PUBLIC KEY-----\n");
    JwtProvider provider = new JwtProvider();
    // Issuer is set to issuer, so tokens naming any other issuer are refused, as the invalid_token
    // test checks.
    provider.configure(Map.of(JwtProvider.PUBLIC_KEY_PATH_CONFIG, pem.toString(),
        JwtProvider.TOKEN_ISSUER_CONFIG, "issuer"));

    // ANY_AUTH accepts any authenticated user, whatever roles it holds. setAuthenticate(true)
    // makes authentication mandatory.
    Constraint constraint = new Constraint("bearer", Constraint.ANY_AUTH);
    constraint.setAuthenticate(true);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setConstraint(constraint);
    mapping.setPathSpec("/*");
    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    security.addConstraintMapping(mapping);
    security.setAuthenticator(new OAuthBearerAuthenticator());
    // The login service turns a verified token into a user for realm rbac.
    security.setLoginService(new JwtLoginService("rbac", provider.authenticator()));

    // SECURITY makes the context accept a security handler, which setSecurityHandler then
    // supplies.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
    context.setSecurityHandler(security);
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The body reads user, role lkc-1, role lkc-9. Tokens carry clusters lkc-1 and lkc-2, so a
        // login yields the subject followed by true false.
        resp.getWriter().print(req.getRemoteUser() + " " + req.isUserInRole("lkc-1") + " "
            + req.isUserInRole("lkc-9"));
      }
    }), "/*");
    server = new Server();
    // The connector keeps its default port 0, so the system picks a free port, which is read only
    // after start.
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    server.setHandler(context);
    server.start();
    // Built after start because getLocalPort is only known once the connector is bound.
    url = "http://127.0.0.1:" + connector.getLocalPort() + "/";
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.stop();
  }

  /**
   * Signs a token with the given key and issuer. A negative minutesLeft gives an already expired
   * token, for example -5 for five minutes ago.
   */
  private static String sign(RsaJsonWebKey signer, String issuer, float minutesLeft)
      throws Exception {
    JwtClaims claims = new JwtClaims();
    claims.setSubject("alice");
    claims.setIssuer(issuer);
    claims.setExpirationTimeMinutesInTheFuture(minutesLeft);
    // The clusters claim carries the values the login service exposes as roles.
    claims.setStringListClaim("clusters", "lkc-1", "lkc-2");
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(signer.getPrivateKey());
    // RS256 signature over the JSON claims with the private key.
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /**
   * headers are passed as alternating name, value pairs.
   */
  private static HttpResponse<String> get(String query, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + query));
    // Builder.headers refuses an empty array, so it is only called when at least one pair is
    // given.
    if (headers.length > 0) {
      request.headers(headers);
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Expects 401 with the given error code in the body. The body is shown if the check fails.
   */
  private static void assertRefused(String error, HttpResponse<String> response) {
    assertEquals(401, response.statusCode());
    assertTrue(response.body().contains(error), response.body());
  }

  @Test
  void validTokenInHeaderCookieOrQueryLogsInWithClaimRoles() throws Exception {
    String token = sign(key, "issuer", 5);
    // The Authorization header form succeeds with 200.
    HttpResponse<String> header = get("", "Authorization", "Bearer " + token);
    assertEquals(200, header.statusCode());
    assertEquals("alice true false", header.body());
    // A cookie named auth_token is also accepted.
    assertEquals("alice true false", get("", "Cookie", "auth_token=" + token).body());
    HttpResponse<String> query = get("?access_token=" + token);
    assertEquals("alice true false", query.body());
    // A token taken from the query string leads to a Cache-Control private response.
    assertEquals("private", query.headers().firstValue("Cache-Control").orElse(null));
  }

  @Test
  void ambiguousOrMissingTokenIsInvalidRequest() throws Exception {
    String token = sign(key, "issuer", 5);
    assertRefused("invalid_request",
        get("?access_token=other", "Authorization", "Bearer " + token));
    // No token at all is invalid_request rather than invalid_token.
    assertRefused("invalid_request", get(""));
    assertRefused("invalid_request",
        get("?access_token=" + token, "Authorization", "Basic YWxpY2U6c2VjcmV0"));
  }

  @Test
  void badSignatureExpiryOrIssuerIsInvalidToken() throws Exception {
    // Signed by a different key, so the signature check fails against the configured public key.
    String otherKeySigned = sign(RsaJwkGenerator.generateJwk(2048), "issuer", 5);
    assertRefused("invalid_token", get("", "Authorization", "Bearer " + otherKeySigned));
    // Expired five minutes ago.
    assertRefused("invalid_token", get("", "Authorization", "Bearer " + sign(key, "issuer", -5)));
    // Correct key but an issuer other than the configured one.
    assertRefused("invalid_token", get("", "Authorization", "Bearer " + sign(key, "other", 5)));
  }

  @Test
  void missingPublicKeyFileIsConfigError() {
    assertThrows(ConfigException.class,
        () -> new JwtLoginService("rbac", "issuer", "/no/such/key.pem", "clusters"));
  }
}
