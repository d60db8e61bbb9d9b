// Stand-in for the audit event emitter library, which no public registry serves: it counts the
// events sent by type and logs each count.
package io.confluent.auditlog.emitter.telemetry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenTelemetry implements Telemetry {
  private static final Logger log = LoggerFactory.getLogger(OpenTelemetry.class);
  private final Map<String, Long> counts = new ConcurrentHashMap<>();

  @Override
  public void eventSent(String type) {
    log.debug("audit events of type {} sent: {}", type, counts.merge(type, 1L, Long::sum));
  }
}
