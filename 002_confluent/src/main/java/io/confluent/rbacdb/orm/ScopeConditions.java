/*
 * Turns an authorizer Scope into jOOQ conditions on ROLE_BINDING by splitting it through
 * CloudScope into five values paired by index with COLUMNS. A null value means the scope leaves
 * that level unset, and the three methods differ only in how they treat such nulls: exact match,
 * descendants, or both directions.
 */
package io.confluent.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * Conditions on the five scope columns of ROLE_BINDING.
 */
public class ScopeConditions {

  /**
   * Order must match the list built in values(), since both are read with the same index.
   */
  private static final List<Field<String>> COLUMNS = List.of(ROLE_BINDING.ORGANIZATION_ID,
      ROLE_BINDING.ACCOUNT_ID, ROLE_BINDING.CLOUD_CLUSTER_ID, ROLE_BINDING.CLUSTER_TYPE,
      ROLE_BINDING.LOGICAL_CLUSTER_ID);

  private static List<String> values(Scope scope) {
    CloudScope cloudScope = new CloudScope(scope);
    // Arrays.asList rather than List.of, because unset levels are null and List.of rejects nulls.
    return Arrays.asList(cloudScope.orgId, cloudScope.accountId,
        cloudScope.cloudClusterId, cloudScope.clusterType, cloudScope.logicalClusterId);
  }

  /**
   * Rows of exactly this scope: every column equal, nulls included.
   */
  public static Condition getExactScopeCondition(Scope scope) {
    List<String> values = values(scope);
    Condition condition = DSL.trueCondition();
    for (int i = 0; i < values.size(); i++) {
      condition = condition.and(
          NullConsideringEqConditions.bothNullOrEq(COLUMNS.get(i), values.get(i)));
    }
    return condition;
  }

  /**
   * Rows of this scope and the scopes within it: the columns the scope sets are equal, the rest
   * are free.
   */
  public static Condition getDescendantScopesCondition(Scope scope) {
    // Unset levels add nothing, so an empty scope leaves TRUE and matches every row; a scope with
    // only org o1 gives ORGANIZATION_ID = 'o1'.
    List<String> values = values(scope);
    Condition condition = DSL.trueCondition();
    for (int i = 0; i < values.size(); i++) {
      if (values.get(i) != null) {
        condition = condition.and(COLUMNS.get(i).eq(values.get(i)));
      }
    }
    return condition;
  }

  /**
   * Rows of this scope, of the scopes that contain it (each column null or equal, the columns
   * the scope leaves unset null) and of the scopes within it.
   */
  public static Condition getAncestorAndDescendantScopesCondition(Scope scope) {
    // For org o1 and account a1, ancestors is (org null or o1) and (account null or a1) and the
    // other three columns null, matching the root, the org and the account scope.
    List<String> values = values(scope);
    Condition ancestors = DSL.trueCondition();
    for (int i = 0; i < values.size(); i++) {
      Field<String> column = COLUMNS.get(i);
      ancestors = ancestors.and(values.get(i) == null
          ? column.isNull() : column.isNull().or(column.eq(values.get(i))));
    }
    return ancestors.or(getDescendantScopesCondition(scope));
  }
}
