// Stand-in for the audit event emitter library, which no public registry serves.
package io.confluent.auditlog.emitter.telemetry;

/** Counts the events an audit logger sends. */
public interface Telemetry {
  void eventSent(String type);
}
