// Stand-in for the audit event emitter library, which no public registry serves.
package io.confluent.auditlog.emitter.auditlogger;

import io.confluent.auditlog.emitter.telemetry.Telemetry;
import io.confluent.auditlog.emitter.transport.Transport;
import io.confluent.auditlog.emitter.utils.IdentityParams;

/** What an audit logger is made of: who emits, where events go, and what counts them. */
public class InitParams {
  final IdentityParams identity;
  final Transport transport;
  final Telemetry telemetry;

  public InitParams(IdentityParams identity, Transport transport, Telemetry telemetry) {
    this.identity = identity;
    this.transport = transport;
    this.telemetry = telemetry;
  }
}
