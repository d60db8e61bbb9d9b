/*
 * Starts the whole service in a background thread through CCRbac.run, with a properties file
 * written to a temporary folder. The file configures a file user store with two users, the PEM
 * key, the database rule provider, the test database, and page sizes of 5 by default and 10 at
 * most. The app factory is overridden only to swap in an AuditLogger whose transport stores every
 * event in a list. Tests then call the role-bindings REST endpoint over HTTP with Basic or Bearer
 * credentials and check results, refusals, paging and audit events. All bindings go into an
 * organization named uniquely per run, so rows left by earlier runs in the same database never
 * show up.
 */
package io.confluent.rbacapi.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.auditlog.emitter.auditlogger.AuditLogger;
import io.confluent.auditlog.emitter.auditlogger.InitParams;
import io.confluent.auditlog.emitter.telemetry.NoOpTelemetry;
import io.confluent.auditlog.emitter.transport.Transport;
import io.confluent.auditlog.emitter.utils.IdentityParams;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rbacdb.orm.RbacOrmDbServiceTest;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service as main() runs it, on the PostgreSQL that db/postgres.sh starts; the audit events
 * go to a transport that keeps them.
 */
class CCRbacTest {
  static final HttpClient client = HttpClient.newHttpClient();
  static final ObjectMapper json = new ObjectMapper();
  /**
   * The current time in base 36 gives a short suffix that differs per run. Listings filtered by
   * organization therefore see only this run's bindings.
   */
  static final String ORG = "svc-" + Long.toString(System.currentTimeMillis(), 36);
  /**
   * Credentials of the admin user written to the users file below.
   */
  static final String ADMIN = basic("admin:admin-pw");
  static CCRbac ccRbac;
  static Thread runner;
  static RsaJsonWebKey key;
  static String url;
  /**
   * Filled by the transport on the service's side while tests read it, so a concurrent list is
   * used.
   */
  static final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

