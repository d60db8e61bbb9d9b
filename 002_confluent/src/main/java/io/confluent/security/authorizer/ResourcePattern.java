/*
 * Value type for a resource name matched under a pattern type, with shortcuts for the
 * any-resource-of-a-type pattern and for an exact filter.
 */
package io.confluent.security.authorizer;

import org.apache.kafka.common.resource.PatternType;

/**
 * A resource type with a name and the pattern type that says how the name matches.
 */
public record ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {

  public ResourcePattern(String resourceType, String name, PatternType patternType) {
    // Wraps a type name so callers can pass plain strings such as Topic.
    this(new ResourceType(resourceType), name, patternType);
  }

  /**
   * The pattern for every resource of a type: the literal wildcard name.
   */
  public static ResourcePattern all(ResourceType resourceType) {
    return new ResourcePattern(resourceType, "*", PatternType.LITERAL);
  }

  /**
   * The filter that matches this pattern alone.
   */
  public ResourcePatternFilter toFilter() {
    // All three fields are copied. For example, (Topic, orders, LITERAL) yields a filter that
    // rejects (Topic, orders, PREFIXED). Only a pattern whose type is ANY widens it.
    return new ResourcePatternFilter(resourceType, name, patternType);
  }
}
