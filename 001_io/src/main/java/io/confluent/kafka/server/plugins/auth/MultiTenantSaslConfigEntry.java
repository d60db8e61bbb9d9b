/*
 * Jackson binds each stored entry object through the annotated constructor; the store tests use
 * the two ids to look a user up by resource id and back.
 */
package io.confluent.kafka.server.plugins.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One SASL secrets entry as it is stored in JSON: the user it belongs to and that user's
 * resource id (may be null).
 */
public class MultiTenantSaslConfigEntry {
  public final String userId;
  public final String userResourceId;

  @JsonCreator
  public MultiTenantSaslConfigEntry(@JsonProperty("userId") String userId,
      @JsonProperty("userResourceId") String userResourceId) {
    this.userId = userId;
    this.userResourceId = userResourceId;
  }

  public String userId() {
    return userId;
  }

  public String userResourceId() {
    return userResourceId;
  }
}
