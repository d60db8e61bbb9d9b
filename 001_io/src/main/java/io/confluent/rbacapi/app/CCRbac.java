/*
 * Runs a standalone RBAC API process. It builds an embedded authorizer around a synthetic server
 * info, takes the control-plane DB access rule provider from it, and passes that provider's
 * authorizer and auth store to an application made by a replaceable factory. run then parks its
 * thread on a shared lifecycle counter until close moves it from RUNNING to CLOSING. run then
 * stops the app, the authorizer and the metrics and sets CLOSED, which close waits for up to a
 * grace period. main ties close to a JVM shutdown hook, so a termination signal drives this
 * handshake.
 */
package io.confluent.rbacapi.app;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.rbacapi.services.CloudFeatureConfigurationService;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rbacdb.provider.ControlPlaneDBProvider;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.ldap.LdapAuthenticateCallbackHandler;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.provider.AccessRuleProvider;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.LogManager;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.metrics.JmxReporter;
import org.apache.kafka.common.metrics.KafkaMetricsContext;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.MetricsContext;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.audit.AuditLogProvider;
import org.apache.kafka.server.audit.AuditLogProviderFactory;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * This class is the main wrapper for the CC RBAC service.
 * <p>
 * It sets up an embedded authorizer and starts the RBAC API application,
 * then runs until it is closed.
 */
