// Stand-in for the broker's audit log provider factory, which Apache Kafka lacks.
package org.apache.kafka.server.audit;

import java.util.Map;

public class AuditLogProviderFactory {
  private AuditLogProviderFactory() {
  }

  /** Creates the provider for these settings; the second argument names the cluster. */
  public static AuditLogProvider create(Map<String, ?> configs, String clusterId) {
    return new AuditLogProvider();
  }
}
