/*
 * Defines the configuration keys of the RBAC REST service on top of the RestConfig base definition
 * with default port 8090, and builds config instances from raw property maps. The static block
 * builds the shared ConfigDef once. The map constructors parse against that shared definition,
 * while the ConfigDef constructors take a caller's definition. scoped turns a full server property
 * map into this config by keeping confluent.security. keys whole and stripping the
 * confluent.metadata.server. prefix from others.
 */
package io.confluent.rbacapi.app;

import io.confluent.rest.RestConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.ValidString;

public class RbacApiAppConfig extends RestConfig {
  /**
   * Built once in the static block and shared by every constructor that takes no ConfigDef.
   */
  private static ConfigDef config;
  public static final String CONFIG_PREFIX = "confluent.metadata.server.";

  public static final int MDS_PORT_DEFAULT = 8090;

  public static final String MDS_LISTENERS_DEFAULT =  "http://0.0.0.0:" + MDS_PORT_DEFAULT;
  public static final String MDS_USER_STORE_CONFIG  = "user.store";
  public static final String MDS_USER_STORE_LDAP = "LDAP";
  public static final String MDS_USER_STORE_FILE = "FILE";
  public static final String MDS_USER_STORE_NONE = "NONE";
  /**
   * Rejects any user.store value other than LDAP, FILE or NONE when the config is parsed; the
   * match is case sensitive.
   */
  public static final ValidString MDS_USER_STORE_VALIDATOR =
      ValidString.in(MDS_USER_STORE_LDAP, MDS_USER_STORE_FILE, MDS_USER_STORE_NONE);
  public static final String MDS_USER_STORE_DOC = "What MDS should authenticate users against. "
      + "Default is LDAP, which then expects Kafka Ldap settings to be configured."
      + "Other options include NONE and FILE. NONE implies that that only bearer auth is "
      + "supported, without fallback to a user store to verify user credentials. "
      + "FILE validates user credentials against a local file using Jetty's HashLoginService. "
      + "FILE should NOT be used in a production environment. "
      + "Note that choice of user store only matters as long as 'authentication.method' is not "
      + "NONE.";

  public static final String FILE_LOGIN_PATH_PROP = "user.store.file.path";
  public static final String FILE_LOGIN_PROP_PATH_DOC =
      "Property file containing user credentials in "
          + "Jetty HashLoginService style.";

  public static final String MDS_OPENAPI_ENABLE_CONFIG = "openapi.enable";
  public static final String MDS_OPENAPI_ENABLE_DOC =
      "Enables the OpenApi UI to be run on this MDS node.  "
          + "Allows clients to be able to see and interact "
          + "with the Api for learning and development purposes."
          + "Should not be run in production.";

  public static final String MDS_API_FLAVOR_PROP = "api.flavor";
  public static final String MDS_API_FLAVOR_CP = "CP";
  public static final String MDS_API_FLAVOR_CC = "CC";
  public static final String MDS_API_FLAVOR_CC_V2 = "CC_V2";
  public static final String MDS_API_FLAVOR_CC_V2_TRANSITIONAL = "CC_V2_TRANSITIONAL";
  public static final String MDS_API_FLAVOR_CC_V2_DP = "CC_V2_DP";

  public static final String MDS_API_FLAVOR_CP_TRANSITIONAL = "CP_TRANSITIONAL";
  public static final String MDS_API_FLAVOR_DOC =
      "Which flavor of the MDS API should be run.";
  public static final String MDS_API_FLAVOR_DEFAULT = MDS_API_FLAVOR_CP;
  /**
   * Six flavors are allowed, with CP as the default; any other value fails validation at parse
   * time.
   */
  public static final ValidString MDS_API_FLAVOR_VALIDATOR =
      ValidString.in(MDS_API_FLAVOR_CP, MDS_API_FLAVOR_CC, MDS_API_FLAVOR_CC_V2,
              MDS_API_FLAVOR_CC_V2_TRANSITIONAL, MDS_API_FLAVOR_CP_TRANSITIONAL,
              MDS_API_FLAVOR_CC_V2_DP);
  public static final String CLUSTER_REGISTRY_MDS_PROP = "cluster.registry.clusters";


  // V2 Pagination Configs
  public static final String DEFAULT_PAGE_SIZE_PROP = "default.page.size";
  public static final String DEFAULT_PAGE_SIZE_DOC =
      "The default page size for the v2 RBAC list endpoint";
  public static final int DEFAULT_PAGE_SIZE_DEFAULT = 100;

