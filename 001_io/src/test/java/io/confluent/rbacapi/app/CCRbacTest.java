/*
 * Starts the RBAC service in-process with a file user store and the database at the configured
 * JDBC URL. It then uses the REST API over HTTP to create two role bindings for a fresh
 * organization and list them back. run is started on its own thread and ended through close. The
 * test polls the service for its bound port before sending any request.
 */
package io.confluent.rbacapi.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The older build of the service, on the PostgreSQL that db/postgres.sh starts.
 */
class CCRbacTest {

  @Test
  void servesCreateAndList(@TempDir Path dir) throws Exception {
    // One user line, name then password, which the Basic auth header below must match.
    Files.writeString(dir.resolve("users"), "admin: admin-pw\n");
    // Port 0 lets the listener take a free port, which is read back through getCCRbacPort.
    CCRbacConfig config = new CCRbacConfig(java.util.Map.of("listeners", "http://127.0.0.1:0",
        "user.store", "FILE", "user.store.file.path", dir.resolve("users").toString(),
        "confluent.authorizer.access.rule.providers", "NO_KAFKA_MDS_DB",
        "confluent.metadata.server.db.url", "jdbc:postgresql://127.0.0.1:55432/rbac",
        "confluent.metadata.server.db.user", "rbac",
        "confluent.metadata.server.db.password", "rbac"));
    CCRbac ccRbac = new CCRbac();
    Thread runner = new Thread(() -> {
      try {
        ccRbac.run(config);
      } catch (Exception e) {
        // A Runnable lambda cannot throw checked exceptions, so those from run are wrapped.
        throw new RuntimeException(e);
      }
    });
    runner.start();
    try {
      // Waits up to 300 polls of 100 ms, about 30 seconds, for a positive port.
      for (int i = 0; i < 300 && ccRbac.getCCRbacPort() <= 0; i++) {
        Thread.sleep(100);
      }
      String url = "http://127.0.0.1:" + ccRbac.getCCRbacPort() + "/rbac/v2/role-bindings";
      // The current time in base 36 gives each run its own organization, so bindings left in the
      // database from earlier runs do not show in the list.
      String org = "old-" + Long.toString(System.currentTimeMillis(), 36);
      String auth = "Basic " + Base64.getEncoder().encodeToString("admin:admin-pw".getBytes());
      HttpClient client = HttpClient.newHttpClient();
      // One binding covers the whole organization and one covers a prefixed topic pattern. Each
      // must answer 201, and its body is shown on failure.
      for (String binding : new String[] {"\"principal\": \"User:alice\", \"role_name\": \"Viewer\"",
          "\"principal\": \"User:bob\", \"role_name\": \"TopicReader\", \"resource\": "
              + "{\"resource_type\": \"Topic\", \"name\": \"orders\", \"pattern_type\": \"PREFIXED\"}"}) {
        HttpResponse<String> created = client.send(HttpRequest.newBuilder(URI.create(url))
            .header("Authorization", auth).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(
                "{" + binding + ", \"organization\": \"" + org + "\"}")).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(201, created.statusCode(), created.body());
      }
      // The list is filtered by the same organization, so both bindings created above must appear.
      HttpResponse<String> listed = client.send(HttpRequest.newBuilder(
          URI.create(url + "?organization=" + org)).header("Authorization", auth).build(),
          HttpResponse.BodyHandlers.ofString());
      assertEquals(200, listed.statusCode());
      assertTrue(listed.body().contains("\"principal\":\"User:alice\""), listed.body());
      assertTrue(listed.body().contains("\"name\":\"orders\""), listed.body());
    } finally {
      // close stops the service so run can return; join then waits at most 10 seconds for the
      // thread.
      ccRbac.close();
      runner.join(10000);
    }
  }
}
