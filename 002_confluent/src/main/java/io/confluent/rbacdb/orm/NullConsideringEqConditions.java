/*
 * Static jOOQ condition builders with no state.
 */
package io.confluent.rbacdb.orm;

import org.jooq.Condition;
import org.jooq.Field;

/**
 * Equality that also holds when both sides are null, where SQL's plain = never holds.
 */
public class NullConsideringEqConditions {

  public static <T> Condition bothNullOrEq(Field<T> field, T value) {
    // A null value yields IS NULL, since field = NULL matches no row; otherwise a plain equality.
    return value == null ? field.isNull() : field.eq(value);
  }

  public static <T> Condition bothNullOrEq(Field<T> left, Field<T> right) {
    // Compares two columns row by row with SQL's IS NOT DISTINCT FROM.
    return left.isNotDistinctFrom(right);
  }
}
