// Stand-in for the audit event emitter library, which no public registry serves.
package io.confluent.auditlog.emitter.telemetry;

public class NoOpTelemetry implements Telemetry {
  @Override
  public void eventSent(String type) {
  }
}
