/*
 * Wires the database-backed authorization path: start parses DbAuthStoreConfig, loads the default
 * roles plus the server's extra role files, opens RbacOrmDbService and builds a DbAuthCache over
 * it. The same object serves as the AuthStore, exposing that cache and the store as v2 storage.
 * Authorizers from createRbacAuthorizer ask the cache and send every decision to the server's
 * audit log provider; close shuts the cache, then the store.
 */
package io.confluent.rbacdb.provider;

import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.kafka.DbAuthCache;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AccessRuleProvider;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.server.audit.AuditLogProvider;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access rules from the role-binding database, for a service without a Kafka metadata store: it
 * opens the store and the cache that decides over it, and gives an authorizer on that cache whose
 * decisions go to the server's audit log.
 */
public class ControlPlaneDBProvider implements AccessRuleProvider, AuthStore {
  public static final String PROVIDER_NAME = "NO_KAFKA_MDS_DB";
  private static final Logger log = LoggerFactory.getLogger(ControlPlaneDBProvider.class);

  private RbacOrmDbService rbacOrmDbService;
  private DbAuthCache authCache;
  private AuditLogProvider auditLogProvider;

  @Override
  public String providerName() {
    return PROVIDER_NAME;
  }

  @Override
  public CompletableFuture<Void> start(ConfluentAuthorizerServerInfo serverInfo,
      Map<String, ?> configs) {
    // A bad or missing setting throws here, out of start itself, while a failure opening the store
    // below comes back as a failed future.
    DbAuthStoreConfig config = new DbAuthStoreConfig(configs);
    RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(true);
    serverInfo.additionalRoleDefFiles().forEach(rbacRoles::addRoleFile);
    try {
      rbacOrmDbService = new RbacOrmDbService(rbacRoles,
          config.getString(DbAuthStoreConfig.URL),
          config.getString(DbAuthStoreConfig.USER),
          config.getPassword(DbAuthStoreConfig.PASSWORD).value(),
          config.getBoolean(DbAuthStoreConfig.SKIP_HEALTHCHECK),
          config.getInt(DbAuthStoreConfig.POOL_SIZE),
          config.getInt(DbAuthStoreConfig.LOCK_TIMEOUT_MS));
    } catch (Exception e) {
      return CompletableFuture.failedFuture(e);
    }
    // Reached only after the store opened, since start returns early when it fails; the root scope
    // here is built from an empty list and an empty map.
    authCache = new DbAuthCache(rbacRoles, new Scope(Collections.emptyList(),
        Collections.emptyMap()), config, rbacOrmDbService, serverInfo.metrics());
    auditLogProvider = serverInfo.auditLogProvider();
    return CompletableFuture.completedFuture(null);
  }

  public AuthStore authStore() {
    return this;
  }

  @Override
  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public V2CloudRbacStorageService v2CloudRbacStorageService() {
    return rbacOrmDbService;
  }

  /**
   * An authorizer that allows an action when the cache finds a rule for the principal.
   */
  public Authorizer createRbacAuthorizer() {
    // Fields are read when the lambda runs, so it needs start to have completed; it passes no
    // groups and an empty host, and logs denials as well as grants.
    return (principal, action) -> {
      boolean allowed =
          authCache.findRule(principal, Collections.emptySet(), "", action).allowRule() != null;
      auditLogProvider.logAuthorization(principal, String.valueOf(action.scope()),
          String.valueOf(action.resourcePattern()), action.operation().name(), allowed);
      return allowed;
    };
  }

  @Override
  public void close() {
    // Null checks let close run after a start that failed or never ran; the cache closes first,
    // then the store, whose errors are logged rather than thrown.
    if (authCache != null) {
      authCache.close();
    }
    try {
      if (rbacOrmDbService != null) {
        rbacOrmDbService.close();
      }
    } catch (Exception e) {
      log.warn("Failed to close the role-binding store", e);
    }
  }
}
