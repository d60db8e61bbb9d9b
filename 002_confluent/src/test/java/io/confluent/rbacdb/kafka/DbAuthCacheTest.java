/*
 * Builds a DbAuthCache over a RbacOrmDbService on the test PostgreSQL, adds bindings through the
 * store and checks decisions through findRule. Other tests force a slow read to check that the
 * error metric is counted and that the metrics are removed on close. A further test runs the
 * health check through a TCP proxy that can be cut. Bindings go into an organization named
 * uniquely per run, so earlier runs' rows do not interfere.
 */
package io.confluent.rbacdb.kafka;

import static io.confluent.rbacdb.config.DbAuthStoreConfig.CACHE_TTL_MS;
import static io.confluent.rbacdb.config.DbAuthStoreConfig.PASSWORD;
import static io.confluent.rbacdb.config.DbAuthStoreConfig.READ_TIMEOUT_SEC;
import static io.confluent.rbacdb.config.DbAuthStoreConfig.URL;
import static io.confluent.rbacdb.config.DbAuthStoreConfig.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.exception.DbAuthStoreException;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.rbacdb.orm.RbacOrmDbServiceTest;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.jupiter.api.Test;

/**
 * Decisions from role bindings in the PostgreSQL that db/postgres.sh starts.
 */
public class DbAuthCacheTest {
  /**
   * The time in base 36 makes the organization differ on every run.
   */
  static final String ORG = "auth-" + Long.toString(System.currentTimeMillis(), 36);
  static final Scope ROOT = CloudScope.getScope(null);
  static final Scope ENV = CloudScope.getScope(ORG, "env", null, null, null);
  static final Scope CLUSTER = CloudScope.getScope(ORG, "env", "cc", "kafka", "lkc");
  /**
   * Grants every binding below. It is also allowed everywhere itself, as the last decision in the
   * first test shows.
   */
  static final KafkaPrincipal ADMIN = new KafkaPrincipal("User", "admin");
  /**
   * Reason JSON recorded with each change.
   */
  static final String REASON = "{\"why\": \"test\"}";

  /**
   * Read timeout of 1 second, so a blocked read fails quickly. The cache TTL is chosen per test.
   */
  static DbAuthStoreConfig config(String url, int ttlMs) {
    return new DbAuthStoreConfig(Map.of(URL, url, USER, "rbac", PASSWORD, "rbac",
        READ_TIMEOUT_SEC, 1, CACHE_TTL_MS, ttlMs));
  }

  static RbacOrmDbService open(DbAuthStoreConfig config) throws Exception {
    return new RbacOrmDbService(config.getString(URL), config.getString(USER),
        config.getPassword(PASSWORD).value(), false, 2, 0);
  }

  /**
   * Allowed when a rule allows the action, using no groups, a loopback host and a literal resource
   * pattern.
   */
  static boolean allowed(AuthCache cache, String user, String operation, Scope scope,
                         String type, String name) {
    return cache.findRule(new KafkaPrincipal("User", user), Set.of(), "127.0.0.1",
        new Action(scope, new ResourcePattern(type, name, PatternType.LITERAL),
            new Operation(operation))).allowRule() != null;
  }

  @Test
  void findsRulesAndSeesNewBindingsAfterTtl() throws Exception {
    DbAuthStoreConfig config = config(RbacOrmDbServiceTest.URL, 1000);
    try (RbacOrmDbService store = open(config);
         DbAuthCache cache = new DbAuthCache(ROOT, config, store, new Metrics())) {
      // A scope-wide Viewer binding for the whole organization.
      store.addRoleBinding(ADMIN, new KafkaPrincipal("User", "ivy"), "Viewer",
          CloudScope.getScope(ORG), REASON);
      // A resource binding on the cluster: one literal topic and one prefixed topic.
      store.addResourceRoleBindings(ADMIN, new KafkaPrincipal("User", "jay"), "TopicReader",
          CLUSTER, List.of(new ResourcePattern("Topic", "orders", PatternType.LITERAL),
              new ResourcePattern("Topic", "pay", PatternType.PREFIXED)), REASON);

      // The organization-level Viewer binding reaches nested cluster and environment scopes. It
      // allows Describe and DescribeAccess but not Alter, and nothing in another organization.
      assertTrue(allowed(cache, "ivy", "Describe", CLUSTER, "Topic", "t"));
      assertTrue(allowed(cache, "ivy", "DescribeAccess", ENV, "Group", "g"));
      assertFalse(allowed(cache, "ivy", "Alter", CLUSTER, "Topic", "t"));
      assertFalse(allowed(cache, "ivy", "Describe", CloudScope.getScope("other"), "Topic", "t"));
      assertTrue(allowed(cache, "jay", "Read", CLUSTER, "Topic", "orders"));
      // payments matches the pay PREFIXED pattern, while other matches neither pattern.
      assertTrue(allowed(cache, "jay", "Read", CLUSTER, "Topic", "payments"));
      assertFalse(allowed(cache, "jay", "Read", CLUSTER, "Topic", "other"));
      // TopicReader allows Read but not Write, and only on Topic resources.
      assertFalse(allowed(cache, "jay", "Write", CLUSTER, "Topic", "orders"));
      assertFalse(allowed(cache, "jay", "Read", CLUSTER, "Group", "orders"));
      // A cluster-level binding does not reach up to the wider environment scope.
      assertFalse(allowed(cache, "jay", "Read", ENV, "Topic", "orders"));
      assertTrue(allowed(cache, "admin", "Alter", CloudScope.getScope("other"), "Topic", "t"));

      // kim's bindings were cached before the new one: it shows once the TTL has passed
      assertFalse(allowed(cache, "kim", "Describe", ENV, "Topic", "t"));
      store.addRoleBinding(ADMIN, new KafkaPrincipal("User", "kim"), "Viewer", ENV, REASON);
      // The new binding is already in the database, but the cached answer still denies.
      assertFalse(allowed(cache, "kim", "Describe", ENV, "Topic", "t"));
      // 1200 ms is past the 1000 ms TTL, so the next lookup reads the database again.
      Thread.sleep(1200);
      assertTrue(allowed(cache, "kim", "Describe", ENV, "Topic", "t"));
    }
  }

