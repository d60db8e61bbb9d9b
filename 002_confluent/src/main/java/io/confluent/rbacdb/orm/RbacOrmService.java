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
 * Storage contract for role bindings. Each mutating call has a tenant-aware form, and a default
 * form that passes a null tenantId.
 */
public interface RbacOrmService extends AutoCloseable, CloudLifecycleService,
    V2CloudRbacStorageService {

  /**
   * Add role binding.
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param tenantId tenantId
   * @return The created role binding
   */
  CloudRoleBinding addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal,
                                  String role, Scope scope, String tenantId);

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
    // Delegates with tenantId null; implementations must accept a null tenant.
    return addRoleBinding(callingPrincipal, principal, role, scope, null);
  }

  /**
   * Delete role binding.
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param tenantId tenantId
   * @return The deleted role binding, if any
   */
  Optional<CloudRoleBinding> removeRoleBinding(KafkaPrincipal callingPrincipal,
                                               KafkaPrincipal principal, String role,
                                               Scope scope, String tenantId);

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
    // Delegates with tenantId null, as the add form does.
    return removeRoleBinding(callingPrincipal, principal, role, scope, null);
  }

  /**
   * Add resource role binding .
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param newResources Resources to be added.
   * @param tenantId tenantId
   * @return Updated role bindings
   */
  Collection<CloudRoleBinding> addResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                       KafkaPrincipal principal, String role,
                                                       Scope scope,
                                                       Collection<ResourcePattern> newResources, String tenantId);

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
    // Delegates with tenantId null.
    return addResourceRoleBindings(callingPrincipal, principal, role, scope, newResources, null);
  }

  /**
   * Remove resource role binding .
   * @param callingPrincipal principal that called this method
   * @param principal The role binding principal
   * @param role The role
   * @param scope The role binding scope
   * @param deleteResources Resources to be deleted.
   * @param tenantId tenantId
   * @return Updated role bindings
   */
  Collection<CloudRoleBinding> removeResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                          KafkaPrincipal principal, String role,
                                                          Scope scope,
                                                          Collection<ResourcePatternFilter> deleteResources, String tenantId);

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
    // Delegates with tenantId null.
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
   * @param tenantId tenantId
   * @return Updated role bindings
   */
  Collection<CloudRoleBinding> replaceResourceRoleBindings(KafkaPrincipal callingPrincipal,
                                                           KafkaPrincipal principal, String role,
                                                           Scope scope,
                                                           Collection<ResourcePattern> resources, String tenantId);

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
    // Delegates with tenantId null.
    return replaceResourceRoleBindings(callingPrincipal, principal, role, scope, resources, null);
  }

  @Override
  void removeAllRoleBindingsForPrincipal(KafkaPrincipal callingPrincipal,
                                         KafkaPrincipal principal, String tenantId);

  @Override
  void removeAllRoleBindingsForScope(KafkaPrincipal callingPrincipal, Scope scope, String tenantId);

  @Override
  void duplicateRoleBindingsForOrganization(KafkaPrincipal callingPrincipal,
                                            String fromOrganizationId,
                                            String toOrganizationId,
                                            String tenantId);

  @Override
  List<CloudRoleBinding> undeleteRoleBindingsForUser(KafkaPrincipal callingPrincipal,
                                                     String userId,
                                                     String organizationId,
                                                     String environmentId, String tenantId);

  @Override
  List<CloudRoleBinding> undeleteRoleBindingsForScope(KafkaPrincipal callingPrincipal,
                                                      Scope scope,
                                                      String organizationId,
                                                      String environmentId);


  /**
   * Deletes the role bindings named in deleteIds and restores those named in undeleteIds for one
   * tenant, and returns the role bindings it affected. Note that callingPrincipal comes last here,
   * unlike the other methods.
   */
  Collection<CloudRoleBinding> deleteUndeleteRoleBindingsByIds(List<String> deleteIds,
                                                               List<String> undeleteIds, String tenantId,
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
   * deleted, for a single id.
   */
  @VisibleForTesting
  List<RoleBindingRecord> rbacRoleBindingRecordsIncludingDeleted(String roleBindingId);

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
                                                     ResourcePattern resourcePattern, String tenantId);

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
   * With includeDeleted false this should match the single-argument lookup; with true it can also
   * return a deleted binding.
   */
  Optional<CloudRoleBinding> rbacCloudRoleBinding(final String roleBindingId,
                                                  boolean includeDeleted);

  /**
   * The three count methods return int, so implementations have to keep counts within int range.
   */
  @Override
  public int countOrganizationCloudRoleBindings(final String organizationId);

  @Override
  public int countOrgEnvCloudRoleBindings(final String environmentId);

  @Override
  public int countOrgEnvCloudClusterCloudRoleBindings(final String environmentId,
                                                      final String clusterId,
                                                      final String clusterType);
  /**
   * Health check.
   */
  void healthcheck();
}
