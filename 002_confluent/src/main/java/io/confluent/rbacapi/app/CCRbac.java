/*
 * Boots and runs the RBAC REST service in one process. run builds JMX-backed metrics, an optional
 * LDAP callback handler, an EmbeddedAuthorizer started against a fixed single-endpoint server
 * identity, and an audit logger. It then hands the authorizer's control-plane DB provider to an
 * RbacApiApplication obtained from the AppFactory. The calling thread blocks on lifecycleState
 * until close moves it from RUNNING to CLOSING, after which run stops the app, closes the
 * authorizer and metrics, sets CLOSED and wakes close. State changes after construction (to
 * RUNNING, CLOSING and back to CLOSED) are each made while holding the lifecycleState monitor.
 */
package io.confluent.rbacapi.app;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.auditlog.emitter.auditlogger.AuditLogger;
import io.confluent.auditlog.emitter.auditlogger.InitParams;
import io.confluent.auditlog.emitter.telemetry.NoOpTelemetry;
import io.confluent.auditlog.emitter.telemetry.OpenTelemetry;
import io.confluent.auditlog.emitter.telemetry.Telemetry;
import io.confluent.auditlog.emitter.transport.KafkaTransport;
import io.confluent.auditlog.emitter.transport.KafkaTransportOptions;
import io.confluent.auditlog.emitter.transport.NoOpTransport;
import io.confluent.auditlog.emitter.utils.AuditLoggerUtils;
import io.confluent.auditlog.emitter.utils.IdentityParams;
import io.confluent.rbacapi.services.CloudFeatureConfigurationService;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rbacdb.provider.ControlPlaneDBProvider;
import io.confluent.security.audit.router.AuditLogRouterJsonConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.ldap.LdapAuthenticateCallbackHandler;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.provider.AccessRuleProvider;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.LogManager;
import java.util.stream.Collectors;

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

public class CCRbac {

  static {
    // Drop the default java.util.logging handlers and route JUL output through SLF4J.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  private static final Logger log = LoggerFactory.getLogger(CCRbac.class);

  /**
   * Starts at CLOSED. Its monitor is also the wait/notify object that run and close use to hand
   * shutdown over between threads.
   */
  private final AtomicInteger lifecycleState = new AtomicInteger(CLOSED);

  /**
   * The states are only ever compared for equality, so their numeric order carries no meaning;
   * RUNNING is public so callers can compare against it.
   */
  public static final int RUNNING = 2;
  private static final int CLOSING = 1;
  private static final int CLOSED = 0;

  /**
   * Upper bound on how long close waits for run to reach CLOSED before logging an error and
   * returning; 15000 ms is logged as 15 seconds.
   */
  private static final long CLOSE_GRACE_PERIOD_MS = 15000L;


  /**
   * Volatile because run assigns it on one thread while getCCRbacPort, isServerStarted and
   * getRbacApiApplication may read it from others; null until appFactory.getApp returns.
   */
  private volatile RbacApiApplication app;

  public EmbeddedAuthorizer embeddedAuthorizer;

  /**
   * When null, run builds a CloudFeatureConfigurationService from the config and metrics; a
   * non-null value passed through a constructor is used as is.
   */
  private FeatureConfigurationService featureConfigurationService = null;

  private Metrics ccRbacMetrics;

  private AppFactory appFactory;

  public boolean isRunning() {
    return lifecycleState.get() == RUNNING;
  }

  /**
   * Builds the server identity the embedded authorizer is given, using fixed values rather than a
   * real broker's: a placeholder cluster id, broker id 0 and one PLAINTEXT loopback endpoint on
   * port 9092 that serves as both listener and inter-broker endpoint. The audit log provider is
   * created from mdsProps with an empty prefix and given the shared metrics before being captured;
   * extraFiles is returned as the additional role definition files.
   */
  private static ConfluentAuthorizerServerInfo makeServerInfo(Map<String, Object> mdsProps,
      Metrics metrics, List<String> extraFiles) {

    final AuditLogProvider auditLogProvider = AuditLogProviderFactory.create(mdsProps, "");
    auditLogProvider.setMetrics(metrics);

    Endpoint endpoint = new Endpoint("PLAINTEXT", SecurityProtocol.PLAINTEXT, "127.0.0.1", 9092);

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

      @Override
      public List<String> additionalRoleDefFiles() {
        return extraFiles;
      }
    };
  }

