// Stand-in for the broker's additions to Apache Kafka's configuration, which Apache Kafka lacks:
// only the members this project calls.
package org.apache.kafka.common.config.internals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class ConfluentConfigs {
  /** The listener names (a list, or a comma-separated string) that serve tenants. */
  public static final String MULTITENANT_LISTENER_NAMES_CONFIG = "multitenant.listener.names";

  /**
   * The multi-tenant listener names in {@code configs}; when unset, {@code defaultNames}, or none
   * when that is null.
   */
  @SuppressWarnings("unchecked")
  public static List<String> multitenantListenerNames(Map<String, ?> configs,
      List<String> defaultNames) {
    Object value = configs.get(MULTITENANT_LISTENER_NAMES_CONFIG);
    if (value == null) {
      return defaultNames == null ? Collections.emptyList() : defaultNames;
    }
    return (List<String>) ConfigDef.parseType(MULTITENANT_LISTENER_NAMES_CONFIG, value,
        ConfigDef.Type.LIST);
  }
}