  public static final String MAX_PAGE_SIZE_PROP = "max.page.size";
  public static final String MAX_PAGE_SIZE_DOC =
      "The max page size for the v2 RBAC list endpoint";
  public static final int MAX_PAGE_SIZE_DEFAULT = 1000;
  public static final String PAGE_TOKEN_TTL_PROP = "page.token.ttl";
  public static final String PAGE_TOKEN_TTL_DOC =
      "TTL of page tokens in seconds";
  /**
   * Given as a string although the key is declared INT; ConfigDef parses defaults into the
   * declared type, so the default becomes the integer 300.
   */
  public static final String PAGE_TOKEN_TTL_DEFAULT = "300";

  static {
    config = baseConfigDef();
  }

  /**
   * Extends the REST base definition (default port 8090) with the API flavor, user store (default
   * LDAP), file login path, OpenAPI switch, pagination and cluster registry keys. Each has a
   * default, so none is required, and the cluster registry defaults to the empty JSON array.
   */
  public static ConfigDef baseConfigDef() {
    return baseConfigDef(MDS_PORT_DEFAULT, "")
        .define(
            MDS_API_FLAVOR_PROP,
            Type.STRING,
            MDS_API_FLAVOR_DEFAULT,
            MDS_API_FLAVOR_VALIDATOR,
            Importance.LOW,
            MDS_API_FLAVOR_DOC
        ).define(
            MDS_USER_STORE_CONFIG,
            Type.STRING,
            MDS_USER_STORE_LDAP,
            MDS_USER_STORE_VALIDATOR,
            Importance.LOW,
            MDS_USER_STORE_DOC
        ).define(
            FILE_LOGIN_PATH_PROP,
            Type.STRING,
            "",
            Importance.LOW,
            FILE_LOGIN_PROP_PATH_DOC
        ).define(
            MDS_OPENAPI_ENABLE_CONFIG,
            Type.BOOLEAN,
            false,
            Importance.LOW,
            MDS_OPENAPI_ENABLE_DOC
        ).define(
            DEFAULT_PAGE_SIZE_PROP,
            Type.INT,
            DEFAULT_PAGE_SIZE_DEFAULT,
            Importance.LOW,
            DEFAULT_PAGE_SIZE_DOC
        ).define(
            MAX_PAGE_SIZE_PROP,
            Type.INT,
            MAX_PAGE_SIZE_DEFAULT,
            Importance.LOW,
            MAX_PAGE_SIZE_DOC
        ).define(
            PAGE_TOKEN_TTL_PROP,
            Type.INT,
            PAGE_TOKEN_TTL_DEFAULT,
            Importance.LOW,
            PAGE_TOKEN_TTL_DOC
        ).define(
            CLUSTER_REGISTRY_MDS_PROP,
            Type.STRING,
            "[]",
            Importance.LOW,
            "JSON defining initial state of Cluster Registry. "
                + "This should not be set manually, instead Cluster Registry http apis "
                + "should be used.");
  }

  public RbacApiAppConfig() {
    super(config);
  }

  public RbacApiAppConfig(Map<?, ?> props) {
    super(config, props);
  }

  public RbacApiAppConfig(ConfigDef definition) {
    // Uses an empty TreeMap, so only the definition's defaults apply.
    super(definition, new TreeMap<>());
  }

  public RbacApiAppConfig(ConfigDef definition, Map<?, ?> props) {
    super(definition, props);
  }

  /**
   * For example, confluent.security.a=1 is kept as is, and confluent.metadata.server.listeners
   * becomes listeners. Keys with neither prefix, or equal to a bare prefix, are dropped. The
   * second loop runs after the first, so a stripped key that collides with a kept
   * confluent.security. key overwrites its value.
   */
  public static RbacApiAppConfig scoped(Map<String, ?> originals) {
    Map<String, Object> scoped = new HashMap<>();
    originals.forEach((k, v) -> {
      if (k.startsWith("confluent.security.")
          && k.length() > "confluent.security.".length()) {
        scoped.put(k, v);
      }
    });
    for (Map.Entry<String, ?> entry : originals.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith(CONFIG_PREFIX) && key.length() != CONFIG_PREFIX.length()) {
        scoped.put(entry.getKey().substring(CONFIG_PREFIX.length()), entry.getValue());
      }
    }
    return new RbacApiAppConfig(scoped);
  }
}
