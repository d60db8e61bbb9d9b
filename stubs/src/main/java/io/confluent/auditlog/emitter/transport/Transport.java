// Stand-in for the audit event emitter library, which no public registry serves.
package io.confluent.auditlog.emitter.transport;

import java.util.Map;

/** Where an audit logger sends its events. */
public interface Transport extends AutoCloseable {
  void send(Map<String, Object> event);

  @Override
  void close();
}
