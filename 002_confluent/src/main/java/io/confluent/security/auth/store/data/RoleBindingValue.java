package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collection;

/**
 * The resources a role binding covers; empty for a role bound to the whole scope.
 */
public record RoleBindingValue(Collection<ResourcePattern> resources) {
}
