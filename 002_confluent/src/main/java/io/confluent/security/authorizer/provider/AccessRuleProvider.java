/*
 * Plug-in contract for rule sources, chosen by name, started asynchronously and then closed.
 */
package io.confluent.security.authorizer.provider;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * A source of access rules that an embedded authorizer loads by name through
 * java.util.ServiceLoader.
 */
public interface AccessRuleProvider extends Closeable {

  /**
   * Compared with equals against each configured name, so it must match the setting exactly, case
   * included.
   */
  String providerName();

  /**
   * Starts the provider with the server's info and settings; the future completes once it is
   * ready.
   */
  CompletableFuture<Void> start(ConfluentAuthorizerServerInfo serverInfo, Map<String, ?> configs);

  /**
   * Redeclared without IOException, so callers can close providers through a method reference
   * without handling a checked exception.
   */
  @Override
  void close();
}
