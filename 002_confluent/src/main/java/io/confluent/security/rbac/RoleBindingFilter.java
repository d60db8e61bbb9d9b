/*
 * Tests one stored binding at a time and narrows it. The caller supplies whether the binding's
 * role is bound with resources, since the binding itself does not record it.
 */
package io.confluent.security.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Selects role bindings within a scope; a null principal, role or resource filter selects any.
 */
public record RoleBindingFilter(KafkaPrincipal principal, String role, Scope scope,
                                ResourcePatternFilter resourceFilter) {

  /**
   * Returns the binding if the filter selects it, narrowed to the matching resources when its
   * role is bound with resources, or null if it is not selected.
   */
  public RoleBinding matchingBinding(RoleBinding binding, boolean bindWithResource) {
    // A non-null principal or role must be equal to the binding's own. Either mismatch rejects the
    // binding before resources are looked at.
    if ((principal != null && !principal.equals(binding.principal()))
        || (role != null && !role.equals(binding.role()))) {
      return null;
    }
    // Scope-wide roles, and filters with no resource part, return the binding unchanged.
    if (!bindWithResource || resourceFilter == null) {
      return binding;
    }
    List<ResourcePattern> resources = binding.resources().stream()
        .filter(resourceFilter::matches)
        .collect(Collectors.toList());
    // Example: resources {Topic orders LITERAL, Topic pay PREFIXED} with filter (Topic, orders,
    // null) give a binding holding only the orders pattern. If none match, the binding is not
    // selected.
    return resources.isEmpty() ? null
        : new RoleBinding(binding.principal(), binding.role(), binding.scope(), resources);
  }
}
