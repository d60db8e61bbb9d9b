package io.confluent.security.authorizer;

/**
 * A resource type by name, such as Topic. Role files name the types they cover, so the set of
 * types is open.
 */
public record ResourceType(String name) {
}