  static String basic(String user) {
    // Builds a Basic header from user:password. The test strings are ASCII, so the default charset
    // does not matter.
    return "Basic " + Base64.getEncoder().encodeToString(user.getBytes());
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    key = RsaJwkGenerator.generateJwk(2048);
    Files.writeString(dir.resolve("key.pem"), "-----BEGIN PUBLIC KEY-----\n"
        + Base64.getMimeEncoder().encodeToString(key.getPublicKey().getEncoded())
        + "\n-----END PUBLIC KEY-----\n");
    // Two users: admin, which may manage bindings, and nobody, which authenticates but is refused
    // with 403.
    Files.writeString(dir.resolve("users"), "admin: admin-pw\nnobody: nobody-pw\n");
    // Port 0 lets the system pick the listener port, read back later with getCCRbacPort. The
    // provider setting is the one EmbeddedAuthorizer reads. A max page size of 10 drives the
    // page_size=11 check.
    Files.writeString(dir.resolve("rbac.properties"), String.join("\n",
        "listeners=http://127.0.0.1:0", "user.store=FILE",
        "user.store.file.path=" + dir.resolve("users"),
        "public.key.path=" + dir.resolve("key.pem"),
        "confluent.authorizer.access.rule.providers=NO_KAFKA_MDS_DB",
        "confluent.metadata.server.db.url=" + RbacOrmDbServiceTest.URL,
        "confluent.metadata.server.db.user=rbac", "confluent.metadata.server.db.password=rbac",
        "default.page.size=5", "max.page.size=10"));
    CCRbacConfig config =
        CCRbacConfig.loadFromFileAndEnvironment(dir.resolve("rbac.properties").toString());
    ccRbac = new CCRbac(new CCRbac.AppFactory() {
      @Override
      public RbacApiApplication getApp(RbacApiAppConfig config, Authorizer authorizer,
          AuthStore authStore, JwtProvider jwtProvider, AuthenticateCallbackHandler handler,
          String clusterId, ConfluentAdmin admin, FeatureConfigurationService features,
          AuditLogger auditLogger) {
        // Everything but the audit logger comes from the normal factory, so the service runs as in
        // production apart from where events go.
        return super.getApp(config, authorizer, authStore, jwtProvider, handler, clusterId, admin,
            features, new AuditLogger(new InitParams(IdentityParams.builder().serviceName("test")
                .build(), new Transport() {
                  @Override
                  public void send(Map<String, Object> event) {
                    // Each emitted event is kept for auditsEachCreateAndDelete to inspect.
                    events.add(event);
                  }

                  @Override
                  public void close() {
                  }
                }, new NoOpTelemetry())));
      }
    });
    // run blocks until the service is closed, so it gets its own thread. A startup failure is
    // rethrown unchecked and ends that thread.
    runner = new Thread(() -> {
      try {
        ccRbac.run(config);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    runner.start();
    // Polls at most 300 times 100 ms, which is 30 seconds. The loop ends silently, so a service
    // that never starts shows up as failed requests.
    for (int i = 0; i < 300 && !ccRbac.isRunning(); i++) {
      Thread.sleep(100);
    }
    // Every request path below is appended to this base.
    url = "http://127.0.0.1:" + ccRbac.getCCRbacPort() + "/rbac/v2/role-bindings";
  }

  @AfterAll
  static void stop() throws Exception {
    // Closing the service should make run return and let the runner thread end within the
    // ten-second join.
    ccRbac.close();
    runner.join(10000);
    assertFalse(runner.isAlive());
  }

  static HttpResponse<String> call(String method, String path, String auth, Object body)
      throws Exception {
    // JSON content type is always sent. A null body becomes an empty request body, and anything
    // else is serialized with Jackson.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)));
    if (auth != null) {
      request.header("Authorization", auth);
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Asserts the status, showing the body on mismatch, then parses the body as a JSON object.
   */
  static Map<?, ?> ok(int status, HttpResponse<String> response) throws Exception {
    assertEquals(status, response.statusCode(), response.body());
    return json.readValue(response.body(), Map.class);
  }

  @Test
  void createsListsGetsAndDeletesBindings() throws Exception {
    // A scope-wide Viewer binding, which needs no resource.
    Map<?, ?> first = ok(201, call("POST", "", ADMIN,
        Map.of("principal", "User:alice", "role_name", "Viewer", "organization", ORG)));
    // A TopicReader binding that names one topic resource.
    ok(201, call("POST", "", ADMIN, Map.of("principal", "User:bob", "role_name", "TopicReader",
        "organization", ORG, "resource", Map.of("resource_type", "Topic", "name", "t"))));
    // page_size=1 over the two bindings of this organization gives one binding per page.
    Map<?, ?> page = ok(200, call("GET", "?organization=" + ORG + "&page_size=1", ADMIN, null));
    Map<?, ?> next = ok(200, call("GET", "?organization=" + ORG + "&page_size=1&page_token="
        + page.get("next_page_token"), ADMIN, null));
    // The second page is the last, so it has no token for a further page.
    assertEquals(null, next.get("next_page_token"));
    // Together the two pages hold both principals, whichever came first.
    assertEquals(Set.of("User:alice", "User:bob"), Stream.of(page, next)
        .map(p -> ((Map<?, ?>) ((List<?>) p.get("data")).get(0)).get("principal"))
        .collect(Collectors.toSet()));
    // Fetching by id returns exactly what the create returned.
    assertEquals(first, ok(200, call("GET", "/" + first.get("id"), ADMIN, null)));
    // Delete answers with the deleted binding's id, after which a lookup gives 404.
    assertEquals(first.get("id"), ok(200, call("DELETE", "/" + first.get("id"), ADMIN, null))
        .get("id"));
    assertEquals(404, call("GET", "/" + first.get("id"), ADMIN, null).statusCode());
  }

  @Test
  void refusesMissingCredentialsUnauthorizedUsersAndBadPages() throws Exception {
    // No credentials and a wrong password are both 401. An authenticated user without rights is
    // 403.
    assertEquals(401, call("GET", "", null, null).statusCode());
    assertEquals(401, call("GET", "", basic("admin:wrong"), null).statusCode());
    assertEquals(403, call("GET", "?organization=" + ORG, basic("nobody:nobody-pw"), null)
        .statusCode());
    // 11 exceeds the configured maximum of 10, and the error message states the allowed range.
    HttpResponse<String> badSize = call("GET", "?page_size=11", ADMIN, null);
    assertEquals(400, badSize.statusCode());
    assertTrue(badSize.body().contains(
        "\"message\":\"Pagination Exception:page_size must be from 1 to 10\""), badSize.body());
    // A page token that is not valid encoding is refused.
    assertEquals(400, call("GET", "?page_token=garbled", ADMIN, null).statusCode());
    String stale = Base64.getUrlEncoder().encodeToString("1:0:rb-x".getBytes());
    // A token that decodes but that the service does not accept is also refused with 400.
    assertEquals(400, call("GET", "?page_token=" + stale, ADMIN, null).statusCode());
    // A role name the loaded roles do not contain is rejected with a fixed message.
    HttpResponse<String> unknownRole = call("POST", "", ADMIN,
        Map.of("principal", "User:alice", "role_name", "NoSuchRole"));
    assertEquals(400, unknownRole.statusCode());
    assertTrue(unknownRole.body().contains(
        "\"message\":\"principal and a known role_name are required\""), unknownRole.body());
  }

  @Test
  void auditsEachCreateAndDelete() throws Exception {
    // Other tests also create and delete bindings into the same list, and test order is not fixed,
    // so the list is emptied first.
    events.clear();
    Map<?, ?> binding = ok(201, call("POST", "", ADMIN,
        Map.of("principal", "User:carol", "role_name", "Viewer", "organization", ORG)));
    // A create refused with 403 emits no event, and the GET below emits none either, so exactly
    // two events remain.
    assertEquals(403, call("POST", "", basic("nobody:nobody-pw"),
        Map.of("principal", "User:carol", "role_name", "Viewer", "organization", ORG))
        .statusCode());
    ok(200, call("GET", "/" + binding.get("id"), ADMIN, null));
    ok(200, call("DELETE", "/" + binding.get("id"), ADMIN, null));
    assertEquals(List.of("role_binding.create", "role_binding.delete"),
        events.stream().map(e -> e.get("type")).collect(Collectors.toList()));
    // Each event names the acting user and carries the binding's id in its data.
    for (Map<String, Object> event : events) {
      assertEquals("User:admin", event.get("principal"));
      assertEquals(binding.get("id"), ((Map<?, ?>) event.get("data")).get("id"));
    }
  }

  @Test
  void acceptsBearerToken() throws Exception {
    // Token with subject admin and no issuer. The configuration sets no token.issuer, so any
    // issuer is accepted.
    JwtClaims claims = new JwtClaims();
    claims.setSubject("admin");
    claims.setExpirationTimeMinutesInTheFuture(5);
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(key.getPrivateKey());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    // Bearer works as an alternative to Basic and maps to the same admin user.
    ok(200, call("GET", "?organization=" + ORG, "Bearer " + jws.getCompactSerialization(), null));
  }

  @Test
  void validateFilesDropsMissingFiles() {
    // Keeps the files found on the class path, in order, and drops the rest.
    assertEquals(List.of("default_rbac_roles.json"),
        CCRbac.validateFiles(List.of("default_rbac_roles.json", "missing_roles.json")));
  }
}
