/*
 * Keeps an in-memory map of per-key SASL config entries, filled by consuming a Kafka topic through
 * a KafkaBasedLog, and exposes it only once the log has finished its initial load. configure()
 * reads the topic name, load timeout and session id, builds the log and registers the instance in
 * a static per-session map. start() then loads the log asynchronously and returns futures that
 * only multi-tenant listeners wait on. Each consumed record flows through ConsumeCallback, read()
 * and updateSecrets(), which drop stale sequence ids, add or remove entries, keep the user id /
 * resource id maps in step and record metrics; close() unregisters the instance and stops the log
 * when it is running.
 */
package io.confluent.kafka.server.plugins.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.multitenant.utils.AuthUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.errors.SecretsLogFailedException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Max;
import org.apache.kafka.common.metrics.stats.Rate;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.util.Callback;
import org.apache.kafka.connect.util.KafkaBasedLog;
import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Kafka-backed multi-tenant SASL secrets store. The secrets are
 * {@link MultiTenantSaslConfigEntry} entries, serialized into a Kafka
 * topic and kept in an in-memory store.
 */
public abstract class BaseMultiTenantSaslSecretsStore implements MultiTenantSecretsStore {
  /**
   * Registry keyed by broker session id, guarded by synchronizing on the map itself, so at most
   * one store is registered per session.
   */
  protected static final Map<String, BaseMultiTenantSaslSecretsStore> INSTANCES = new HashMap<>();
  protected static final Logger LOG = LoggerFactory.getLogger(BaseMultiTenantSaslSecretsStore.class);
  public static final String METRICS_GROUP = "tenant-metrics";

  protected List<String> multitenantListenerNames = Collections.emptyList();

  private final ObjectMapper objectMapper;

  protected String sessionUuid;
  protected String topicName;
  protected Long topicLoadTimeoutMs;
  protected final Map<String, ?> baseClientProperties;
  protected final Metrics metrics;

  protected KafkaBasedLog<String, String> secretsLog;

  /**
   * Entries keyed by record key; they are added and removed only in updateSecrets and are passed
   * to the MultiTenantSaslSecrets constructor below.
   */
  private final ConcurrentHashMap<String, MultiTenantSaslConfigEntry> secretsMap;
  /**
   * This map and the next form a two-way index between user ids and user resource ids, filled only
   * for entries whose resource id is non-null.
   */
  private final Map<String, String> resourceIdToUserId;
  private final Map<String, String> userIdToResourceId;
  private final MultiTenantSaslSecrets secrets;
  /**
   * Lifecycle guard: compareAndSet transitions let start() proceed once, and let close() stop the
   * log only from RUNNING.
   */
  private final AtomicReference<State> state;

  private final MetricName apiKeyCountMetricName;
  private final Sensor apiKeyCreationSensor;
  private final Sensor apiKeyDeletionSensor;
  private final Sensor topicLoadTimeSensor;


  /**
   * Highest sequence id applied per record key; it is written only inside the synchronized
   * updateSecrets.
   */
  private final Map<String, Long> lastSequenceId;


  public BaseMultiTenantSaslSecretsStore(Map<String, Object> clientConfigs, Metrics metrics) {
    LOG.trace("Creating MultiTenantSaslSecretsStore");
    this.objectMapper = new ObjectMapper();
    this.baseClientProperties = clientConfigs;
    this.metrics = metrics;
    this.secretsMap = new ConcurrentHashMap<>();
    this.resourceIdToUserId = new ConcurrentHashMap<>();
    this.userIdToResourceId = new ConcurrentHashMap<>();
    this.secrets = new MultiTenantSaslSecrets(this.secretsMap);
    this.state = new AtomicReference<>(State.NOT_RUNNING);
    this.lastSequenceId = new HashMap<>();

    //metrics for ApiKey count
    this.apiKeyCountMetricName = metrics.metricName("active-api-key-count", METRICS_GROUP,
        "The number of active API keys.");
    // The gauge reads secrets.entries().size() each time it is sampled, so it follows adds and
    // deletes without a stored counter.
    metrics.addMetric(this.apiKeyCountMetricName, (config, now) -> this.secrets.entries().size());

    this.apiKeyCreationSensor = metrics.sensor("ApiKeyCreation");
    this.apiKeyCreationSensor.add(metrics.metricName("api-key-creation-rate",
        METRICS_GROUP, "The rate of new API key creation."), new Rate());

    this.apiKeyDeletionSensor = metrics.sensor("ApiKeyDeletion");
    this.apiKeyDeletionSensor.add(metrics.metricName("api-key-deletion-rate",
        METRICS_GROUP, "The rate of API key deletion."), new Rate());

    this.topicLoadTimeSensor = metrics.sensor("ApiKeyTopicLoadTime");
    this.topicLoadTimeSensor.add(metrics.metricName("api-key-topic-load-time",
        METRICS_GROUP, "The loading time for the api key topic."), new Max());
  }

