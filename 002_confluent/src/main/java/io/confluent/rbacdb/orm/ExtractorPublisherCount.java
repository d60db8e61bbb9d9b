/*
 * Immutable pair of counts a publisher returns; the constructor takes the published count first
 * and the total second, so callers must not swap them.
 */
package io.confluent.rbacdb.orm;

/**
 * What a publisher reports back: how many role bindings it was given and how many it published.
 */
public class ExtractorPublisherCount {
  private final int publishedRoleBindingCount;
  private final int totalRoleBindingCount;

  public ExtractorPublisherCount(int publishedRoleBindingCount, int totalRoleBindingCount) {
    this.publishedRoleBindingCount = publishedRoleBindingCount;
    this.totalRoleBindingCount = totalRoleBindingCount;
  }

  public int getPublishedRoleBindingCount() {
    return publishedRoleBindingCount;
  }

  public int getTotalRoleBindingCount() {
    return totalRoleBindingCount;
  }

  @Override
  public String toString() {
    // Published 3 of 5 bindings prints as 3 of 5.
    return String.format("%d of %d", publishedRoleBindingCount, totalRoleBindingCount);
  }
}
