package io.confluent.rbacdb.orm;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.cloud.lifecycle.CloudLifecycleService;
import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.Cursor;
import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Storage contract for role bindings. Each mutating call has a form that takes the reason (JSON)
 * stored with the change, and a default form that passes a null reason.
 */
public interface RbacOrmService extends AutoCloseable, CloudLifecycleService,
    V2CloudRbacStorageService {

  /**
   * Add role binding.
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param reason reason
   * @return The created role binding
   */
  CloudRoleBinding addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal,
                                  String role, Scope scope, String reason);

  /**
   * Add role binding.
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @return The created role binding
   */
  default CloudRoleBinding addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal,
      String role,
      Scope scope) {
    // Delegates with reason null; implementations must accept a null reason.
    return addRoleBinding(callingPrincipal, principal, role, scope, null);
  }

  /**
   * Delete role binding.
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param reason reason
   * @return The deleted role binding, if any
   */
  Optional<CloudRoleBinding> removeRoleBinding(KafkaPrincipal callingPrincipal,
                                               KafkaPrincipal principal, String role,
                                               Scope scope, String reason);

  /**
   * Delete role binding.
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @return The deleted role binding, if any
   */
  default Optional<CloudRoleBinding> removeRoleBinding(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role, Scope scope) {
    // Delegates with reason null, as the add form does.
    return removeRoleBinding(callingPrincipal, principal, role, scope, null);
  }

  /**
   * Add resource role binding .
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param newResources Resources to be added.
   * @param reason reason
   * @return Updated role bindings
   */
  Collection<CloudRoleBinding> addResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                       KafkaPrincipal principal, String role,
                                                       Scope scope,
                                                       Collection<ResourcePattern> newResources, String reason);

  /**
   * Add resource role binding .
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param newResources Resources to be added.
   * @return Updated role bindings
   */
  default Collection<CloudRoleBinding> addResourceRoleBindings(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePattern> newResources) {
    // Delegates with reason null.
    return addResourceRoleBindings(callingPrincipal, principal, role, scope, newResources, null);
  }

  /**
   * Remove resource role binding .
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param deleteResources Resources to be deleted.
   * @param reason reason
   * @return Updated role bindings
   */
  Collection<CloudRoleBinding> removeResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                          KafkaPrincipal principal, String role,
                                                          Scope scope,
                                                          Collection<ResourcePatternFilter> deleteResources, String reason);

  /**
   * Remove resource role binding .
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param deleteResources Resources to be deleted.
   * @return Updated role bindings
   */
  default Collection<CloudRoleBinding> removeResourceRoleBindings(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePatternFilter> deleteResources) {
    // Delegates with reason null.
    return removeResourceRoleBindings(callingPrincipal, principal, role, scope, deleteResources,
                                      null);
  }

  /**
   * Replace resource role binding .
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param resources Resources to be replaced.
   * @param reason reason
   * @return Updated role bindings
   */
  Collection<CloudRoleBinding> replaceResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                           KafkaPrincipal principal, String role,
                                                           Scope scope,
                                                           Collection<ResourcePattern> resources, String reason);

  /**
   * Replace resource role binding .
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param resources Resources to be replaced.
   * @return Updated role bindings
   */
  default Collection<CloudRoleBinding> replaceResourceRoleBindings(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal, String role,
      Scope scope,
      Collection<ResourcePattern> resources) {
    // Delegates with reason null.
    return replaceResourceRoleBindings(callingPrincipal, principal, role, scope, resources, null);
  }

  @Override
  void removeAllRoleBindingsForPrincipal(KafkaPrincipal callingPrincipal,
                                         KafkaPrincipal principal, String reason);

  @Override
  void removeAllRoleBindingsForScope(KafkaPrincipal callingPrincipal, Scope scope, String reason);

  @Override
  void duplicateRoleBindingsForOrganization(KafkaPrincipal callingPrincipal,
                                            String fromOrganizationId,
                                            String toOrganizationId,
                                            String reason);

  @Override
  List<CloudRoleBinding> undeleteRoleBindingsForUser(KafkaPrincipal callingPrincipal,
                                                     String orgId,
                                                     String userId,
                                                     String reason, String newReason);

  @Override
  List<CloudRoleBinding> undeleteRoleBindingsForScope(KafkaPrincipal callingPrincipal,
                                                      Scope scope,
                                                      String reason,
                                                      String newReason);


  /**
   * Deletes the role bindings named in deleteIds and restores those named in undeleteIds, stores
   * the reason with them, and returns the role bindings it affected. Note that callingPrincipal
   * comes last here, unlike the other methods.
   */
  Collection<CloudRoleBinding> deleteUndeleteRoleBindingsByIds(List<String> deleteIds,
                                                               List<String> undeleteIds, String reason,
                                                               KafkaPrincipal callingPrincipal);


  /**
   * Get role bindings for one ore more principals, role, and scope.
   * @param filter role binding filter
   * @return Role bindings
   */
  Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter);

  /**
   * Get all role bindings for one ore more scope.
   * @param scopes scope list
   * @return Role bindings
   */
  Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes);

  /**
   * Get all role bindings for a principal.
   * @param principal KafkaPrincipal
   * @return Role bindings
   */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal);

  /**
   * Get all role bindings for a principal and given scopes.
   * @param principal KafkaPrincipal
   * @param scopes scope list
   * @return Role bindings
   */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  /**
   * Unlike the rbacRoleBindings lookups, this returns raw records, including records marked
   * deleted, that carry this reason.
   */
  @VisibleForTesting
  List<RoleBindingRecord> rbacRoleBindingRecordsIncludingDeleted(String reason);

  /**
   * Get all resources for a role given a principal and scope.
   * @param principal KafkaPrincipal
   * @param role String
   * @param scope Scope
   * @return Set of ResourcePattern
   */
  Collection<ResourcePattern> rbacResources(KafkaPrincipal principal,
                                                   String role,
                                                   Scope scope);

  /**
   * Get all known scopes.
   * @return known scopes
   */
  Set<Scope> knownScopes();

  /**
   * Get all known scopes, including ones associated with deleted role bindings.
   */
  @Override
  Set<Scope> allKnownScopes();

  /**
   * Get number of active connections.
   * @return int
   */
  int getActiveConnections();

  /**
   * Get number of total connections
   * @return int
   */
  int getTotalConnections();

  /**
   * Get number of threads waiting for connections
   * @return int
   */
  int getThreadsAwaitingConnection();


  /**
   * Add a role binding for a single resource pattern.
   */
  @Override
  CloudRoleBinding addRoleBindingForResourcePattern(KafkaPrincipal callingPrincipal,
                                                     KafkaPrincipal principal, String role, Scope scope,
                                                     ResourcePattern resourcePattern, String reason);

  @Override
  List<CloudRoleBinding> rbacCloudRoleBindings(final KafkaPrincipal principal,
                                               final Set<String> roles,
                                               final ResourcePattern resourcePattern,
                                               final Set<Scope> scopes, boolean showDeleted);

  /**
   * Returns one page starting at the cursor; paging failures are meant to be reported as
   * PaginationException with a client error status.
   */
  @Override
  List<CloudRoleBinding> rbacCloudRoleBindingsPaginated(final KafkaPrincipal principal,
                                                        final Set<String> roles,
                                                        final ResourcePattern resourcePattern,
                                                        final Set<Scope> scopes,
                                                        final Cursor cursor);

  @Override
  long maxRoleBindingLastChangeId();

  @Override
  Optional<CloudRoleBinding> rbacCloudRoleBinding(final String roleBindingId);

  /**
   * With showDeleted false this should match the single-argument lookup; with true it finds the
   * binding only if it is deleted.
   */
  Optional<CloudRoleBinding> rbacCloudRoleBinding(final String roleBindingId,
                                                  boolean showDeleted);

  /**
   * The three count methods return int, so implementations have to keep counts within int range.
   */
  @Override
  public int countOrganizationCloudRoleBindings(final String organizationId);

  @Override
  public int countOrgEnvCloudRoleBindings(final String orgId);

  @Override
  public int countOrgEnvCloudClusterCloudRoleBindings(final String orgId,
                                                      final String envId,
                                                      final String cloudClusterId);
  /**
   * Health check.
   */
  void healthcheck();
}
