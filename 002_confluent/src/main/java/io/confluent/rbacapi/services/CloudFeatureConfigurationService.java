/*
 * Answers feature-settings queries from a CCRbacConfig: the extra role files are its
 * ADDITIONAL_ROLE_FILES_CONFIG list, read from the config on every call, so no copy is kept here.
 */
package io.confluent.rbacapi.services;

import io.confluent.rbacapi.app.CCRbacConfig;

import java.util.List;

import org.apache.kafka.common.metrics.Metrics;

/** Feature settings read from the service's configuration. */
public class CloudFeatureConfigurationService implements FeatureConfigurationService {
  private final CCRbacConfig config;

  public CloudFeatureConfigurationService(CCRbacConfig config) {
    this(config, null);
  }

  public CloudFeatureConfigurationService(CCRbacConfig config, Metrics metrics) {
    this.config = config;
  }

  @Override
  public List<String> additionalRoleDefFiles() {
    return config.getList(CCRbacConfig.ADDITIONAL_ROLE_FILES_CONFIG);
  }
}