  /**
   * Creates the metrics registry that reports through JMX under the cc-rbac context namespace. run
   * calls this first because the feature service and the server info both take ccRbacMetrics.
   */
  private void setupMetrics() {
    JmxReporter jmxReporter = new JmxReporter();
    MetricsContext metricsContext = new KafkaMetricsContext("cc-rbac", Collections.emptyMap());
    ccRbacMetrics = new Metrics(new MetricConfig(),
        Collections.singletonList(jmxReporter),
        Time.SYSTEM,
        metricsContext);
  }


  /**
   * CC RBAC constructor.
   */
  public CCRbac() {
    this(null, null);
  }

  @VisibleForTesting
  public CCRbac(AppFactory appFactory) {
    this(null, appFactory);
  }

  //For test purposes only, so we can pass a mock featureConfigurationService
  @VisibleForTesting
  public CCRbac(FeatureConfigurationService featureConfigurationService) {
    this(featureConfigurationService, null);
  }

  @VisibleForTesting
  public CCRbac(FeatureConfigurationService featureConfigurationService, AppFactory appFactory) {
    this.featureConfigurationService = featureConfigurationService;
    // A null factory falls back to the default AppFactory, so appFactory is non-null after
    // construction, while featureConfigurationService may stay null.
    this.appFactory = appFactory == null ? new AppFactory() : appFactory;
  }

  /**
   * Check the supplied resource files and remove non-existing files.
   * @param fileNames resource file names
   * @return list of existing files, never null
   */
  @VisibleForTesting
  public static List<String> validateFiles(List<String> fileNames) {
    // Keeps the input order and drops each name isFile rejects, which is logged as a warning; an
    // empty input gives an empty list.
    return fileNames.stream()
        .filter(CCRbac::isFile)
        .collect(Collectors.toList());
  }

  /**
   * Check if the given resource file name exists on the application classpath.
   * @param fileName resource file name
   * @return true if the given file exists on the classpath, false otherwise
   */
  @VisibleForTesting
  public static boolean isFile(String fileName) {
    ClassLoader classLoader = CCRbac.class.getClassLoader();
    // getResource resolves the name against the classpath, so the names are resource paths, not
    // filesystem paths.
    URL resource = classLoader.getResource(fileName);
    if (resource != null) {
      return true;
    } else {
      log.warn("Specified additional role file " + fileName + " does not exist.");
      return false;
    }
  }

  /**
   * Main entry point to CC RBAC.
   */
  public void run(CCRbacConfig config) throws Exception {

    setupMetrics();

    AuthenticateCallbackHandler authenticateCallbackHandler = null;

    Map<String, Object> ldapProps = config.getLdapProps();
    // Only the LDAP user store gets a callback handler, configured for the PLAIN mechanism with no
    // JAAS entries. For any other store the handler stays null and is passed to the app as null.
    if (config.getUserStore().equals("LDAP")) {
      authenticateCallbackHandler = new LdapAuthenticateCallbackHandler();
      authenticateCallbackHandler.configure(ldapProps,
          "PLAIN", Collections.emptyList());
    }

    embeddedAuthorizer = new EmbeddedAuthorizer();

    FeatureConfigurationService actualFeatureService = (featureConfigurationService == null) ?
        new CloudFeatureConfigurationService(config, ccRbacMetrics) :
        featureConfigurationService;

    // Role definition files that the feature service names but that are not on the classpath are
    // dropped here, so the server info lists only resources that resolve.
    List<String> validExtraFiles = validateFiles(actualFeatureService.additionalRoleDefFiles());
    if (!validExtraFiles.isEmpty()) {
      log.info("Booting cc-rbac with these additional RoleDef files : " + validExtraFiles);
    }

    Map<String, Object> mdsProps = config.getMdsProps();

    ConfluentAuthorizerServerInfo serverInfo = makeServerInfo(mdsProps, ccRbacMetrics,
        validExtraFiles);

    // The authorizer is configured, given the server info, then started; join blocks run until the
    // start completes, so startup has finished before the access rule provider is looked up below.
    embeddedAuthorizer.configure(mdsProps);
    embeddedAuthorizer.configureServerInfo(serverInfo);

    embeddedAuthorizer.start(serverInfo, mdsProps, () -> {
    }).join();

    // Built outside the try; if a later step fails, the catch closes it along with the app, the
    // authorizer and the metrics.
    AuditLogger auditLogger = setupAuditLogger(config);

    try {
      // The provider named NO_KAFKA_MDS_DB is cast to ControlPlaneDBProvider, which supplies both
      // the authorizer and the auth store passed to the app; a provider of another type throws
      // ClassCastException here, which goes through the cleanup below.
      AccessRuleProvider accessRuleProvider =
          embeddedAuthorizer.accessRuleProvider("NO_KAFKA_MDS_DB");
      ControlPlaneDBProvider controlPlaneDBProvider = (ControlPlaneDBProvider) accessRuleProvider;

      JwtProvider jwtProvider = new JwtProvider();

      RbacApiAppConfig rbacApiAppConfig = new RbacApiAppConfig(mdsProps);

      // The metadata cluster id is the fixed string no_kafka_cluster_id and no internal admin
      // client is passed.
      app = appFactory.getApp(
          rbacApiAppConfig,
          controlPlaneDBProvider.createRbacAuthorizer(),
          controlPlaneDBProvider.authStore(),
          jwtProvider,
          authenticateCallbackHandler,
          "no_kafka_cluster_id",
          null,
          actualFeatureService,
          auditLogger
      );
      app.start();
    } catch (Exception e) {
      // A step that fails once the authorizer runs stops what has started, so the process does
      // not stay up without serving.
      if (app != null) {
        app.stop();
      }
      auditLogger.close();
      embeddedAuthorizer.close();
      ccRbacMetrics.close();
      throw e;
    }

    log.info("Started CC RBAC");

    // Setting RUNNING and waiting share one monitor, and wait releases it, so close can only
    // change the state while run is waiting, and its notifyAll is not missed. The loop also
    // rechecks the state after spurious wakeups.
    synchronized (lifecycleState) {
      lifecycleState.set(RUNNING);
      while (lifecycleState.get() == RUNNING) {
        lifecycleState.wait();
      }
    }
    log.info("Starting graceful shutdown...");
    // The authorizer and the metrics are closed even if app.stop() throws, but in that case the
    // state is never set to CLOSED, so close() waits the full grace period.
    try {
      app.stop();
    } finally {
      if (embeddedAuthorizer != null) {
        embeddedAuthorizer.close();
      }
      ccRbacMetrics.close();
    }
    // Setting CLOSED and calling notifyAll wake the close call waiting out its grace period, so it
    // returns before the deadline.
    synchronized (lifecycleState) {
      lifecycleState.set(CLOSED);
      lifecycleState.notifyAll();
    }
    log.info("Completed graceful shutdown.");
  }

