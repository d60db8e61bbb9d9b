// Stand-in for the audit event emitter library, which no public registry serves: it sends each
// event as one JSON record to the options' topic.
package io.confluent.auditlog.emitter.transport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Map;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaTransport implements Transport {
  private static final Logger log = LoggerFactory.getLogger(KafkaTransport.class);
  private static final ObjectMapper JSON = new ObjectMapper();

  private final String topic;
  private final KafkaProducer<String, String> producer;

  public KafkaTransport(KafkaTransportOptions options) {
    this.topic = options.topic();
    this.producer = new KafkaProducer<>(options.producerConfig(),
        new StringSerializer(), new StringSerializer());
  }

  @Override
  public void send(Map<String, Object> event) {
    try {
      producer.send(new ProducerRecord<>(topic, (String) event.get("id"),
          JSON.writeValueAsString(event)), (metadata, e) -> {
            if (e != null) {
              log.error("Failed to send audit event {}", event.get("id"), e);
            }
          });
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public void close() {
    producer.close();
  }
}
