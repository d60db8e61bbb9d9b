// Stand-in for the schema registry's schema-string entity (SchemaString), which no public registry
// serves: only the members this project calls.
package io.confluent.kafka.schemaregistry.client.rest.entities;

/** The text of a schema, as read by id. */
public class SchemaString {
  /**
   * Only the text; the real entity also carries type and references.
   */
  private final String schemaString;

  public SchemaString(String schemaString) {
    this.schemaString = schemaString;
  }

  public String getSchemaString() {
    return schemaString;
  }
}
