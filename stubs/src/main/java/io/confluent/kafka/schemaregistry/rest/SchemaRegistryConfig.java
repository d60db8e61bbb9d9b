// Stand-in for the schema registry's configuration (SchemaRegistryConfig), which no public registry
// serves: the REST base definitions plus the global compatibility level.
package io.confluent.kafka.schemaregistry.rest;

import io.confluent.rest.RestConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class SchemaRegistryConfig extends RestConfig {
  public static final int DEFAULT_PORT = 8081;
  public static final String SCHEMA_COMPATIBILITY_CONFIG = "schema.compatibility.level";

  /**
   * Defines only the compatibility level here; the real config defines many more settings.
   */
  private static final ConfigDef config = baseConfigDef(DEFAULT_PORT, "")
      .define(SCHEMA_COMPATIBILITY_CONFIG, Type.STRING, "backward", Importance.HIGH,
          "The global compatibility level of new schema versions.");

  public SchemaRegistryConfig(Map<?, ?> props) {
    super(config, props);
  }
}
