// Stand-in for the audit event emitter library, which no public registry serves.
package io.confluent.auditlog.emitter.auditlogger;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Emits audit events: each one goes to the transport and is counted by the telemetry. */
public class AuditLogger implements AutoCloseable {
  private final InitParams params;

  public AuditLogger(InitParams params) {
    this.params = params;
  }

  /** Emits one event of this type, done by this principal, with its data. */
  public void log(String type, String principal, Map<String, ?> data) {
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("id", UUID.randomUUID().toString());
    event.put("time", Instant.now().toString());
    event.put("source", params.identity.serviceName());
    event.put("type", type);
    event.put("principal", principal);
    event.put("data", data);
    params.transport.send(event);
    params.telemetry.eventSent(type);
  }

  @Override
  public void close() {
    params.transport.close();
  }
}
