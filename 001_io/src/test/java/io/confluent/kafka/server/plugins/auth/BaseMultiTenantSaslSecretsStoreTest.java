/*
 * Runs the secrets store against a real single-node KRaft broker started once for the whole class.
 * Entries are produced as JSON values with a sequence-id header. The tests then check what the
 * store loads, when its start futures finish, and how it treats repeated keys, mismatched keys,
 * tombstones and bad configuration. Each test uses its own topic and session because the broker is
 * shared. Waits are done by polling because entries produced after start are applied
 * asynchronously.
 */
package io.confluent.kafka.server.plugins.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.kafka.multitenant.utils.AuthUtils;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.SecretsLogFailedException;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The store on a topic of one in-JVM KRaft broker on 127.0.0.1, shared by the tests. */
class BaseMultiTenantSaslSecretsStoreTest {
  /**
   * Only TENANT is named in the config's multi-tenant listener list; the tests expect PLAIN's
   * start future to be done at once and TENANT's to finish only after loading.
   */
  private static final Endpoint TENANT =
      new Endpoint("TENANT", SecurityProtocol.SASL_SSL, "127.0.0.1", 1);
  private static final Endpoint PLAIN =
      new Endpoint("PLAIN", SecurityProtocol.PLAINTEXT, "127.0.0.1", 2);
  /**
   * Shared by all tests and stopped in stopBroker, so topic names must differ per test.
   */
  private static KafkaRaftServer broker;
  private static String bootstrap;
  private static Admin admin;
  private static KafkaProducer<String, String> producer;

  /** A store that takes its session and consumer settings from the config. */
  static class Store extends BaseMultiTenantSaslSecretsStore {
    /**
     * Keys passed to deleteCredential, in call order.
     */
    final List<String> deleted = new ArrayList<>();

    Store() {
      // Starts from an empty config map and its own Metrics; configure supplies the real settings
      // later.
      super(new HashMap<>(), new Metrics());
    }

    /**
     * The session string tells store instances apart. The config test expects a second instance
     * with the same session to be refused while the same instance may configure twice.
     */
    @Override
    protected String getSessionUuid(Map<String, ?> config) {
      return (String) config.get("session");
    }

    /**
     * Wrapped in a HashMap because Map.of is immutable; only bootstrap.servers is supplied.
     */
    @Override
    protected Map<String, Object> getConsumerConfig(Map<String, ?> config) {
      return new HashMap<>(Map.of("bootstrap.servers", config.get("bootstrap.servers")));
    }

    @Override
    protected void createSensors(Map<String, MultiTenantSaslConfigEntry> entryMap) {
    }

    /**
     * Only records the key, so tests can assert which deletions the store asked for.
     */
    @Override
    protected void deleteCredential(String key) {
      deleted.add(key);
    }
  }

  @BeforeAll
  static void startBroker() throws Exception {
    int port = freePort();
    int controllerPort = freePort();
    Path dir = Files.createTempDirectory("kraft");
    Properties props = new Properties();
    // One process acts as both broker and controller and is the sole voter on the controller port.
    props.put("process.roles", "broker,controller");
    props.put("node.id", "1");
    props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
    props.put("listeners",
        "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
    props.put("controller.listener.names", "CONTROLLER");
    props.put("log.dirs", dir.resolve("data").toString());
    // Must be 1 because the cluster has one node; the default of 3 could not be met.
    props.put("offsets.topic.replication.factor", "1");
    // Written to disk because the storage tool reads its config from a file.
    Path file = dir.resolve("server.properties");
    try (FileWriter out = new FileWriter(file.toFile())) {
      props.store(out, null);
    }
    // Formats the log directory with the cluster id given after -t; a KRaft server does not start
    // on an unformatted directory.
    StorageTool.execute(
        new String[] {"format", "-t", "c2VjcmV0cy1zdG9yZS10ZQ", "-c", file.toString()}, System.out);
    broker = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
    broker.startup();
    // Clients use the PLAINTEXT listener; the TENANT and PLAIN endpoints above are not broker
    // listeners.
    bootstrap = "127.0.0.1:" + port;
    admin = Admin.create(Map.of("bootstrap.servers", bootstrap));
    producer = new KafkaProducer<>(Map.of("bootstrap.servers", bootstrap),
        new StringSerializer(), new StringSerializer());
  }

  @AfterAll
  static void stopBroker() {
    // Clients are closed first so they are not left retrying against a stopping broker.
    producer.close();
    admin.close();
    broker.shutdown();
    broker.awaitShutdown();
  }

  /**
   * Binding port 0 lets the OS choose a free port; the socket closes on return, so the port is
   * only known to be free at that moment.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * One partition and one replica. get() blocks until creation completes and fails the test if the
   * topic already exists.
   */
  private static String topic(String name) throws Exception {
    admin.createTopics(List.of(new NewTopic(name, 1, (short) 1))).all().get();
    return name;
  }

  /**
   * The sequence id is written as decimal text in the header that AuthUtils parses. get() waits
   * for the broker's acknowledgement, so the record is on the topic before the store reads it.
   */
  private static void send(String topic, String key, String value, long sequenceId)
      throws Exception {
    ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, value);
    record.headers().add(new RecordHeader(AuthUtils.EVENTS_SEQUENCE_ID_HEADER,
        Long.toString(sequenceId).getBytes(StandardCharsets.UTF_8)));
    producer.send(record).get();
  }

