// Stand-in for Kafka Connect's KafkaBasedLog (org.apache.kafka.connect.util.KafkaBasedLog), whose
// own class has no constructor of the form the secrets store calls; read side only.
package org.apache.kafka.connect.util;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.utils.Time;

/**
 * Reads a topic into a callback: {@link #start()} reads it from its beginning to its end, then a
 * thread keeps reading new records until {@link #stop()}.
 */
public class KafkaBasedLog<K, V> {
  private final String topic;
  private final Map<String, Object> consumerConfigs;
  private final Callback<ConsumerRecord<K, V>> consumedCallback;
  private final Time time;
  private final Runnable initializer;
  private final long loadTimeoutMs;

  private KafkaConsumer<K, V> consumer;
  private Thread thread;
  private volatile boolean stopRequested;

  /**
   * @param producerConfigs unused: this log has no writer side
   * @param initializer run at the start of {@link #start()}, when not null
   * @param loadTimeoutMs how long {@link #start()} may take to find and read the topic
   */
  public KafkaBasedLog(String topic, Map<String, Object> producerConfigs,
      Map<String, Object> consumerConfigs, Callback<ConsumerRecord<K, V>> consumedCallback,
      Time time, Runnable initializer, Long loadTimeoutMs) {
    this.topic = topic;
    this.consumerConfigs = consumerConfigs;
    this.consumedCallback = consumedCallback;
    this.time = time;
    this.initializer = initializer;
    this.loadTimeoutMs = loadTimeoutMs;
  }

  /** Reads the topic to its end; fails when the topic is missing or the load timeout passes. */
  public void start() {
    if (initializer != null) {
      initializer.run();
    }
    long deadline = time.milliseconds() + loadTimeoutMs;
    consumer = new KafkaConsumer<>(consumerConfigs);
    try {
      List<TopicPartition> partitions = consumer.partitionsFor(topic,
          Duration.ofMillis(loadTimeoutMs)).stream()
          .map(p -> new TopicPartition(p.topic(), p.partition())).collect(Collectors.toList());
      // A topic with no partitions fails here at once, unlike Kafka Connect's KafkaBasedLog, which
      // keeps asking for the topic's partitions until its own timeout passes and then throws
      // ConnectException.
      if (partitions.isEmpty()) {
        throw new KafkaException("Topic " + topic + " does not exist");
      }
      consumer.assign(partitions);
      consumer.seekToBeginning(partitions);
      Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions,
          Duration.ofMillis(Math.max(0, deadline - time.milliseconds())));
      while (endOffsets.entrySet().stream()
          .anyMatch(e -> consumer.position(e.getKey()) < e.getValue())) {
        long remaining = deadline - time.milliseconds();
        if (remaining <= 0) {
          throw new TimeoutException("Timed out reading topic " + topic + " to its end");
        }
        poll(Duration.ofMillis(remaining));
      }
    } catch (RuntimeException e) {
      consumer.close();
      throw e;
    }
    thread = new Thread(this::work, "KafkaBasedLog-" + topic);
    thread.setDaemon(true);
    thread.start();
  }

  /** Stops the reading thread and closes the consumer. */
  public void stop() {
    stopRequested = true;
    consumer.wakeup();
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    consumer.close();
  }

  private void poll(Duration timeout) {
    for (ConsumerRecord<K, V> record : consumer.poll(timeout)) {
      consumedCallback.onCompletion(null, record);
    }
  }

  private void work() {
    while (!stopRequested) {
      try {
        poll(Duration.ofMillis(Long.MAX_VALUE));
      } catch (WakeupException e) {
        // stop() asks the loop to end
      } catch (KafkaException e) {
        consumedCallback.onCompletion(e, null);
      }
    }
  }
}
