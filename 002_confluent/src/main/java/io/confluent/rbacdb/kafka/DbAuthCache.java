/*
 * Serves authorization lookups from a database-backed RbacOrmService. Role-binding and scope reads
 * run on a fixed-size thread pool, and the caller waits no longer than the configured read
 * timeout. Timeouts and failures are counted in metrics and rethrown as DbAuthStoreException. For
 * authorization decisions, findRule keeps one CloudAuthCache per principal in a Guava cache
 * bounded by size and by time. An entry is built on a miss from that principal's role bindings, so
 * repeated checks reuse them until the entry expires. groups always returns an empty set,
 * user-metadata, ACL and matching-rule queries throw UnsupportedOperationException, and close
 * shuts down the pool and releases the metrics.
 */
package io.confluent.rbacdb.kafka;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.exception.DbAuthStoreException;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.cloud.CloudAuthCache;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AuthorizeRule;
import io.confluent.security.authorizer.provider.ResourceAuthorizeRules;
import io.confluent.security.authorizer.utils.ThreadUtils;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;
import io.confluent.security.rbac.UserMetadata;

import java.io.Closeable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbAuthCache implements AuthCache, Closeable {
  private static final Logger log = LoggerFactory.getLogger(DbAuthCache.class);
  private final RbacOrmService rbacDBService;
  private final Scope rootScope;
  private final DbAuthCacheMetrics metrics;
  private final int readTimeoutSecs;
  private final RbacRoles rbacRoles;
  /**
   * Keyed by principal, each value holds only that principal's role bindings, so one user's miss
   * or expiry never reloads another user's entry.
   */
  private final LoadingCache<KafkaPrincipal, CloudAuthCache> perUserAuthCache;
  /**
   * Core and maximum sizes are the same configured count and the queue is unbounded. Extra reads
   * therefore wait in the queue rather than being rejected, and the 30-second keep-alive never
   * shrinks the pool, because no threads run above the core size.
   */
  private final ThreadPoolExecutor executor;

  public DbAuthCache(Scope rootScope,
                     DbAuthStoreConfig dbAuthStoreConfig,
                     RbacOrmService rbacDBService,
                     Metrics metrics) {
    this(RbacRoles.loadDefaultPolicy(true), rootScope, dbAuthStoreConfig, rbacDBService, metrics);
  }

  public DbAuthCache(RbacRoles rbacRoles,
                     Scope rootScope,
                     DbAuthStoreConfig dbAuthStoreConfig,
                     RbacOrmService rbacDBService,
                     Metrics metrics) {
    this.rbacRoles = rbacRoles;
    this.rootScope = rootScope;
    this.rbacDBService = rbacDBService;
    this.executor = new ThreadPoolExecutor(
        dbAuthStoreConfig.getInt("confluent.metadata.server.db.reader.num.thread.pool.threads"),
        dbAuthStoreConfig.getInt("confluent.metadata.server.db.reader.num.thread.pool.threads"),
        30, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(),
        ThreadUtils.createThreadFactory("mds-db-authcache-%d", true));
    // Applies separately to each database read made through handleFuture or knownScopes. The wait
    // starts right after the task is submitted, so time spent queued behind other reads counts
    // against it.
    readTimeoutSecs = dbAuthStoreConfig.getInt("confluent.metadata.server.db.read.timeout.sec");
    int cacheMaxEntries =  dbAuthStoreConfig.getInt("confluent.metadata.server.db.auth.cache.max.size");
    int cacheTTLMs =  dbAuthStoreConfig.getInt("confluent.metadata.server.db.auth.cache.ttl.ms");

    // recordStats is needed for Guava to count hits, misses and loads; without it the cache's
    // stats stay at zero. Example: with a TTL of 60000 ms, bindings loaded for a user at t=0 serve
    // every findRule until t=60 s, and the next call after that reloads them. Database changes
    // made in between are not seen until then.
    perUserAuthCache = CacheBuilder.newBuilder().maximumSize(cacheMaxEntries)
        .expireAfterWrite(cacheTTLMs, TimeUnit.MILLISECONDS)
        .recordStats()
        .build(new CacheLoader<KafkaPrincipal, CloudAuthCache>() {
          @Override
          public CloudAuthCache load(KafkaPrincipal userPrincipal) {
            // Runs on the thread that called get in findRule, which blocks while the per-principal
            // read goes through the executor. Guava makes concurrent gets for the same principal
            // wait for this single load.
            return loadPerUserAuthCache(userPrincipal);
          }
        });
    this.metrics = new DbAuthCacheMetrics(metrics, "mds-db-authcache", executor,
        perUserAuthCache, rbacDBService);
  }

  /**
   * Builds a new CloudAuthCache that holds only this principal's bindings and shares this
   * instance's roles and root scope. An empty binding set gives a cache with no bindings. A
   * DbAuthStoreException from the read leaves the loader, so Guava caches nothing for that
   * principal.
   */
  private CloudAuthCache loadPerUserAuthCache(KafkaPrincipal userPrincipal) {
    Set<RoleBinding> roleBindings = rbacRoleBindings(userPrincipal);
    CloudAuthCache perUserDefaultAuthCache = new CloudAuthCache(rbacRoles, rootScope);
    // add role bindings to perUserCache
    for (RoleBinding roleBinding: roleBindings) {
      // Each binding is keyed by its principal, role and scope, and the value carries its resource
      // patterns.
      perUserDefaultAuthCache.put(new RoleBindingKey(roleBinding.principal(),
                                                     roleBinding.role(),
                                                     roleBinding.scope()),
                                  new RoleBindingValue(roleBinding.resources()));
    }
    return perUserDefaultAuthCache;
  }

  @Override
  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(Scope scope) {
    // Wraps the single scope so the request metric is recorded once, by the set overload.
    return rbacRoleBindings(Collections.singleton(scope));
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes) {
    // Recorded before the read is submitted, so every request that later times out or fails is
    // counted both here and in requestError.
    metrics.request().record();
    CompletableFuture<Set<RoleBinding>> future = CompletableFuture.supplyAsync(
        () -> rbacDBService.rbacRoleBindings(scopes), executor);
    return handleFuture(future);
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    metrics.request().record();
    CompletableFuture<Set<RoleBinding>> future = CompletableFuture.supplyAsync(
        () -> rbacDBService.rbacRoleBindings(principal), executor);
    return handleFuture(future);
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    metrics.request().record();
    CompletableFuture<Set<RoleBinding>> future = CompletableFuture.supplyAsync(
        () -> rbacDBService.rbacRoleBindings(principal, scopes), executor);
    return handleFuture(future);
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter) {
    metrics.request().record();
    CompletableFuture<Set<RoleBinding>> future = CompletableFuture.supplyAsync(
        () -> rbacDBService.rbacRoleBindings(filter), executor);
    return handleFuture(future);
  }

  /**
   * A timeout does not cancel the submitted task, which keeps its pool thread until the database
   * call returns. Failures inside the ORM call arrive wrapped in ExecutionException. Every failure
   * path records requestError and rethrows as DbAuthStoreException with the cause attached.
   */
  private Set<RoleBinding> handleFuture(CompletableFuture<Set<RoleBinding>> future) {
    try {
      return future.get(readTimeoutSecs, TimeUnit.SECONDS);
    } catch (TimeoutException e) {
      metrics.requestError().record();
      log.error("Timeout while RbacOrmService.rbacRoleBindings() call.", e);
      throw new DbAuthStoreException("RbacOrmService.rbacRoleBindings() call failed because"
          + "of a timeout in future.get().", e);
    } catch (InterruptedException | ExecutionException e) {
      metrics.requestError().record();
      log.error("Exception while RbacOrmService.rbacRoleBindings() call.", e);
      throw new DbAuthStoreException("RbacOrmService.rbacRoleBindings() call failed.", e);
    }
  }

  @Override
  public Set<Scope> knownScopes() {
    metrics.request().record();
    // Repeats handleFuture's wait-and-wrap steps because that helper is typed to role-binding
    // sets, not scope sets.
    CompletableFuture<Set<Scope>> future = CompletableFuture.supplyAsync(
                                rbacDBService::knownScopes, executor);
    try {
      return future.get(readTimeoutSecs, TimeUnit.SECONDS);
    } catch (TimeoutException e) {
      metrics.requestError().record();
      log.error("Timeout while RbacOrmService.knownScopes() call.", e);
      throw new DbAuthStoreException("RbacOrmService.knownScopes() call failed because"
          + "of a timeout in future.get().", e);
    } catch (InterruptedException | ExecutionException e) {
      metrics.requestError().record();
      log.error("Exception while RbacOrmService.knownScopes() call.", e);
      throw new DbAuthStoreException("RbacOrmService.knownScopes() call failed.", e);
    }
  }

  @Override
  public Scope rootScope() {
    return rootScope;
  }

  /**
   * USer groups are not supported. So return empty set.
   * @param userPrincipal user principal
   * @return empty set.
   */
  @Override
  public Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal) {
    return Collections.emptySet();
  }

  @Override
  public UserMetadata userMetadata(KafkaPrincipal userPrincipal) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<KafkaPrincipal, UserMetadata> users() {
    throw new UnsupportedOperationException();
  }

  /**
   * Find rule for specific user
   * @param userPrincipal user principal
   * @param groupPrincipals empty set.
   * @param host the IP address the request is originated from
   * @param action action
   */
  @Override
  public AuthorizeRule findRule(KafkaPrincipal userPrincipal,
                                Set<KafkaPrincipal> groupPrincipals,
                                String host,
                                Action action) {
    try {
      metrics.findRuleInvocation().record();
      // Get from per-user cache which will make DB call if needed.
      CloudAuthCache authCache = perUserAuthCache.get(userPrincipal);
      return authCache.findRule(userPrincipal, groupPrincipals, host, action);
    } catch (ExecutionException e) {
      log.warn("Failure while getting perUserAuthCache.", e);
      return new AuthorizeRule();
    }
  }

  @Override
  public void addMatchingRules(ResourceAuthorizeRules resourceAuthorizeRules,
                               KafkaPrincipal kafkaPrincipal,
                               Set<KafkaPrincipal> groupPrincipals,
                               String host,
                               Operation operation,
                               Scope scope,
                               ResourceType resourceType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Result healthcheck() {
    // Any exception from the ORM health check, checked or unchecked, becomes an unhealthy result
    // carrying its message, which can be null.
    try {
      rbacDBService.healthcheck();
      return Result.healthy();
    } catch (Exception exc) {
      return Result.unhealthy(exc.getMessage());
    }
  }

  @Override
  public void close() {
    // shutdown lets queued reads finish but does not wait for them. After it, any lookup that
    // submits work to the executor gets a RejectedExecutionException from supplyAsync.
    executor.shutdown();
    metrics.close();
  }

  @Override
  public Collection<AclBinding> aclBindings(Scope scope,
                                            AclBindingFilter aclBindingFilter,
                                            Predicate<ResourcePattern> resourceAccess) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope) {
    throw new UnsupportedOperationException();
  }
}
