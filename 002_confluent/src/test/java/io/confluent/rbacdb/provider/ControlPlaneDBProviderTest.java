/*
 * Starts a full embedded authorizer configured with the database access-rule provider on the same
 * PostgreSQL as the store tests, then asks it for decisions. start wires an audit log provider and
 * a stub server info into the authorizer and blocks until it has started. provider pulls the
 * database provider back out, and its store is used to add bindings before an authorizer is
 * created from it. Each test passes its own Metrics, so audit counts never mix across tests.
 */
package io.confluent.rbacdb.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmDbServiceTest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.audit.AuditLogProvider;
import org.apache.kafka.server.audit.AuditLogProviderFactory;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.junit.jupiter.api.Test;

/**
 * The database access-rule provider through an embedded authorizer, set up as CCRbac does.
 */
class ControlPlaneDBProviderTest {
  /**
   * Selects the provider by name and points it at the store test's database as the rbac user.
   */
  static final Map<String, Object> PROPS = Map.of(
      EmbeddedAuthorizer.ACCESS_RULE_PROVIDERS_CONFIG, ControlPlaneDBProvider.PROVIDER_NAME,
      DbAuthStoreConfig.URL, RbacOrmDbServiceTest.URL,
      DbAuthStoreConfig.USER, "rbac", DbAuthStoreConfig.PASSWORD, "rbac");
  /**
   * An organization unique to this run, so bindings from earlier runs cannot change any decision.
   */
  static final String ORG = "prov-" + Long.toString(System.currentTimeMillis(), 36);
  static final Scope ORG_SCOPE = CloudScope.getScope(ORG);
  static final ResourcePattern CLUSTER =
      new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL);

  static EmbeddedAuthorizer start(Metrics metrics, List<String> roleFiles) {
    AuditLogProvider audit = AuditLogProviderFactory.create(PROPS, "");
    // The audit provider reports into the same Metrics that the server info returns, which is
    // where the decision counter is read.
    audit.setMetrics(metrics);
    ConfluentAuthorizerServerInfo info = new ConfluentAuthorizerServerInfo() {
      public ClusterResource clusterResource() {
        return new ClusterResource("test");
      }

      public int brokerId() {
        return 0;
      }

      public Collection<Endpoint> endpoints() {
        return List.of();
      }

      public Endpoint interBrokerEndpoint() {
        return null;
      }

      public Collection<String> earlyStartListeners() {
        return List.of();
      }

      public Metrics metrics() {
        return metrics;
      }

      public AuditLogProvider auditLogProvider() {
        return audit;
      }

      // Extra role definition files; roleOfAnAdditionalRoleFileDecidesOnceNamed starts one
      // authorizer with a file and one without.
      public List<String> additionalRoleDefFiles() {
        return roleFiles;
      }
    };
    EmbeddedAuthorizer authorizer = new EmbeddedAuthorizer();
    // configure, then configureServerInfo, then start; join blocks until startup completes, so the
    // tests can query at once.
    authorizer.configure(PROPS);
    authorizer.configureServerInfo(info);
    authorizer.start(info, PROPS, () -> { }).join();
    return authorizer;
  }

  static ControlPlaneDBProvider provider(EmbeddedAuthorizer authorizer) {
    // Looked up by its registered name and cast to reach its store and its authorizer factory.
    return (ControlPlaneDBProvider) authorizer.accessRuleProvider("NO_KAFKA_MDS_DB");
  }

  static boolean allowed(Authorizer authorizer, String user, String operation) {
    return authorizer.authorize(new KafkaPrincipal("User", user),
        new Action(ORG_SCOPE, CLUSTER, new Operation(operation)));
  }

  @Test
  void decidesOnTheStoreAndAuditsEachDecision() throws Exception {
    Metrics metrics = new Metrics();
    try (EmbeddedAuthorizer embedded = start(metrics, List.of())) {
      ControlPlaneDBProvider provider = provider(embedded);
      provider.authStore().v2CloudRbacStorageService().addRoleBindingForResourcePattern(
          new KafkaPrincipal("User", "admin"), new KafkaPrincipal("User", "viewer"), "Viewer",
          ORG_SCOPE, null, null);
      Authorizer authorizer = provider.createRbacAuthorizer();
      assertTrue(allowed(authorizer, "viewer", "DescribeAccess"));
      assertFalse(allowed(authorizer, "viewer", "AlterAccess"));
      assertFalse(allowed(authorizer, "stranger", "DescribeAccess"));
      // admin is allowed even though this test bound no role to it.
      assertTrue(allowed(authorizer, "admin", "AlterAccess"));
      // Four authorize calls above, each audited once, give a decision total of 4.0.
      assertEquals(4.0, metrics.metrics().entrySet().stream()
          .filter(e -> e.getKey().name().equals("audit-log-decisions-total"))
          .findFirst().orElseThrow().getValue().metricValue());
    }
  }

  @Test
  void roleOfAnAdditionalRoleFileDecidesOnceNamed() throws Exception {
    // Both authorizers share the database, so a binding added through one is seen by the other.
    try (EmbeddedAuthorizer without = start(new Metrics(), List.of());
         EmbeddedAuthorizer with = start(new Metrics(), List.of("extra_roles.json"))) {
      provider(without).authStore().v2CloudRbacStorageService().addRoleBindingForResourcePattern(
          new KafkaPrincipal("User", "admin"), new KafkaPrincipal("User", "operator"),
          "AccessAdmin", ORG_SCOPE, null, null);
      // AccessAdmin grants AlterAccess only where extra_roles.json is loaded.
      assertFalse(allowed(provider(without).createRbacAuthorizer(), "operator", "AlterAccess"));
      assertTrue(allowed(provider(with).createRbacAuthorizer(), "operator", "AlterAccess"));
    }
  }

  @Test
  void unknownProviderNameFailsConfigure() {
    // A provider name that nothing registers is rejected during configure.
    assertThrows(ConfigException.class, () -> new EmbeddedAuthorizer().configure(
        Map.of(EmbeddedAuthorizer.ACCESS_RULE_PROVIDERS_CONFIG, "NO_SUCH_PROVIDER")));
  }
}
