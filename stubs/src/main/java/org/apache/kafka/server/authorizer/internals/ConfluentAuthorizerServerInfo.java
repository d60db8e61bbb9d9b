// Stand-in for the broker's extended authorizer server info, which Apache Kafka lacks: the server
// info an embedded authorizer is started with, plus its metrics, audit log and extra role files.
package org.apache.kafka.server.authorizer.internals;

import java.util.Collections;
import java.util.List;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.server.audit.AuditLogProvider;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;

public interface ConfluentAuthorizerServerInfo extends AuthorizerServerInfo {
  Metrics metrics();

  AuditLogProvider auditLogProvider();

  /** Classpath names of role files loaded beside the default roles. */
  default List<String> additionalRoleDefFiles() {
    return Collections.emptyList();
  }
}
