// Stand-in for the audit event emitter library, which no public registry serves.
package io.confluent.auditlog.emitter.utils;

import java.util.HashMap;
import java.util.Map;

public class AuditLoggerUtils {
  private AuditLoggerUtils() {
  }

  /**
   * The least transport settings for a SASL_SSL PLAIN cluster: its bootstrap servers and an API
   * key and secret. The map is mutable, so callers may override the producer's protocol.
   */
  public static Map<String, Object> minimalKafkaConfig(String bootstrapServers, String apiKey,
      String apiSecret) {
    Map<String, Object> config = new HashMap<>();
    config.put("producer.bootstrap.servers", bootstrapServers);
    config.put("producer.security.protocol", "SASL_SSL");
    config.put("producer.sasl.mechanism", "PLAIN");
    config.put("producer.sasl.jaas.config",
        "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
            + apiKey + "\" password=\"" + apiSecret + "\";");
    return config;
  }
}
