/*
 * Mutable bean filled field by field through its setters; nothing is computed or validated, so
 * each value is exactly what was last set.
 */
package io.confluent.rbacdb.orm;

import java.time.LocalDateTime;

/**
 * A recorded publish: its last events message sequence id, the last role binding change id it
 * covered and when it was recorded, plus how many bindings a republish sent. Empty (nulls and 0)
 * when nothing was recorded.
 */
public class ExtractorPublisherStateData {
  /**
   * Boxed Long rather than long so that a publish with no recorded id reads as null instead of 0.
   */
  private Long eventsKafkaMessageSequenceId;
  private Long roleBindingLastChangeId;
  private LocalDateTime timeCreated;
  /**
   * A primitive, so it reads 0 until set, both when nothing was recorded and when a republish sent
   * none.
   */
  private int totalRoleBindingRecordsPublished;

  public Long getEventsKafkaMessageSequenceId() {
    return eventsKafkaMessageSequenceId;
  }

  public void setEventsKafkaMessageSequenceId(Long eventsKafkaMessageSequenceId) {
    this.eventsKafkaMessageSequenceId = eventsKafkaMessageSequenceId;
  }

  public Long getRoleBindingLastChangeId() {
    return roleBindingLastChangeId;
  }

  public void setRoleBindingLastChangeId(Long roleBindingLastChangeId) {
    this.roleBindingLastChangeId = roleBindingLastChangeId;
  }

  public void setTimeCreated(LocalDateTime timeCreated) {
    this.timeCreated = timeCreated;
  }

  public int getTotalRoleBindingRecordsPublished() {
    return totalRoleBindingRecordsPublished;
  }

  public void setTotalRoleBindingRecordsPublished(int totalRoleBindingRecordsPublished) {
    this.totalRoleBindingRecordsPublished = totalRoleBindingRecordsPublished;
  }
}
