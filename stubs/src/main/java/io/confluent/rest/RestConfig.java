// Stand-in for the REST framework's base configuration (io.confluent.rest.RestConfig), which no
// public registry serves: only the members this project calls.
package io.confluent.rest;

import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class RestConfig extends AbstractConfig {
  public static final String PORT_CONFIG = "port";
  public static final String LISTENERS_CONFIG = "listeners";

  public RestConfig(ConfigDef definition) {
    this(definition, new TreeMap<>());
  }

  public RestConfig(ConfigDef definition, Map<?, ?> props) {
    super(definition, props);
  }

  /** The base definitions: the port and the listeners, which default to all interfaces on it. */
  public static ConfigDef baseConfigDef(int port, String listeners) {
    // Only these two are defined; the real base definitions hold many more, such as SSL settings.
    return new ConfigDef()
        .define(PORT_CONFIG, Type.INT, port, Importance.LOW, "Port to listen on.")
        .define(LISTENERS_CONFIG, Type.LIST,
            listeners.isEmpty() ? "http://0.0.0.0:" + port : listeners,
            Importance.HIGH, "Comma-separated list of listener URLs.");
  }
}
