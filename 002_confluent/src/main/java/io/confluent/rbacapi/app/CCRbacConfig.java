/*
 * Builds the service configuration as a Kafka AbstractConfig. loadFromFileAndEnvironment fills one
 * Properties object from the file, then overwrites or adds entries from matching environment
 * variables. The constructor validates the result against CONFIG. Accessors hand out either typed
 * defined values or the raw originals, so keys that CONFIG does not define, such as the ldap ones,
 * still reach their consumers.
 */
package io.confluent.rbacapi.app;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * The service's settings: a Java properties file, then environment variables. A variable named
 * CCRBAC_ followed by a key in upper case with dots as underscores overrides that key, so
 * CCRBAC_LISTENERS sets "listeners".
 */
public class CCRbacConfig extends AbstractConfig {
  public static final String ENV_PREFIX = "CCRBAC_";
  public static final String LDAP_PREFIX = "ldap.";
  public static final String ADDITIONAL_ROLE_FILES_CONFIG = "additional.role.def.files";
  public static final String AUDIT_LOG_ENABLE_CONFIG = "confluent.security.event.logger.enable";
  public static final String AUDIT_LOG_ROUTER_CONFIG = "confluent.security.event.router.config";
  public static final String AUDIT_LOG_KAFKA_PREFIX =
      "confluent.security.event.logger.exporter.kafka.";

  /**
   * Only these keys are typed and validated; anything else in the properties passes through
   * unparsed in the originals. The user store defaults to LDAP and must satisfy its validator.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(RbacApiAppConfig.MDS_USER_STORE_CONFIG, Type.STRING,
          RbacApiAppConfig.MDS_USER_STORE_LDAP, RbacApiAppConfig.MDS_USER_STORE_VALIDATOR,
          Importance.HIGH, RbacApiAppConfig.MDS_USER_STORE_DOC)
      .define(ADDITIONAL_ROLE_FILES_CONFIG, Type.LIST, "", Importance.LOW,
          "Classpath names of role files loaded beside the default roles.")
      .define(AUDIT_LOG_ENABLE_CONFIG, Type.BOOLEAN, false, Importance.LOW,
          "Whether audit events go to Kafka.")
      .define(AUDIT_LOG_ROUTER_CONFIG, Type.STRING, null, Importance.LOW,
          "Audit event router JSON; its destinations.bootstrap_servers names the Kafka cluster.")
      .define(AUDIT_LOG_KAFKA_PREFIX + "v2.user", Type.STRING, null, Importance.LOW,
          "API key of the audit event cluster.")
      .define(AUDIT_LOG_KAFKA_PREFIX + "v2.pass", Type.PASSWORD, "", Importance.LOW,
          "API secret of the audit event cluster.")
      .define(AUDIT_LOG_KAFKA_PREFIX + "security.protocol", Type.STRING, null, Importance.LOW,
          "Producer security protocol of the audit event transport.")
      .define(AUDIT_LOG_KAFKA_PREFIX + "sasl.mechanism", Type.STRING, null, Importance.LOW,
          "Producer SASL mechanism of the audit event transport.");

  public CCRbacConfig(Map<?, ?> props) {
    // The false argument stops AbstractConfig from logging the values on construction.
    super(CONFIG, props, false);
  }

  /** Reads the properties file (an empty name reads none), then the environment's overrides. */
  public static CCRbacConfig loadFromFileAndEnvironment(String filename) throws IOException {
    Properties props = new Properties();
    // A file that is missing makes the stream's constructor throw FileNotFoundException, which
    // propagates as the IOException.
    if (!filename.isEmpty()) {
      try (InputStream in = new FileInputStream(filename)) {
        props.load(in);
      }
    }
    // Environment entries are applied after the file, so they win when both set the same key.
    System.getenv().forEach((name, value) -> {
      if (name.startsWith(ENV_PREFIX)) {
        // Every underscore becomes a dot: CCRBAC_LDAP_JAVA_NAMING_PROVIDER_URL becomes
        // ldap.java.naming.provider.url.
        props.put(name.substring(ENV_PREFIX.length()).toLowerCase(Locale.ROOT).replace('_', '.'),
            value);
      }
    });
    return new CCRbacConfig(props);
  }

  /** Every property. */
  public Map<String, Object> getMdsProps() {
    // A mutable copy, so callers can change it without touching the config.
    return new HashMap<>(originals());
  }

  /** The properties under "ldap.", with their full names. */
  public Map<String, Object> getLdapProps() {
    // The false argument keeps the prefix, so ldap.x stays ldap.x rather than becoming x.
    return originalsWithPrefix(LDAP_PREFIX, false);
  }

  public String getUserStore() {
    return getString(RbacApiAppConfig.MDS_USER_STORE_CONFIG);
  }
}
