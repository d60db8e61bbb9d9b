/*
 * Field-by-field test for resource patterns, applied by RoleBindingFilter to narrow a binding's
 * resources.
 */
package io.confluent.security.authorizer;

import org.apache.kafka.common.resource.PatternType;

/**
 * Matches resource patterns field by field; a null field, or the pattern type ANY, matches any
 * value.
 */
public record ResourcePatternFilter(ResourceType resourceType, String name,
                                    PatternType patternType) {

  public boolean matches(ResourcePattern pattern) {
    // Names compare by plain equality. A filter name of pay does not match a pattern named
    // payments, and a filter name of * matches only a pattern named *.
    return (resourceType == null || resourceType.equals(pattern.resourceType()))
        && (name == null || name.equals(pattern.name()))
        && (patternType == null || patternType == PatternType.ANY
            || patternType == pattern.patternType());
  }
}
