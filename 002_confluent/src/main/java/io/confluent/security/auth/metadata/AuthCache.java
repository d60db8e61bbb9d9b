/*
 * Declares the read side of authorization: lookups of roles, of role bindings by scope, principal
 * or filter, of users and groups, and of ACLs, plus the decision for one action. It has only
 * queries, so whatever fills the data lives in the implementations.
 */
package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.AccessRule;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AuthorizeRule;
import io.confluent.security.authorizer.provider.ResourceAuthorizeRules;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;
import io.confluent.security.rbac.UserMetadata;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The authorization metadata that authorizers read: roles, role bindings, users and ACLs, and the
 * rule that decides an action.
 */
public interface AuthCache {

  RbacRoles rbacRoles();

  /**
   * The overloads narrow the bindings by one scope, several scopes, a principal, a principal
   * within scopes, or a filter.
   */
  Set<RoleBinding> rbacRoleBindings(Scope scope);

  Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes);

  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal);

  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter);

  Set<Scope> knownScopes();

  Scope rootScope();

  Set<KafkaPrincipal> groups(KafkaPrincipal userPrincipal);

  UserMetadata userMetadata(KafkaPrincipal userPrincipal);

  Map<KafkaPrincipal, UserMetadata> users();

  /**
   * The rule that decides the action for the user and its groups, coming from host.
   */
  AuthorizeRule findRule(KafkaPrincipal userPrincipal, Set<KafkaPrincipal> groupPrincipals,
                         String host, Action action);

  /**
   * Returns nothing; its results go into the resourceAuthorizeRules passed in.
   */
  void addMatchingRules(ResourceAuthorizeRules resourceAuthorizeRules,
                        KafkaPrincipal kafkaPrincipal, Set<KafkaPrincipal> groupPrincipals,
                        String host, Operation operation, Scope scope, ResourceType resourceType);

  Result healthcheck();

  Collection<AclBinding> aclBindings(Scope scope, AclBindingFilter aclBindingFilter,
                                     Predicate<ResourcePattern> resourceAccess);

  /**
   * ACL rules of the scope, grouped by resource pattern.
   */
  Map<ResourcePattern, Set<AccessRule>> aclRules(Scope scope);

  /**
   * The outcome of a health check, with the reason when unhealthy.
   */
  record Result(boolean isHealthy, String message) {

    /**
     * Healthy results carry a null message; only unhealthy ones have a reason.
     */
    public static Result healthy() {
      return new Result(true, null);
    }

    public static Result unhealthy(String message) {
      return new Result(false, message);
    }
  }
}
