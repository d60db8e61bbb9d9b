package io.confluent.security.auth.store.data;

import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Identifies a role binding: a principal's role in a scope.
 */
public record RoleBindingKey(KafkaPrincipal principal, String role, Scope scope) {
}
