/*
 * Carries the result of a role-binding change query to a publisher; the public lists and ids are
 * fixed at construction and only publishAttributes can be set afterwards.
 */
package io.confluent.rbacdb.orm;

import io.confluent.security.rbac.RoleBinding;

import java.util.List;

/**
 * Role bindings handed to a publisher. The lists are parallel: for the binding at index i,
 * deleted(i) says whether all its rows are deleted, messageSequenceIds(i) is the events message
 * sequence id to send it under and clusterTypes(i) its cluster type. lastChangeId is the newest
 * change id covered (-1 for none), queryTimeMs how long the query took.
 */
public class UpdatedRoleBindings {
  /**
   * The lists are stored as given, so later changes the caller makes to them show here.
   */
  public final List<RoleBinding> roleBindings;
  public final List<Boolean> deleted;
  public final List<Long> messageSequenceIds;
  public final List<String> clusterTypes;
  public final long lastChangeId;
  public final long queryTimeMs;
  /**
   * Null until setPublishAttributes is called.
   */
  private PublishAttributes publishAttributes;

  /**
   * Nothing checks that the four lists have equal length; callers must keep them parallel, since
   * readers index them together.
   */
  public UpdatedRoleBindings(List<RoleBinding> roleBindings, List<Boolean> deleted,
                             List<Long> messageSequenceIds, List<String> clusterTypes,
                             long lastChangeId, long queryTimeMs) {
    this.roleBindings = roleBindings;
    this.deleted = deleted;
    this.messageSequenceIds = messageSequenceIds;
    this.clusterTypes = clusterTypes;
    this.lastChangeId = lastChangeId;
    this.queryTimeMs = queryTimeMs;
  }

  public PublishAttributes getPublishAttributes() {
    return publishAttributes;
  }

  public void setPublishAttributes(PublishAttributes publishAttributes) {
    this.publishAttributes = publishAttributes;
  }
}