  @Override
  public void configure(Map<String, ?> config) {
    // topicName and topicLoadTimeoutMs must be set before createKafkaBasedLog, which passes both
    // to the log; a missing topic or a non-positive timeout throws ConfigException before anything
    // is registered.
    sessionUuid = getSessionUuid(config);
    multitenantListenerNames = ConfluentConfigs.multitenantListenerNames(config, null);
    topicName = getTopicName(config);
    topicLoadTimeoutMs = getTopicLoadTimeout(config);

    this.secretsLog = createKafkaBasedLog(config);

    String className = this.getClass().getSimpleName();

    // A second, distinct instance for the same session is rejected; configuring the same instance
    // again returns early, after the fields above have already been reassigned and a new log
    // created.
    synchronized (INSTANCES) {
      BaseMultiTenantSaslSecretsStore instance = INSTANCES.get(sessionUuid);
      if (instance != null) {
        if (this != instance) {
          throw new UnsupportedOperationException(
              className + " instance already exists for broker session " + sessionUuid);
        } else {
          LOG.info("Skipping configuring this instance (session {}): Already configured.",
              sessionUuid
          );
          return;
        }
      } else {
        INSTANCES.put(sessionUuid, this);
      }
    }
    LOG.info("Configured {} instance (broker session {})", className, sessionUuid);
  }

  protected abstract String getSessionUuid(Map<String, ?> config);

  private KafkaBasedLog<String, String> createKafkaBasedLog(Map<String, ?> config) {
    Map<String, Object> consumerProps = getConsumerConfig(config);
    // The consumer must not create the topic if it is missing; keys and values are read as
    // strings, and a null value marks a deletion in updateSecrets.
    consumerProps.put(
        "allow.auto.create.topics",
        false
    );
    consumerProps.put(
        "key.deserializer",
        StringDeserializer.class.getName()
    );
    consumerProps.put(
        "value.deserializer",
        StringDeserializer.class.getName()
    );

    // Each consumed record is handed to ConsumeCallback, which feeds read().
    return new KafkaBasedLog<>(topicName, null, consumerProps,
        new ConsumeCallback(), Time.SYSTEM, null, topicLoadTimeoutMs
    );
  }

  /**
   * start() only has to block on starting the log for the multi-tenant listeners
   */
  @Override
  public Map<Endpoint, CompletableFuture<Void>> start(
      Collection<Endpoint> endpoints) {
    // Only a call made while NOT_RUNNING proceeds; in any other state, including after a failed
    // start or a shutdown, the call throws.
    if (state.compareAndSet(State.NOT_RUNNING, State.STARTING)) {
      CompletableFuture<Void> logStartedFuture;
      try {
        logStartedFuture = CompletableFuture.runAsync(this::startLog);
      } catch (Exception e) {
        state.set(State.FAILED_TO_START);
        throw new IllegalStateException("Unable to create a future for startLog()", e);
      }
      // Example: for endpoints on an internal listener and on a listener in
      // multitenantListenerNames, only the latter gets logStartedFuture; the internal one and any
      // endpoint without a listener name get an already-completed future. Collectors.toMap throws
      // on duplicate endpoints.
      return endpoints.stream().collect(Collectors.toMap(Function.identity(), e -> {
        if (e.listenerName()
            .map(multitenantListenerNames::contains)
            .orElse(false)) {
          return logStartedFuture;
        } else {
         return CompletableFuture.completedFuture(null);
        }
      }));
    } else {
      throw new IllegalStateException("Trying to start a MultiTenantSaslSecretsStore which was already started!");
    }
  }