  /**
   * The record key and the entry key are passed separately so a test can make them differ.
   */
  private static String entry(String key, String userId, String resourceId) {
    return "{\"entries\":{\"" + key + "\":{\"userId\":\"" + userId + "\",\"userResourceId\":\""
        + resourceId + "\"}}}";
  }

  /**
   * A null topic leaves the topic setting out so the ConfigException case can be tested. The load
   * timeout is given as a Long, 5000 ms.
   */
  private static Map<String, Object> config(String session, String topic) {
    Map<String, Object> config = new HashMap<>(Map.of("session", session,
        "bootstrap.servers", bootstrap, "multitenant.listener.names", "TENANT",
        "confluent.cdc.api.keys.load.timeout.ms", 5000L));
    if (topic != null) {
      config.put("confluent.cdc.api.keys.topic", topic);
    }
    return config;
  }

  /**
   * Joining TENANT's future waits until the initial load has finished or failed.
   */
  private static Store started(String session, String topic) {
    Store store = new Store();
    store.configure(config(session, topic));
    store.start(List.of(TENANT)).get(TENANT).join();
    return store;
  }

  /**
   * Polls up to 200 times at 50 ms, about 10 seconds, then asserts, so a timeout fails as an
   * assertion rather than hanging.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  void loadsEntriesWrittenBeforeAndAfterStartAndStartsOnce() throws Exception {
    String topic = topic("keys-load");
    // Written before the store starts, so the initial load must pick it up.
    send(topic, "k1", entry("k1", "u1", "r1"), 1);
    Store store = new Store();
    store.configure(config("load", topic));
    Map<Endpoint, CompletableFuture<Void>> started = store.start(List.of(TENANT, PLAIN));
    assertTrue(started.get(PLAIN).isDone());
    started.get(TENANT).join();
    assertEquals("u1", store.load().entries().get("k1").userId());
    // userId looks up by resource id and userResourceId by user id.
    assertEquals(Optional.of("u1"), store.userId("r1"));
    assertEquals(Optional.of("r1"), store.userResourceId("u1"));

    // Sequence 1 is accepted again because this is a different key, so sequence ids are compared
    // per key.
    send(topic, "k2", entry("k2", "u2", "r2"), 1);
    await(() -> store.load().entries().containsKey("k2"));
    assertEquals(Optional.of("u2"), store.userId("r2"));
    // start may run only once per store; the second call throws even though the first has
    // finished.
    assertThrows(IllegalStateException.class, () -> store.start(List.of(TENANT)));

    store.close();
    // After close, load returns null.
    assertNull(store.load());
  }

  @Test
  void missingTopicFailsToStart() {
    Store store = new Store();
    store.configure(config("missing", "no-such-topic"));
    // join wraps the failed start in CompletionException; the cause is SecretsLogFailedException
    // and nothing is loaded.
    CompletionException e = assertThrows(CompletionException.class,
        () -> store.start(List.of(TENANT)).get(TENANT).join());
    assertInstanceOf(SecretsLogFailedException.class, e.getCause());
    assertNull(store.load());
    store.close();
  }

  @Test
  void appliesOnlyNewerOwnEntriesAndTombstonesDropMappingsWithLastEntry() throws Exception {
    String topic = topic("keys-rules");
    send(topic, "k1", entry("k1", "u1", "r1"), 5);
    send(topic, "k1", entry("k1", "equal", "r1"), 5);
    send(topic, "k1", entry("k1", "older", "r1"), 4);
    // Record key k2 carries an entry keyed "other"; the tests expect it dropped, so neither key
    // appears and r2 maps to nothing.
    send(topic, "k2", entry("other", "u2", "r2"), 1);
    // k3 maps the same user and resource as k1, so after k1 is deleted the r1 lookup still
    // resolves through k3.
    send(topic, "k3", entry("k3", "u1", "r1"), 1);
    // A null value is a tombstone: k1 leaves the map and deleteCredential receives its key exactly
    // once.
    send(topic, "k1", null, 6);
    Store store = started("rules", topic);
    Map<String, MultiTenantSaslConfigEntry> entries = store.load().entries();
    assertEquals(List.of("k3"), new ArrayList<>(entries.keySet()));
    assertEquals(List.of("k1"), store.deleted);
    assertEquals(Optional.of("u1"), store.userId("r1"));
    assertEquals(Optional.empty(), store.userId("r2"));

    // Tombstoning the last entry for u1 and r1 removes both lookups. The poll reads the map
    // fetched earlier, so load must hand out the live map rather than a snapshot.
    send(topic, "k3", null, 2);
    await(() -> entries.isEmpty());
    assertEquals(Optional.empty(), store.userId("r1"));
    assertEquals(Optional.empty(), store.userResourceId("u1"));
    store.close();
  }

  @Test
  void configureRefusesSecondInstanceAndMissingSettings() throws Exception {
    String topic = topic("keys-config");
    Store first = new Store();
    // A repeat configure on the same instance is accepted, but a new instance with the same
    // session gets UnsupportedOperationException while the first is open.
    first.configure(config("session", topic));
    first.configure(config("session", topic));
    assertThrows(UnsupportedOperationException.class,
        () -> new Store().configure(config("session", topic)));
    first.close();

    // Both failures use fresh session names, so each config differs from a valid one only in the
    // removed setting.
    assertThrows(ConfigException.class, () -> new Store().configure(config("no-topic", null)));
    Map<String, Object> noTimeout = config("no-timeout", topic);
    noTimeout.remove("confluent.cdc.api.keys.load.timeout.ms");
    assertThrows(ConfigException.class, () -> new Store().configure(noTimeout));
  }
}
