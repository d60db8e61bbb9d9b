/*
 * Checks how scoped() rewrites a raw settings map and that the config's validators reject unknown
 * values.
 */
package io.confluent.rbacapi.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import org.apache.kafka.common.config.ConfigException;
import org.junit.jupiter.api.Test;

class RbacApiAppConfigTest {

  @Test
  void scopedStripsTheMetadataPrefixAndKeepsSecurityKeys() {
    // Keys with the metadata prefix lose it, and the bare prefixes themselves are dropped. Longer
    // confluent.security keys pass unchanged. The unprefixed max.page.size=9 is dropped, so 5
    // wins.
    RbacApiAppConfig config = RbacApiAppConfig.scoped(Map.of(
        "confluent.metadata.server.api.flavor", "CC_V2",
        "confluent.metadata.server.max.page.size", "5",
        "confluent.metadata.server.", "ignored",
        "confluent.security.", "ignored",
        "confluent.security.extra", "kept",
        "max.page.size", "9"));
    assertEquals("CC_V2", config.getString(RbacApiAppConfig.MDS_API_FLAVOR_PROP));
    assertEquals(5, config.getInt(RbacApiAppConfig.MAX_PAGE_SIZE_PROP));
    // Not given at all, so the default of 300 applies.
    assertEquals(300, config.getInt(RbacApiAppConfig.PAGE_TOKEN_TTL_PROP));
    assertEquals(Map.of("api.flavor", "CC_V2", "max.page.size", "5",
        "confluent.security.extra", "kept"), config.originals());
  }

  @Test
  void validatorsRejectUnknownFlavorAndUserStore() {
    // An unknown API flavor and the user store value DB both fail at construction.
    assertThrows(ConfigException.class,
        () -> new RbacApiAppConfig(Map.of(RbacApiAppConfig.MDS_API_FLAVOR_PROP, "XX")));
    assertThrows(ConfigException.class,
        () -> new RbacApiAppConfig(Map.of(RbacApiAppConfig.MDS_USER_STORE_CONFIG, "DB")));
  }
}
