/*
 * Holds the position in public final fields set once by the constructor, so moving to a later page
 * takes a new cursor.
 */
package io.confluent.cloud.rbac;

/**
 * Where a page of role bindings starts: bindings changed up to lastSequenceId (the snapshot that
 * the first page fixed), with ids from nextRoleBindingId on (null: from the first), at most
 * pageSize of them (null: all).
 */
public class Cursor {
  public final long lastSequenceId;
  public final String nextRoleBindingId;
  /**
   * Boxed so that null can mean no limit.
   */
  public final Integer pageSize;

  public Cursor(long lastSequenceId, String nextRoleBindingId, Integer pageSize) {
    this.lastSequenceId = lastSequenceId;
    this.nextRoleBindingId = nextRoleBindingId;
    this.pageSize = pageSize;
  }
}
