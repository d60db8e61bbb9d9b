package io.confluent.security.authorizer;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A rule that allows access: the principal's role in a scope, on a resource pattern or (null) on
 * the whole scope.
 */
public record AccessRule(KafkaPrincipal principal, String role, Scope scope,
                         ResourcePattern resourcePattern) {
}
