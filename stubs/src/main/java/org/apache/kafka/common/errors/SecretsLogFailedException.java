// Stand-in for the broker's secrets-log error, which Apache Kafka lacks.
package org.apache.kafka.common.errors;

import org.apache.kafka.common.KafkaException;

/** The log that holds the secrets could not be read. */
public class SecretsLogFailedException extends KafkaException {

  public SecretsLogFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
