/*
 * Covers the storage behind the v2 RBAC API. Writes add or delete single bindings or delete by id.
 * Reads query exact scopes with optional filters, page through them with a Cursor, or fetch one
 * binding by id. Deleted bindings stay as rows: the unpaged query can show them with showDeleted,
 * while lookups by id and paged reads give only live ones. maxRoleBindingLastChangeId gives the
 * newest change id, the kind of value a Cursor's lastSequenceId bounds.
 */
package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The role-binding storage that the v2 RBAC API reads and writes. Writes take the calling
 * principal and a reason (JSON) that is stored with the rows they change.
 */
public interface V2CloudRbacStorageService {

  /**
   * Adds a binding of the role on the resource pattern, or on the whole scope when it is null,
   * and returns it (the existing one if it is already there).
   */
  CloudRoleBinding addRoleBindingForResourcePattern(KafkaPrincipal callingPrincipal,
                                                    KafkaPrincipal principal, String role,
                                                    Scope scope, ResourcePattern resourcePattern,
                                                    String reason);

  /**
   * Deletes a binding of the role on the resource pattern, or on the whole scope when it is null.
   */
  Optional<CloudRoleBinding> removeRoleBindingForResourcePattern(KafkaPrincipal callingPrincipal,
                                                                 KafkaPrincipal principal,
                                                                 String role, Scope scope,
                                                                 ResourcePattern resourcePattern,
                                                                 String reason);

  /**
   * Deletes the live bindings with these ids and returns them.
   */
  Collection<CloudRoleBinding> deleteRoleBindingsByIds(KafkaPrincipal callingPrincipal,
                                                       Collection<String> ids, String reason);

  /**
   * The bindings in exactly these scopes, narrowed by the arguments that are not null: live ones,
   * or deleted ones when showDeleted.
   */
  List<CloudRoleBinding> rbacCloudRoleBindings(KafkaPrincipal principal, Set<String> roles,
                                               ResourcePattern resourcePattern,
                                               Set<Scope> scopes, boolean showDeleted);

  /**
   * One page of the live bindings that rbacCloudRoleBindings would give, from the cursor on.
   */
  List<CloudRoleBinding> rbacCloudRoleBindingsPaginated(KafkaPrincipal principal,
                                                        Set<String> roles,
                                                        ResourcePattern resourcePattern,
                                                        Set<Scope> scopes, Cursor cursor);

  /**
   * The newest change id of any binding, -1 when there is none.
   */
  long maxRoleBindingLastChangeId();

  /**
   * The live binding with this id.
   */
  Optional<CloudRoleBinding> rbacCloudRoleBinding(String roleBindingId);

  /**
   * Counts the bindings of the organization; countOrgEnvCloudRoleBindings is the variant that
   * leaves out those within a cloud cluster.
   */
  int countOrganizationCloudRoleBindings(String orgId);

  /**
   * Counts the live bindings of the organization that are not within a cloud cluster.
   */
  int countOrgEnvCloudRoleBindings(String orgId);

  /**
   * The narrowest count: bindings under one organization, environment and cloud cluster, the three
   * path levels CloudScope defines.
   */
  int countOrgEnvCloudClusterCloudRoleBindings(String orgId, String envId, String cloudClusterId);
}
