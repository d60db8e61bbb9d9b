/*
 * Value type for one role assignment. Equality covers principal, role, scope and the resource set.
 */
package io.confluent.security.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A principal's role in a scope, with the resources it covers when the role is bound with
 * resources (empty otherwise). The resources are kept as a set, so their order doesn't matter.
 */
public record RoleBinding(KafkaPrincipal principal, String role, Scope scope,
                          Collection<ResourcePattern> resources) {

  public RoleBinding {
    // Set.copyOf drops duplicates, so [A, B, A] becomes {A, B}. It throws on a null collection or
    // a null element.
    resources = Set.copyOf(resources);
  }
}
