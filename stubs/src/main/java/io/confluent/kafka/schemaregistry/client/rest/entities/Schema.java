// Stand-in for the schema registry's schema entity (Schema), which no public registry serves: only
// the members this project calls.
package io.confluent.kafka.schemaregistry.client.rest.entities;

/** One version of a schema under a subject. */
public class Schema {
  private final String subject;
  private final Integer version;
  private final Integer id;
  /**
   * Only the text is kept; the real entity also keeps type and references.
   */
  private final String schema;

  public Schema(String subject, Integer version, Integer id, SchemaString schemaString) {
    this.subject = subject;
    this.version = version;
    this.id = id;
    this.schema = schemaString.getSchemaString();
  }

  public String getSubject() {
    return subject;
  }

  public Integer getVersion() {
    return version;
  }

  public Integer getId() {
    return id;
  }

  public String getSchema() {
    return schema;
  }

  @Override
  public String toString() {
    return "{subject=" + subject + ",version=" + version + ",id=" + id + ",schema=" + schema + "}";
  }
}