  /**
   * Returns a Kafka-backed audit logger only when logging is enabled, the router JSON yields
   * bootstrap servers, and both the exporter user and password are set. Otherwise it returns one
   * with no-op transport and telemetry, so run always receives a logger. A router config that
   * fails to parse is logged at debug level and treated as having no bootstrap servers.
   */
  private AuditLogger setupAuditLogger(CCRbacConfig config) {
    final String apiKey = config.getString(
            "confluent.security.event.logger.exporter.kafka.v2.user");
    final String apiSecret = config.getPassword(
            "confluent.security.event.logger.exporter.kafka.v2.pass").value();
    String bootstrapServer = null;
    String json = config.getString("confluent.security.event.router.config");
    try {
      bootstrapServer = AuditLogRouterJsonConfig.load(json).bootstrapServers();
    } catch (Exception ignored) {
      log.debug("Unable to parse auditLogs routing configuration.", ignored);
    }
    final Boolean isLoggerEnabled = config.getBoolean("confluent.security.event.logger.enable");
    IdentityParams identityParams = IdentityParams.builder()
            .serviceName("cc-rbac")
            .build();

    AuditLogger auditLogger;
    if (isLoggerEnabled && bootstrapServer != null && apiKey != null && apiSecret != null) {
      Map<String, Object> kafkaTransportConfig =
              AuditLoggerUtils.minimalKafkaConfig(
                      bootstrapServer,
                      apiKey,
                      apiSecret);
      String securityProtocol = config.getString(
              "confluent.security.event.logger.exporter.kafka.security.protocol");
      String saslMechanism = config.getString(
              "confluent.security.event.logger.exporter.kafka.sasl.mechanism");
      // Security protocol and SASL mechanism are added only as a pair under producer.-prefixed
      // keys; if either is null or empty, neither is set and the minimal config stands.
      if (securityProtocol != null && !securityProtocol.isEmpty()
              && saslMechanism != null && !saslMechanism.isEmpty()) {
        kafkaTransportConfig.put("producer.security.protocol", securityProtocol);
        kafkaTransportConfig.put("producer.sasl.mechanism", saslMechanism);
      }
      KafkaTransportOptions transportOptions = new KafkaTransportOptions(kafkaTransportConfig);
      KafkaTransport kafkaTransport = new KafkaTransport(transportOptions);
      Telemetry telemetry =
              new OpenTelemetry();
      InitParams params =
              new InitParams(identityParams, kafkaTransport, telemetry);
      auditLogger = new AuditLogger(params);
      log.info("AuditLogger object successfully initialized.");
    } else {
      log.info("Proceeding with NoOpTransport AuditLogger object due to missing parameters.");
      auditLogger = new AuditLogger(
              new InitParams(identityParams,
                      new NoOpTransport(),
                      new NoOpTelemetry()));
    }
    return auditLogger;
  }

