// Stand-in for the audit event emitter library, which no public registry serves.
package io.confluent.auditlog.emitter.transport;

import java.util.HashMap;
import java.util.Map;

/** The transport's settings: the topic, and the producer's settings under "producer.". */
public class KafkaTransportOptions {
  public static final String TOPIC_CONFIG = "topic";
  public static final String DEFAULT_TOPIC = "confluent-audit-log-events";
  public static final String PRODUCER_PREFIX = "producer.";

  private final Map<String, Object> config;

  public KafkaTransportOptions(Map<String, Object> config) {
    this.config = config;
  }

  public String topic() {
    return (String) config.getOrDefault(TOPIC_CONFIG, DEFAULT_TOPIC);
  }

  public Map<String, Object> producerConfig() {
    Map<String, Object> producer = new HashMap<>();
    config.forEach((k, v) -> {
      if (k.startsWith(PRODUCER_PREFIX)) {
        producer.put(k.substring(PRODUCER_PREFIX.length()), v);
      }
    });
    return producer;
  }
}
