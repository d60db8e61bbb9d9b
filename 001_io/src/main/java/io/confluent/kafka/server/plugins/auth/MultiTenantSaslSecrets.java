/*
 * Jackson builds the whole secrets document through the annotated constructor and keeps the map it
 * receives as its field.
 */
package io.confluent.kafka.server.plugins.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * SASL secrets entries by key, as stored in JSON: {@code {"entries": {key: entry}}}.
 */
public class MultiTenantSaslSecrets {
  private final Map<String, MultiTenantSaslConfigEntry> entries;

  @JsonCreator
  public MultiTenantSaslSecrets(
      @JsonProperty("entries") Map<String, MultiTenantSaslConfigEntry> entries) {
    this.entries = entries;
  }

  /**
   * Returns the held map itself, not a copy.
   */
  public Map<String, MultiTenantSaslConfigEntry> entries() {
    return entries;
  }
}
