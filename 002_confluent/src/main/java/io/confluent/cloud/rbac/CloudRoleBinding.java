package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.time.LocalDateTime;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * One stored role binding row: a principal's role in a scope, on one resource pattern or (null)
 * on the whole scope.
 */
public record CloudRoleBinding(String id, KafkaPrincipal principal, String role, Scope scope,
                               ResourcePattern resourcePattern, LocalDateTime created,
                               LocalDateTime modified, Boolean deleted, Long lastChangeId) {
}