  public Map<String, Long> getLastSequenceId() {
    // An unmodifiable view of the live map, so callers see later updates but cannot change it.
    return Collections.unmodifiableMap(this.lastSequenceId);
  }

  @Override
  public void close() {
    LOG.info("Closing Multi-tenant Sasl Secrets Store from topic: {}", topicName);

    // A null sessionUuid means configure() never ran, so there is no registry entry or log to
    // handle and only the metrics are removed.
    if (sessionUuid != null) {
      close(sessionUuid);
    }
    metrics.removeMetric(apiKeyCountMetricName);
    metrics.removeSensor(apiKeyCreationSensor.name());
    metrics.removeSensor(apiKeyDeletionSensor.name());
    metrics.removeSensor(topicLoadTimeSensor.name());
  }

  private void close(String brokerSessionUuid) {
    boolean shouldStop = false;
    synchronized (INSTANCES) {
      BaseMultiTenantSaslSecretsStore instance = INSTANCES.get(brokerSessionUuid);
      // Only the registered instance may unregister and stop; an instance that lost the race in
      // configure() leaves the registered one untouched.
      if (instance == this) {
        INSTANCES.remove(brokerSessionUuid);
        shouldStop = true;
        LOG.info(
            "Removed {} instance for broker session {}",
            this.getClass().getName(),
            brokerSessionUuid
        );
      } else if (instance != null) {
        LOG.info(
            "Closing instance that doesn't match the instance in the static map with the same broker session "
                + "{} will not remove that instance from the map.",
            brokerSessionUuid
        );
      }
    }
    // The log is stopped only from RUNNING, so a store still STARTING or FAILED_TO_START is
    // unregistered without stopping its log; the finally block records SHUTDOWN_COMPLETE even if
    // stop() throws.
    if (shouldStop && state.compareAndSet(State.RUNNING, State.SHUTTING_DOWN)) {
      try {
        this.secretsLog.stop();
      } finally {
        state.set(State.SHUTDOWN_COMPLETE);
      }
    }
  }

  public MultiTenantSaslSecrets load() {
    // Returns null before the initial load completes and after close, so callers must handle null.
    return state.get() == State.RUNNING ? secrets : null;
  }

  protected abstract void createSensors(Map<String, MultiTenantSaslConfigEntry> entryMap);