public class CCRbac {
  static {
    // Resetting java.util.logging and installing the bridge sends JUL records through SLF4J; the
    // static block does this once, when the class is initialised, before this class logs anything.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  private static final Logger log = LoggerFactory.getLogger(CCRbac.class);

  /**
   * Moves CLOSED to RUNNING (run, after startup), then to CLOSING (close), then back to CLOSED
   * (run, after teardown); the same object is the monitor for the wait/notifyAll handshake between
   * the run thread and the closing thread.
   */
  private final AtomicInteger lifecycleState = new AtomicInteger(CCRbac.CLOSED);
  public static final int RUNNING = 2;
  private static final int CLOSING = 1;
  private static final int CLOSED = 0;
  private static final long CLOSE_GRACE_PERIOD_MS = 15000L;

  /**
   * Volatile because getCCRbacPort can read it from another thread while run assigns it.
   */
  private volatile RbacApiApplication app;
  public EmbeddedAuthorizer embeddedAuthorizer;

  /**
   * When null, run builds a CloudFeatureConfigurationService from the config instead.
   */
  private FeatureConfigurationService featureConfigurationService = null;

  private AppFactory appFactory;


  /*
  Builds a minimal server info for the embedded authorizer
  */
  private static ConfluentAuthorizerServerInfo makeServerInfo(Map<String, Object> mdsProps) {
    // The Metrics object reports through JMX under the "cc-rbac" context; the returned server info
    // owns it, and run closes it through serverInfo.metrics() on both the failure path and the
    // shutdown path.
    JmxReporter jmxReporter = new JmxReporter();

    MetricsContext metricsContext =
        new KafkaMetricsContext("cc-rbac", Collections.emptyMap());

    Metrics metrics = new Metrics(new MetricConfig(),
        Collections.singletonList(jmxReporter),
        Time.SYSTEM,
        metricsContext);

    AuditLogProvider auditLogProvider = AuditLogProviderFactory.create(mdsProps, "");
    // Handing the metrics to the audit provider lets its metrics share the same registry and JMX
    // reporter.
    auditLogProvider.setMetrics(metrics);

    /* Placeholder endpoint; there is no Kafka listener */
    Endpoint endpoint = new Endpoint("PLAINTEXT", SecurityProtocol.PLAINTEXT,
        "127.0.0.1", 9092);

    // Fixed identity: broker 0, a single endpoint used both as the listener and as the
    // inter-broker endpoint, and no early-start listeners.
    return new ConfluentAuthorizerServerInfo() {
      @Override
      public ClusterResource clusterResource() {
        return new ClusterResource("not_a_kafka_cluster");
      }

      @Override
      public int brokerId() {
        return 0;
      }

      @Override
      public Collection<Endpoint> endpoints() {
        return Collections.singleton(endpoint);
      }

      @Override
      public Endpoint interBrokerEndpoint() {
        return endpoint;
      }

      @Override
      public Collection<String> earlyStartListeners() {
        return Collections.emptyList();
      }

      @Override
      public Metrics metrics() {
        return metrics;
      }

      @Override
      public AuditLogProvider auditLogProvider() {
        return auditLogProvider;
      }
    };
  }

  public CCRbac() {
    this(null, null);
  }

  @VisibleForTesting
  public CCRbac(AppFactory appFactory) {
    this(null, appFactory);
  }

  @VisibleForTesting
  public CCRbac(FeatureConfigurationService featureConfigurationService) {
    this(featureConfigurationService, null);
  }

  @VisibleForTesting
  public CCRbac(FeatureConfigurationService featureConfigurationService, AppFactory appFactory) {
    this.featureConfigurationService = featureConfigurationService;
    // Without an injected factory, the default one constructs a real RbacApiApplication.
    this.appFactory = appFactory == null ? new AppFactory() : appFactory;
  }

  /*
  Starts the authorizer and the RBAC API application, then blocks until close() is called.
   */
  public void run(CCRbacConfig config) throws Exception {

    /* LDAP Initialization is encapsulated by this handler */
    AuthenticateCallbackHandler authenticateCallbackHandler = null;

    Map<String, Object> mdsProps = config.getMdsProps();
    Map<String, Object> ldapProps = config.getLdapProps();

    // Only the exact, case-sensitive value "LDAP" creates an LDAP callback handler; for any other
    // store the handler stays null and null is passed to the app.
    if (config.getUserStore().equals("LDAP")) {
      authenticateCallbackHandler = new LdapAuthenticateCallbackHandler();
      authenticateCallbackHandler
          .configure(ldapProps, "PLAIN", Collections.emptyList());
    }

    // Create authorizer.
    embeddedAuthorizer = new EmbeddedAuthorizer();
    ConfluentAuthorizerServerInfo serverInfo = makeServerInfo(mdsProps);

    // configure must come before configureServerInfo and start. join blocks until start's future
    // completes, so the access rule provider can be looked up on the next line.
    embeddedAuthorizer.configure(mdsProps);
    embeddedAuthorizer.configureServerInfo(serverInfo);
    embeddedAuthorizer.start(serverInfo, mdsProps, () -> {
    }).join();
    try {
      AccessRuleProvider accessRuleProvider = embeddedAuthorizer.accessRuleProvider(
          "NO_KAFKA_MDS_DB");
      // The provider registered as "NO_KAFKA_MDS_DB" is cast to ControlPlaneDBProvider; a failed
      // cast, like any failure in this block, goes to the catch below.
      ControlPlaneDBProvider controlPlaneDBProvider = (ControlPlaneDBProvider) accessRuleProvider;

      JwtProvider jwtProvider = new JwtProvider();
      RbacApiAppConfig rbacApiAppConfig = new RbacApiAppConfig(mdsProps);
      this.app = appFactory
          .getApp(rbacApiAppConfig, controlPlaneDBProvider.createRbacAuthorizer(),
              controlPlaneDBProvider.authStore(),
              jwtProvider, authenticateCallbackHandler, "no_kafka_cluster_id", null,
              featureConfigurationService != null ? featureConfigurationService :
              new CloudFeatureConfigurationService(config));
      this.app.start();
    } catch (Exception e) {
      // A step that fails once the authorizer runs stops what has started, so the process does
      // not stay up without serving.
      if (this.app != null) {
        this.app.stop();
      }
      this.embeddedAuthorizer.close();
      serverInfo.metrics().close();
      throw e;
    }

    System.out.println("Started CC RBAC");

    // RUNNING is set under the monitor, and the loop re-checks the state after each wakeup. wait
    // releases the monitor, so close can enter, switch the state to CLOSING and notify this
    // thread.
    synchronized (lifecycleState) {
      lifecycleState.set(RUNNING);
      while (lifecycleState.get() == RUNNING) {
        lifecycleState.wait();
      }
    }

    log.info("Starting graceful shutdown...");
    // The authorizer and the metrics are closed even if stopping the app throws.
    try {
      // run's thread reaches this point only after close has moved the state away from RUNNING.
      this.app.stop();
    } finally {
      if (this.embeddedAuthorizer != null) {
        this.embeddedAuthorizer.close();
      }
      serverInfo.metrics().close();
    }


    // Setting CLOSED and calling notifyAll wakes close, which is waiting in its grace loop for
    // exactly this state.
    synchronized (lifecycleState) {
      lifecycleState.set(CLOSED);
      lifecycleState.notifyAll();
    }
    log.info("Completed graceful shutdown.");
  }

  public static class AppFactory {

    public RbacApiApplication getApp(
        RbacApiAppConfig config,
        Authorizer authorizer,
        AuthStore authStore,
        JwtProvider jwtProvider,
        AuthenticateCallbackHandler authenticateCallbackHandler, String metadataClusterId,
        ConfluentAdmin internalAdminClient, FeatureConfigurationService featureService) {
      return new RbacApiApplication(config, authorizer, authStore,
          jwtProvider, authenticateCallbackHandler, metadataClusterId, internalAdminClient,
          featureService);
    }
  }

  @VisibleForTesting
  public int getCCRbacPort() {
    if (app == null) {
      // A value of -1 means run has not yet created the app.
      return -1;
    } else {
      return app.getActualMdsPort();
    }
  }

  public void close() {
    log.info("Closing CC RBAC...");

    synchronized (lifecycleState) {
      // compareAndSet switches the state only when it is RUNNING. Repeated calls, or a call made
      // before run reaches its wait, leave the state unchanged.
      if (lifecycleState.compareAndSet(RUNNING, CLOSING)) {
        lifecycleState.notifyAll();
      }
    }

    try {
      synchronized (lifecycleState) {
        long graceUntil = System.currentTimeMillis() + CLOSE_GRACE_PERIOD_MS;

        // The remaining time is recomputed on each pass because wait can return early; it is at
        // least 1 ms, since the deadline may pass after the check and wait(0) would block without
        // limit.
        while (System.currentTimeMillis() < graceUntil && lifecycleState.get() != CLOSED) {
          lifecycleState.wait(Math.max(1, graceUntil - System.currentTimeMillis()));
        }
      }

      if (lifecycleState.get() != CLOSED) {
        // With the 15000 ms grace period this logs "15 seconds"; close then returns without
        // forcing anything to stop.
        log.error("CCRbac didn't close after {} seconds.", CLOSE_GRACE_PERIOD_MS / 1000);
      }

    } catch (InterruptedException e) {
      // On interrupt, close stops waiting and returns at once, whatever the lifecycle state is.
      log.info("Interrupted while waiting for shutdown. Stopping immediately.");
    }
  }


  public static void main(String[] args) throws Exception {
    // Two or more arguments print a usage message and exit with status 1; with no argument, the
    // empty file name is passed to the loader.
    if (args.length >= 2) {
      System.err.printf("CC RBAC takes at most one argument, the properties file");
      System.exit(1);
    }

    String filename = "";
    if (args.length == 1) {
      filename = args[0];
    }

    CCRbacConfig config = CCRbacConfig.loadFromFileAndEnvironment(filename);
    CCRbac ccRbac = new CCRbac();

    // The hook is registered before run blocks, so a termination signal calls close. The hook
    // thread then waits up to the grace period while run tears down, which keeps the JVM alive
    // until shutdown completes.
    Runtime.getRuntime().addShutdownHook(new Thread(ccRbac::close));
    ccRbac.run(config);
  }
}
