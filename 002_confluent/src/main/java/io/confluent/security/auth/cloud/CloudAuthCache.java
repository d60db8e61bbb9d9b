/*
 * Holds role bindings in a concurrent map that put fills and findRule scans in full on each call.
 * findRule rejects actions outside the root scope, then checks each binding of the user or its
 * groups for a known role, a containing scope, a policy that allows the operation, and, for
 * resource-bound roles, a matching pattern. The first binding passing these becomes the allow
 * rule; an empty AuthorizeRule means none did.
 */
package io.confluent.security.auth.cloud;

import io.confluent.security.auth.store.data.RoleBindingKey;
import io.confluent.security.auth.store.data.RoleBindingValue;
import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AuthorizeRule;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Role bindings held in memory, and the decision over them: an action is allowed when a binding
 * of the principal (or one of its groups) has a scope containing the action's scope and a role
 * allowing the operation on the resource's type and, for a role bound with resources, a resource
 * pattern matching the resource. Actions outside the root scope are denied.
 */
public class CloudAuthCache {
  /**
   * Wildcards as they appear in a role's access policy: the type key covering every resource type
   * and the operation name covering every operation.
   */
  private static final String ANY_TYPE = "*";
  private static final String ANY_OPERATION = "All";

  private final RbacRoles rbacRoles;
  private final Scope rootScope;
  /**
   * Concurrent so put can run while findRule iterates; iteration is weakly consistent and its
   * order unspecified, so when several bindings qualify, which one is reported is not fixed.
   */
  private final Map<RoleBindingKey, RoleBindingValue> roleBindings = new ConcurrentHashMap<>();

  public CloudAuthCache(RbacRoles rbacRoles, Scope rootScope) {
    this.rbacRoles = rbacRoles;
    this.rootScope = rootScope;
  }

  /**
   * Replaces any value already held for the same key.
   */
  public void put(RoleBindingKey key, RoleBindingValue value) {
    roleBindings.put(key, value);
  }

  public AuthorizeRule findRule(KafkaPrincipal userPrincipal, Set<KafkaPrincipal> groupPrincipals,
                                String host, Action action) {
    if (!rootScope.containsScope(action.scope())) {
      return new AuthorizeRule();
    }
    for (Map.Entry<RoleBindingKey, RoleBindingValue> binding : roleBindings.entrySet()) {
      RoleBindingKey key = binding.getKey();
      Role role = rbacRoles.role(key.role());
      // Skips bindings of other principals, of role names rbacRoles does not know, of scopes not
      // containing the action's scope, and of roles not allowing the operation.
      if ((!key.principal().equals(userPrincipal) && !groupPrincipals.contains(key.principal()))
          || role == null || !key.scope().containsScope(action.scope())
          || !allows(role, action)) {
        continue;
      }
      if (!role.bindWithResource()) {
        return new AuthorizeRule(new AccessRule(key.principal(), key.role(), key.scope(), null));
      }
      for (ResourcePattern pattern : binding.getValue().resources()) {
        if (matches(pattern, action.resourcePattern())) {
          return new AuthorizeRule(
              new AccessRule(key.principal(), key.role(), key.scope(), pattern));
        }
      }
    }
    return new AuthorizeRule();
  }

  private static boolean allows(Role role, Action action) {
    // Checks the wildcard type entry before the resource's own type; e.g. a policy {Topic: [Read]}
    // allows Read on a topic but not Write.
    for (String type : new String[] {ANY_TYPE, action.resourcePattern().resourceType().name()}) {
      Set<String> operations = role.accessPolicy().getOrDefault(type, Set.of());
      if (operations.contains(ANY_OPERATION)
          || operations.contains(action.operation().name())) {
        return true;
      }
    }
    return false;
  }

  /**
   * A literal pattern matches its name (or any name when it is "*"), a prefixed one the names
   * that start with it.
   */
  private static boolean matches(ResourcePattern pattern, ResourcePattern resource) {
    if (!pattern.resourceType().equals(resource.resourceType())) {
      return false;
    }
    // E.g. prefixed orders- matches orders-eu; literal * matches any name, literal orders only
    // orders.
    if (pattern.patternType() == PatternType.PREFIXED) {
      return resource.name().startsWith(pattern.name());
    }
    return pattern.name().equals("*") || pattern.name().equals(resource.name());
  }
}