  /**
   * run obtains the application only through getApp, so a subclass passed to the constructor can
   * supply a different one; this default passes every argument straight to the RbacApiApplication
   * constructor.
   */
  public static class AppFactory {
    public RbacApiApplication getApp(RbacApiAppConfig config,
                                     Authorizer authorizer,
                                     AuthStore authStore,
                                     JwtProvider jwtProvider,
                                     AuthenticateCallbackHandler authenticateCallbackHandler,
                                     String metadataClusterId,
                                     ConfluentAdmin internalAdminClient,
                                     FeatureConfigurationService featureService,
                                     AuditLogger auditLogger
    ) {
      return new RbacApiApplication(
          config,
          authorizer,
          authStore,
          jwtProvider,
          authenticateCallbackHandler,
          metadataClusterId,
          internalAdminClient,
          featureService,
          auditLogger
      );
    }
  }

  /**
   * Get cc rbac's http port
   *
   * @return cc rbac's server port or -1 if not started
   */
  @VisibleForTesting
  public int getCCRbacPort() {
    // Returns -1 until run has assigned app.
    if (app == null) {
      return -1;
    }
    return app.getActualMdsPort();
  }

  /**
   * Returns true if jetty server has started.
   *
   * @return true if jetty server has started. false otherwise.
   */
  @VisibleForTesting
  public boolean isServerStarted() {
    if (app == null) {
      return false;
    }
    return app.isServerStarted();
  }

  @VisibleForTesting
  public RbacApiApplication getRbacApiApplication() {
    return this.app;
  }

  /**
   * Stop serving requests and shutdown resources.
   */
  public void close() {
    // Asks the running instance to stop and waits for run to finish shutdown, returning once the
    // state is CLOSED or the grace period ends. If the state is not RUNNING, no signal is sent and
    // it only waits for CLOSED, which returns at once when the state is already CLOSED.
    log.info("Closing CC RBAC...");
    synchronized (lifecycleState) {
      // compareAndSet lets only one caller move RUNNING to CLOSING, even if close is called from
      // several threads.
      if (lifecycleState.compareAndSet(RUNNING, CLOSING)) {
        lifecycleState.notifyAll();
      }
    }
    try {
      synchronized (lifecycleState) {
        long graceUntil = System.currentTimeMillis() + CLOSE_GRACE_PERIOD_MS;
        while (System.currentTimeMillis() < graceUntil && lifecycleState.get() != CLOSED) {
          // The timeout is recomputed each pass so the total wait stays within the deadline. It is
          // at least 1 ms, because the deadline may pass after the loop check and wait(0) would
          // block with no limit.
          lifecycleState.wait(Math.max(1, graceUntil - System.currentTimeMillis()));
        }
      }
      // Checked after the loop so a timeout can be told apart from a normal exit.
      if (lifecycleState.get() != CLOSED) {
        log.error("CCRbac didn't close after {} seconds.", TimeUnit.MILLISECONDS
            .toSeconds(CLOSE_GRACE_PERIOD_MS));
      }
    } catch (InterruptedException e) {
      // An interrupt ends the wait early, and close returns without confirming that the state
      // reached CLOSED.
      log.info("Interrupted while waiting for shutdown. Stopping immediately.");
    }
  }

  /**
   * CC RBAC entry point.
   */
  public static void main(String[] args) throws Exception {
    String filename = "";
    // Two or more arguments end the process with status 1. With no arguments, filename stays empty
    // and is passed on as is.
    if (args.length >= 2) {
      System.err.printf("CC RBAC takes at most one argument, the properties file");
      System.exit(1);
    }

    if (args.length == 1) {
      filename = args[0];
    }

    CCRbacConfig config = CCRbacConfig.loadFromFileAndEnvironment(filename);
    final CCRbac ccRbac = new CCRbac();
    // On JVM shutdown the hook runs close, which signals the thread blocked in run below and waits
    // for its cleanup.
    Runtime.getRuntime().addShutdownHook(new Thread(ccRbac::close));
    ccRbac.run(config);
  }

}
