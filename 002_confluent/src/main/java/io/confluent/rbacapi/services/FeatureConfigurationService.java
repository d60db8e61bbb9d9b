package io.confluent.rbacapi.services;

import java.util.List;

/** The service's feature settings. */
public interface FeatureConfigurationService {
  /** Classpath names of role files loaded beside the default roles. */
  List<String> additionalRoleDefFiles();
}