  @Test
  void slowReadFailsAndCountsAnError() throws Exception {
    DbAuthStoreConfig config = config(RbacOrmDbServiceTest.URL, 1000);
    Metrics metrics = new Metrics();
    try (RbacOrmDbService store = open(config);
         Connection admin = DriverManager.getConnection(RbacOrmDbServiceTest.URL, "postgres",
             "postgres")) {
      // Not in the try-with-resources because it is closed explicitly below, before checking that
      // its metrics are gone.
      DbAuthCache cache = new DbAuthCache(ROOT, config, store, metrics);
      // With auto-commit off, the lock is held until rollback instead of being released by the
      // statement.
      admin.setAutoCommit(false);
      // An exclusive lock blocks all reads of role_binding, so the cache's read runs into the 1
      // second timeout.
      admin.createStatement().execute("LOCK TABLE role_binding IN ACCESS EXCLUSIVE MODE");
      try {
        assertThrows(DbAuthStoreException.class, () -> cache.rbacRoleBindings(ENV));
      } finally {
        // Rollback releases the lock even if the assertion fails, so later tests are not blocked.
        admin.rollback();
      }
      // The single failed read counts exactly one error.
      assertEquals(1.0, metrics.metric(metrics.metricName("request-error-total",
          "mds-db-authcache")).metricValue());
      cache.close();
      // Closing the cache removes every metric in its group.
      assertTrue(metrics.metrics().keySet().stream()
          .noneMatch(name -> name.group().equals("mds-db-authcache")));
    }
  }

  @Test
  void unhealthyWhileDatabaseIsUnreachable() throws Exception {
    Path hikari = Files.createTempFile("hikari", ".properties");
    Files.writeString(hikari, "connectionTimeout=500\n");
    // HikariCP reads this file, so connections to an unreachable database fail after 500 ms
    // instead of waiting much longer. The property is cleared in finally so later pools are
    // unaffected.
    System.setProperty("hikaricp.configurationFile", hikari.toString());
    try (Proxy proxy = new Proxy()) {
      // The store connects through the proxy's port, so closing the proxy cuts the database off.
      DbAuthStoreConfig config = config("jdbc:postgresql://127.0.0.1:" + proxy.server
          .getLocalPort() + "/rbac", 1000);
      try (RbacOrmDbService store = open(config);
           DbAuthCache cache = new DbAuthCache(ROOT, config, store, new Metrics())) {
        assertTrue(cache.healthcheck().isHealthy());
        // Closing drops the open connections and refuses new ones, so the next health check fails
        // and reports a message.
        proxy.close();
        AuthCache.Result result = cache.healthcheck();
        assertFalse(result.isHealthy());
        assertNotNull(result.message());
      }
    } finally {
      System.clearProperty("hikaricp.configurationFile");
    }
  }

  /**
   * Forwards loopback connections to the database until it is closed.
   */
  static class Proxy implements AutoCloseable {
    /**
     * Port 0 on loopback picks a free port, with a backlog of 50.
     */
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Every accepted and outgoing socket is kept so close can drop them all.
     */
    final List<Socket> sockets = new CopyOnWriteArrayList<>();

    Proxy() throws IOException {
      start(() -> {
        // Runs until close makes accept throw, which the starter treats as a normal end.
        while (true) {
          Socket client = server.accept();
          // Each client gets its own outgoing connection to the fixed local port.
          Socket db = new Socket("127.0.0.1", 55432);
          sockets.addAll(List.of(client, db));
          // One thread per direction copies bytes until end of stream or until a socket is closed.
          start(() -> client.getInputStream().transferTo(db.getOutputStream()));
          start(() -> db.getInputStream().transferTo(client.getOutputStream()));
        }
      });
    }

    /**
     * Like Runnable but allowed to throw IOException, which the pumping calls need.
     */
    interface Io {
      void run() throws IOException;
    }

    /**
     * Daemon threads, so threads blocked in accept or read never keep the JVM alive. IOException
     * is taken as the proxy or a peer closing.
     */
    static void start(Io io) {
      Thread thread = new Thread(() -> {
        try {
          io.run();
        } catch (IOException closed) {
          // the proxy or a peer closed
        }
      });
      thread.setDaemon(true);
      thread.start();
    }

    @Override
    public void close() throws IOException {
      // The server socket is closed first so no new connection is accepted, then the existing
      // pairs are closed.
      server.close();
      for (Socket socket : sockets) {
        socket.close();
      }
    }
  }
}
