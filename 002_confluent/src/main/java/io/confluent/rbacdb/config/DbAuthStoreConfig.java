/*
 * Declares the settings of the PostgreSQL role-binding store and of its authorization cache, and
 * parses a property map against them when constructed. Every key shares PREFIX. URL, USER and
 * PASSWORD have no default, so AbstractConfig rejects a map that lacks any of them, while the rest
 * fall back to the defaults given in CONFIG.
 */
package io.confluent.rbacdb.config;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Settings of the role-binding store on PostgreSQL and of the authorization cache over it.
 */
public class DbAuthStoreConfig extends AbstractConfig {
  /**
   * All keys below start with this, so URL is the key confluent.metadata.server.db.url.
   */
  public static final String PREFIX = "confluent.metadata.server.db.";
  public static final String URL = PREFIX + "url";
  public static final String USER = PREFIX + "user";
  public static final String PASSWORD = PREFIX + "password";
  public static final String POOL_SIZE = PREFIX + "connection.pool.size";
  public static final String SKIP_HEALTHCHECK = PREFIX + "skip.healthcheck";
  public static final String LOCK_TIMEOUT_MS = PREFIX + "lock.timeout.ms";
  public static final String READER_THREADS = PREFIX + "reader.num.thread.pool.threads";
  public static final String READ_TIMEOUT_SEC = PREFIX + "read.timeout.sec";
  public static final String CACHE_MAX_SIZE = PREFIX + "auth.cache.max.size";
  public static final String CACHE_TTL_MS = PREFIX + "auth.cache.ttl.ms";

  /**
   * Shared by every instance; PASSWORD is typed Type.PASSWORD, so getPassword returns a Password
   * whose toString hides the value.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(URL, Type.STRING, Importance.HIGH, "JDBC URL of the role-binding database.")
      .define(USER, Type.STRING, Importance.HIGH, "Database user.")
      .define(PASSWORD, Type.PASSWORD, Importance.HIGH, "Database user's password.")
      .define(POOL_SIZE, Type.INT, 10, Importance.MEDIUM, "Most connections in the pool.")
      .define(SKIP_HEALTHCHECK, Type.BOOLEAN, false, Importance.LOW,
          "Whether the store skips checking the schema and the user's grants.")
      .define(LOCK_TIMEOUT_MS, Type.INT, 10000, Importance.LOW,
          "Longest wait in milliseconds for the publisher's table lock (0: no limit).")
      .define(READER_THREADS, Type.INT, 4, Importance.MEDIUM, "Threads that read the store.")
      .define(READ_TIMEOUT_SEC, Type.INT, 10, Importance.MEDIUM,
          "Longest wait in seconds for one read of the store.")
      .define(CACHE_MAX_SIZE, Type.INT, 10000, Importance.MEDIUM,
          "Most users whose role bindings are cached.")
      .define(CACHE_TTL_MS, Type.INT, 30000, Importance.MEDIUM,
          "How long in milliseconds a user's cached role bindings are used.");

  /**
   * Values are parsed and type-checked here, so a wrong type or a missing required key fails
   * construction with a ConfigException.
   */
  public DbAuthStoreConfig(Map<?, ?> props) {
    super(CONFIG, props);
  }
}
