/*
 * Turns a configured list of provider names into provider instances found through ServiceLoader,
 * starts them together and closes them in the same order. configure must run before start, because
 * start only starts the providers already in the map. start also records the server info it
 * receives, and each provider is started with it. accessRuleProvider looks up a loaded provider by
 * its configured name.
 */
package io.confluent.security.authorizer;

import io.confluent.security.authorizer.provider.AccessRuleProvider;

import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * An authorizer that runs inside a service rather than a broker: it loads the access rule
 * providers named in its settings and starts them.
 */
public class EmbeddedAuthorizer implements Closeable {
  public static final String ACCESS_RULE_PROVIDERS_CONFIG =
      "confluent.authorizer.access.rule.providers";

  /**
   * Keyed by configured name, and LinkedHashMap keeps the configured order, which start and close
   * follow. A name listed twice keeps its first position but holds the instance loaded last.
   */
  private final Map<String, AccessRuleProvider> providers = new LinkedHashMap<>();
  private ConfluentAuthorizerServerInfo serverInfo;

  /**
   * Creates the providers named in the settings; a name that no provider on the class path has
   * fails.
   */
  @SuppressWarnings("unchecked")
  public void configure(Map<String, ?> configs) {
    // The setting may be a comma-separated string or a list. Both parse to a list of names.
    List<String> names = (List<String>) ConfigDef.parseType(ACCESS_RULE_PROVIDERS_CONFIG,
        configs.get(ACCESS_RULE_PROVIDERS_CONFIG), ConfigDef.Type.LIST);
    for (String name : names) {
      // Each name reloads the service list and instantiates providers in class-path order until
      // one whose providerName equals the name exactly. A name that none matches throws and leaves
      // earlier names already in the map.
      AccessRuleProvider provider = ServiceLoader.load(AccessRuleProvider.class).stream()
          .map(ServiceLoader.Provider::get)
          .filter(p -> p.providerName().equals(name))
          .findFirst()
          .orElseThrow(() -> new ConfigException(ACCESS_RULE_PROVIDERS_CONFIG, name,
              "No access rule provider of that name"));
      providers.put(name, provider);
    }
  }

  public void configureServerInfo(ConfluentAuthorizerServerInfo serverInfo) {
    this.serverInfo = serverInfo;
  }

  /**
   * Starts every provider; the future completes, after the callback has run, when all are ready.
   */
  public CompletableFuture<Void> start(ConfluentAuthorizerServerInfo serverInfo,
      Map<String, ?> configs, Runnable initialMetadataCallback) {
    configureServerInfo(serverInfo);
    // allOf completes once every provider's future has completed. If any provider fails, the
    // result fails and the callback never runs. With no providers it completes at once, so the
    // callback runs immediately.
    return CompletableFuture.allOf(providers.values().stream()
            .map(provider -> provider.start(this.serverInfo, configs))
            .toArray(CompletableFuture[]::new))
        .thenRun(initialMetadataCallback);
  }

  public AccessRuleProvider accessRuleProvider(String name) {
    // Null for a name that configure did not load.
    return providers.get(name);
  }

  @Override
  public void close() {
    // Closes the providers in configured order, on the calling thread.
    providers.values().forEach(AccessRuleProvider::close);
  }
}
