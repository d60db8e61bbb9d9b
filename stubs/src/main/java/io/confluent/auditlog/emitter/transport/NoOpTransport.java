// Stand-in for the audit event emitter library, which no public registry serves: it drops every
// event, logging it at debug level.
package io.confluent.auditlog.emitter.transport;

import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpTransport implements Transport {
  private static final Logger log = LoggerFactory.getLogger(NoOpTransport.class);

  @Override
  public void send(Map<String, Object> event) {
    log.debug("audit event dropped: {}", event);
  }

  @Override
  public void close() {
  }
}
