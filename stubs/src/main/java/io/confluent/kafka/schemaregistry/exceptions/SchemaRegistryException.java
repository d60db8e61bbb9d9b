// Stand-in for the schema registry's base exception (SchemaRegistryException), which no public
// registry serves.
package io.confluent.kafka.schemaregistry.exceptions;

/** A failure of the registry's store. */
public class SchemaRegistryException extends Exception {
  /**
   * Message only; the real class also takes a cause.
   */
  public SchemaRegistryException(String message) {
    super(message);
  }
}
