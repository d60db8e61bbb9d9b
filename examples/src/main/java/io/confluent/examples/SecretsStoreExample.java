/*
 * Seeds a new single-partition topic with two entries and a tombstone through send, closing the
 * admin client and producer first, then hands that topic to a Store through configure. After
 * start, main waits only on the tenant endpoint's future before it prints the loaded entries and
 * three lookups. Store draws its session id and its consumer settings from the same configure map.
 */
package io.confluent.examples;

import io.confluent.kafka.multitenant.utils.AuthUtils;
import io.confluent.kafka.server.plugins.auth.BaseMultiTenantSaslSecretsStore;
import io.confluent.kafka.server.plugins.auth.MultiTenantSaslConfigEntry;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Plays the broker's part for the multi-tenant SASL secrets store: writes two entries and a
 * tombstone to a new topic, starts the store on a multi-tenant and a plain endpoint and prints
 * what it loaded. Argument: the bootstrap servers (default 127.0.0.1:9092).
 */
public class SecretsStoreExample {

  /** A store that takes its session id and its consumer settings ("consumer.*") from the config. */
  static class Store extends BaseMultiTenantSaslSecretsStore {
    Store() {
      super(new HashMap<>(), new Metrics());
    }

    @Override
    protected String getSessionUuid(Map<String, ?> config) {
      // Reads the value main passes as broker.session.id; an absent key gives null, and a
      // non-String value throws ClassCastException.
      return (String) config.get("broker.session.id");
    }

    @Override
    protected Map<String, Object> getConsumerConfig(Map<String, ?> config) {
      // Keeps only keys with the 9-character prefix "consumer." and strips it, so
      // "consumer.bootstrap.servers" becomes "bootstrap.servers"; stripping one shared prefix
      // cannot make two keys collide, so toMap never meets a duplicate.
      return config.entrySet().stream().filter(e -> e.getKey().startsWith("consumer."))
          .collect(Collectors.toMap(e -> e.getKey().substring(9), Map.Entry::getValue));
    }

    @Override
    protected void createSensors(Map<String, MultiTenantSaslConfigEntry> entryMap) {
      // Only prints, so the output shows each call and the keys it carries.
      System.out.println("sensors for " + entryMap.keySet());
    }

    @Override
    protected void deleteCredential(String key) {
      System.out.println("deleted credential " + key);
    }
  }

  public static void main(String[] args) throws Exception {
    String bootstrap = args.length > 0 ? args[0] : "127.0.0.1:9092";
    // The millisecond suffix gives each run its own topic, so only this run's three records are in
    // it.
    String topic = "api-keys-" + System.currentTimeMillis();
    try (Admin admin = Admin.create(Map.of("bootstrap.servers", bootstrap));
        KafkaProducer<String, String> producer = new KafkaProducer<>(
            Map.of("bootstrap.servers", bootstrap), new StringSerializer(), new StringSerializer())) {
      // One partition keeps the records in send order, so key-2's tombstone follows its entry;
      // get() blocks until the topic exists.
      admin.createTopics(List.of(new NewTopic(topic, 1, (short) 1))).all().get();
      send(producer, topic, "key-1", "user-1", "resource-1", 1);
      send(producer, topic, "key-2", "user-2", "resource-2", 1);
      // A null value with sequence id 2 follows key-2's entry, which carried sequence id 1.
      send(producer, topic, "key-2", null, null, 2);
    }

    Store store = new Store();
    // The "consumer." key becomes the consumer's bootstrap.servers through getConsumerConfig, and
    // "TENANT" matches the name of the first endpoint below.
    store.configure(Map.of("broker.session.id", "example-session",
        "consumer.bootstrap.servers", bootstrap, "multitenant.listener.names", "TENANT",
        "confluent.cdc.api.keys.topic", topic, "confluent.cdc.api.keys.load.timeout.ms", 10000L));
    Endpoint tenant = new Endpoint("TENANT", SecurityProtocol.SASL_PLAINTEXT, "127.0.0.1", 9094);
    Endpoint plain = new Endpoint("PLAIN", SecurityProtocol.PLAINTEXT, "127.0.0.1", 9095);
    Map<Endpoint, CompletableFuture<Void>> started = store.start(List.of(tenant, plain));
    System.out.println("plain endpoint ready at once: " + started.get(plain).isDone());
    // join blocks until the tenant endpoint's future completes and rethrows a failure as
    // CompletionException, so load runs only afterwards.
    started.get(tenant).join();
    store.load().entries().forEach((key, entry) -> System.out.println(
        "loaded " + key + ": userId=" + entry.userId() + " userResourceId=" + entry.userResourceId()));
    System.out.println("userId(resource-1) = " + store.userId("resource-1"));
    System.out.println("userResourceId(user-1) = " + store.userResourceId("user-1"));
    System.out.println("userId(resource-2) = " + store.userId("resource-2"));
    store.close();
  }

  /** Writes one entry, or a tombstone when userId is null, with its sequence id header. */
  private static void send(KafkaProducer<String, String> producer, String topic, String key,
      String userId, String resourceId, long sequenceId) throws Exception {
    // Built by concatenation with no escaping, so keys and ids must hold no quotes or backslashes;
    // for key-1 it gives {"entries":{"key-1":{"userId":"user-1","userResourceId":"resource-1"}}}.
    String value = userId == null ? null : "{\"entries\":{\"" + key + "\":{\"userId\":\"" + userId
        + "\",\"userResourceId\":\"" + resourceId + "\"}}}";
    ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, value);
    // The sequence id travels as decimal text in UTF-8, so 2 becomes the one byte of "2", not an
    // 8-byte long.
    record.headers().add(AuthUtils.EVENTS_SEQUENCE_ID_HEADER,
        Long.toString(sequenceId).getBytes(StandardCharsets.UTF_8));
    producer.send(record).get();
  }
}
