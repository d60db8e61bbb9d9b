package io.confluent.security.authorizer;

/**
 * An operation on a resource in a scope, to be authorized.
 */
public record Action(Scope scope, ResourcePattern resourcePattern, Operation operation) {
}
