// Stand-in for the broker's multi-tenant secrets store plug-in interface, which Apache Kafka lacks:
// only the members this project calls.
package org.apache.kafka.server.multitenant;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.Endpoint;

/**
 * A secrets store that the broker configures, starts with its endpoints and closes. Each endpoint
 * may only take connections once its future completes.
 */
public interface MultiTenantSecretsStore extends Configurable, AutoCloseable {

  Map<Endpoint, CompletableFuture<Void>> start(Collection<Endpoint> endpoints);

  @Override
  void close();
}