  /**
   * Starts the secrets log, marks the store as running and records the topic load time.
   */
  private void startLog() {
    try {
      long loadStartNanos = System.nanoTime();
      // RUNNING is set only after start() returns, so records consumed during the initial load see
      // a non-RUNNING state: updateSecrets skips per-key sensor creation and logs them at debug
      // level.
      secretsLog.start();
      state.set(State.RUNNING);

      long loadTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadStartNanos);
      topicLoadTimeSensor.record(loadTimeMs);

      LOG.info("Started MultiTenantSaslSecretsStore from topic: {} in {} ms",
          topicName, loadTimeMs
      );
      // we know the api keys have been loaded. Initialize some sensors for the existing api keys.
      CompletableFuture.runAsync(() -> createSensors(secrets.entries()));
    } catch (Exception e) {
      state.set(State.FAILED_TO_START);
      // Rethrowing inside runAsync completes logStartedFuture exceptionally, which is what
      // multi-tenant listeners wait on.
      throw new SecretsLogFailedException("Unable to start the consumer for MultiTenantSaslSecretsStore", e);
    }
  }

  private class ConsumeCallback implements Callback<ConsumerRecord<String, String>> {

    @Override
    public void onCompletion(Throwable error, ConsumerRecord<String, String> record) {
      // Consumer errors are logged and the record dropped without touching lastSequenceId.
      if (error != null) {
        LOG.error("Unexpected error in consumer callback for MultiTenantSaslSecretsStore: ", error);
        return;
      }
      read(record);
    }
  }

  protected void read(ConsumerRecord<String, String> record) {
    final String key = record.key();
    if (key == null) {
      LOG.error("Record is missing a key (which is a must!). Ignoring this record.");
      return;
    }
    // Records without a key or a parseable sequence id are skipped and do not advance
    // lastSequenceId.
    final Long sequenceId = AuthUtils.tryParseEventsSequenceId(record);
    if (sequenceId == null) {
      LOG.error("Sequence ID is missing from the headers of record with key {}. Ignoring this record.", key);
      return;
    }
    updateSecrets(record, sequenceId);
    LOG.trace("Finished reading record with sequence id: {}", sequenceId);
  }

  boolean validateEntries(String key, Map<String, MultiTenantSaslConfigEntry> entries) {
    // Example: for key "k1", parsed {"k1": e} passes, while {"k2": e} or {"k1": e, "k2": f} fails,
    // so one record can only replace its own entry.
    return entries.size() == 1 && entries.keySet().stream().allMatch(k -> k.equals(key));
  }

  /**
   * this method should only be called from {@link #read(ConsumerRecord)}.
   * @param record the record to process.
   * @param currSeqId the current sequence id.
   */
  public synchronized void updateSecrets(ConsumerRecord<String, String> record, long currSeqId) {
    final String key = record.key();
    String secretsMsg = record.value();
    Long prevSeqId = lastSequenceId.get(key);
    // Ordering is per key: with a last id of 5 for key k, records for k with id 5 or 3 are dropped
    // and id 6 is applied.
    if (prevSeqId != null && prevSeqId >= currSeqId) {
      LOG.warn("Ignoring older message for key {} with sequence id: {} (last seen id is {})", key, currSeqId, prevSeqId);
      return;
    }

    // Any failure is logged, yet the finally block still stores currSeqId, so a later record for
    // that key with the same or a lower id is ignored.
    try {
      if (secretsMsg != null) {
        maybeLogApiKeyUpdate(key, currSeqId, true);
        MultiTenantSaslSecrets parsed = objectMapper.readValue(secretsMsg,
            MultiTenantSaslSecrets.class);
        if (!validateEntries(key, parsed.entries())) {
          throw new IllegalStateException("Invalid secrets message for " + key);
        }
        secretsMap.putAll(parsed.entries());
        addToUserResourceMap(parsed.entries().values());
        apiKeyCreationSensor.record();
        // the sensor should only be created for newly created api keys while running.
        if (state.get() == State.RUNNING) {
          createSensors(parsed.entries());
        }
      } else {
        maybeLogApiKeyUpdate(key, currSeqId, false);
        // remove returns null for an unknown key; removeFromUserResourceMap ignores null, while
        // deleteCredential and the deletion sensor still run.
        MultiTenantSaslConfigEntry deletedEntry = secretsMap.remove(key);
        removeFromUserResourceMap(deletedEntry);
        deleteCredential(key);
        apiKeyDeletionSensor.record();
      }
    } catch (Exception e) {
      LOG.error("Error handling message for api key: {}, sequence id: {}, partition: {}, timestamp: {}",
          key, currSeqId, record.partition(), record.timestamp(), e);
    } finally {
      lastSequenceId.put(key, currSeqId);
    }
  }

  /**
   * Called from the synchronized updateSecrets, so the lock on this is reentrant here; errors are
   * logged and swallowed, leaving the secretsMap update in place.
   */
  private synchronized void addToUserResourceMap(Collection<MultiTenantSaslConfigEntry> configEntries) {
    try {
      for (MultiTenantSaslConfigEntry config: configEntries) {
        if (config.userResourceId != null) {
          resourceIdToUserId.put(config.userResourceId(), config.userId());
          userIdToResourceId.put(config.userId(), config.userResourceId());
        }
      }
    } catch (Exception e) {
      LOG.error("Ran into an exception while adding to user id <-> resource id maps.", e);
    }
  }

  private synchronized void removeFromUserResourceMap(MultiTenantSaslConfigEntry deletedEntry) {
    try {
      if (deletedEntry != null) {
        // only remove from user resource if this is the last config of this user id.
        Optional<MultiTenantSaslConfigEntry> existingEntry = secretsMap
                .values()
                .stream()
                .filter(multiTenantSaslConfigEntry -> multiTenantSaslConfigEntry.userId.equals(deletedEntry.userId))
                .findFirst();

        if (!existingEntry.isPresent()) {
          // if the userResource id is not null, then we know we added to the map before. So we can remove the entry.
          if (deletedEntry.userResourceId != null) {
            resourceIdToUserId.remove(deletedEntry.userResourceId());
            userIdToResourceId.remove(deletedEntry.userId());
          }
        }
      }
    } catch (Exception e) {
      LOG.error("Ran into an exception while deleting from user id <-> resource id maps.", e);
    }
  }

  private void maybeLogApiKeyUpdate(String key, long sequenceId, boolean isUpdate) {
    String apiKeyUpdateLogMessage = isUpdate
        ? "Updating api keys for {} from topic (sequence id: {})"
        : "Read null value for key {}, deleting from key store (sequence id: {})";
    // Per-key logs are at info level only once running, so the bulk load during start is logged at
    // debug.
    if (State.RUNNING.equals(state.get())) {
      LOG.info(apiKeyUpdateLogMessage, key, sequenceId);
    } else {
      // Add this log message here, so that we can see the list of api keys being loaded into memory
      LOG.debug(apiKeyUpdateLogMessage, key, sequenceId);
    }
  }

  protected abstract void deleteCredential(String key);

  /**
   * Returns null when no store is registered for the session.
   */
  public static BaseMultiTenantSaslSecretsStore getInstance(String brokerSessionUuid) {
    BaseMultiTenantSaslSecretsStore store;
    synchronized (INSTANCES) {
      store = INSTANCES.get(brokerSessionUuid);
    }
    return store;
  }

  public synchronized Optional<String> userId(String userResourceId) {
    return Optional.ofNullable(resourceIdToUserId.get(userResourceId));
  }

  public synchronized Optional<String> userResourceId(String userId) {
    return Optional.ofNullable(userIdToResourceId.get(userId));
  }

  protected abstract Map<String, Object> getConsumerConfig(Map<String, ?> config);

  private String getTopicName(Map<String, ?> config) {
    // Throws ConfigException when the value is absent or empty.
    String topicFromConfig = (String) config.get(
        "confluent.cdc.api.keys.topic"
    );
    if (topicFromConfig != null && !topicFromConfig.isEmpty()) {
      return topicFromConfig;
    }
    throw new ConfigException(
        "Missing value of config: confluent.cdc.api.keys.topic"
    );
  }

  private Long getTopicLoadTimeout(Map<String, ?> config) {
    // The value must already be a Long, since the cast throws ClassCastException for other types;
    // zero and negative values are rejected.
    Long topicLoadTimeoutMs = (Long) config.get(
        "confluent.cdc.api.keys.load.timeout.ms"
    );
    if (topicLoadTimeoutMs != null && topicLoadTimeoutMs > 0) {
      return topicLoadTimeoutMs;
    }
    throw new ConfigException(
        "Missing value of config: confluent.cdc.api.keys.load.timeout.ms"
    );
  }

  /**
   * Lifecycle states of the store, each with a byte code returned by value().
   */
  public enum State {
    NOT_RUNNING((byte) 0),
    STARTING((byte) 1),
    RUNNING((byte) 2),
    SHUTTING_DOWN((byte) 3),
    SHUTDOWN_COMPLETE((byte) 4),
    FAILED_TO_START((byte) 5);

    private final byte value;

    State(byte value) {
      this.value = value;
    }

    public byte value() {
      return this.value;
    }
  }
}
