/*
 * Registers DbAuthCache's metrics on a shared Metrics under one group and removes them again on
 * close. Sensors are handed out so the cache records each store read, failed read and findRule
 * call itself, while gauges are polled: each read calls into the executor, cache or store it was
 * built over. The sensors and gauges lists hold everything registered, so close can undo exactly
 * that.
 */
package io.confluent.rbacdb.kafka;

import com.google.common.cache.LoadingCache;

import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.cloud.CloudAuthCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.CumulativeCount;
import org.apache.kafka.common.metrics.stats.Rate;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Metrics of DbAuthCache in one group: the rate and total of store reads, of failed reads and of
 * findRule calls, and gauges over the reader pool, the per-user cache and the store's
 * connections.
 */
public class DbAuthCacheMetrics implements AutoCloseable {
  private final Metrics metrics;
  private final String group;
  private final List<Sensor> sensors = new ArrayList<>();
  private final List<MetricName> gauges = new ArrayList<>();
  private final Sensor request;
  private final Sensor requestError;
  private final Sensor findRuleInvocation;

  public DbAuthCacheMetrics(Metrics metrics, String group, ThreadPoolExecutor executor,
      LoadingCache<KafkaPrincipal, CloudAuthCache> cache, RbacOrmService store) {
    this.metrics = metrics;
    this.group = group;
    request = sensor("request");
    requestError = sensor("request-error");
    findRuleInvocation = sensor("find-rule-invocation");
    gauge("executor-active-threads", executor::getActiveCount);
    gauge("executor-queue-size", () -> executor.getQueue().size());
    gauge("cache-size", cache::size);
    // Guava's hitRate is 1.0 while no lookups have been counted.
    gauge("cache-hit-rate", () -> cache.stats().hitRate());
    gauge("db-active-connections", store::getActiveConnections);
    gauge("db-total-connections", store::getTotalConnections);
    gauge("db-threads-awaiting-connection", store::getThreadsAwaitingConnection);
  }

  /**
   * Each sensor carries a rate and a running total; e.g. in group g, name request gives sensor
   * g-request with metrics request-rate and request-total.
   */
  private Sensor sensor(String name) {
    Sensor sensor = metrics.sensor(group + "-" + name);
    sensor.add(metrics.metricName(name + "-rate", group), new Rate());
    sensor.add(metrics.metricName(name + "-total", group), new CumulativeCount());
    sensors.add(sensor);
    return sensor;
  }

  /**
   * The value is fetched at each read of the metric, not at registration, so a gauge always shows
   * the current pool, cache or connection state.
   */
  private void gauge(String name, Supplier<Object> value) {
    MetricName metricName = metrics.metricName(name, group);
    metrics.addMetric(metricName, (Gauge<Object>) (config, now) -> value.get());
    gauges.add(metricName);
  }

  public Sensor request() {
    return request;
  }

  public Sensor requestError() {
    return requestError;
  }

  public Sensor findRuleInvocation() {
    return findRuleInvocation;
  }

  @Override
  public void close() {
    // Sensors are removed by name, which also drops their rate and total metrics; gauges are
    // removed by their MetricName.
    sensors.forEach(sensor -> metrics.removeSensor(sensor.name()));
    gauges.forEach(metrics::removeMetric);
  }
}
