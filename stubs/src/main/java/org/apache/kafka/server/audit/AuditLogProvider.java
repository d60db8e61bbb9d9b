// Stand-in for the broker's audit log provider, which Apache Kafka lacks: it records each
// authorization decision it is given in the log and counts them.
package org.apache.kafka.server.audit;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.CumulativeCount;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogProvider {
  private static final Logger log = LoggerFactory.getLogger("audit");

  private Sensor decisions;

  public void setMetrics(Metrics metrics) {
    decisions = metrics.sensor("audit-log-decisions");
    decisions.add(metrics.metricName("audit-log-decisions-total", "audit-log"),
        new CumulativeCount());
  }

  /** Records one authorization decision. */
  public void logAuthorization(KafkaPrincipal principal, String scope, String resource,
      String operation, boolean allowed) {
    log.info("principal={} scope={} resource={} operation={} decision={}",
        principal, scope, resource, operation, allowed ? "ALLOWED" : "DENIED");
    if (decisions != null) {
      decisions.record();
    }
  }
}
