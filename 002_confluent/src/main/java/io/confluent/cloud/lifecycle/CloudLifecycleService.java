/*
 * Covers bulk role-binding changes driven by lifecycle events: removal per principal or per scope,
 * copying one organization's bindings to another, and restoring deleted rows. Every method takes
 * the calling principal, and the undeletes return the rows they restored.
 */
package io.confluent.cloud.lifecycle;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * What the lifecycle of users, organizations and scopes asks of the role-binding store. The
 * reason (JSON) is stored with the rows a call changes; an undelete restores the deleted rows that
 * carry the given reason and gives them newReason.
 */
public interface CloudLifecycleService {

  /**
   * callingPrincipal is the one acting; principal is the one whose bindings are removed.
   */
  void removeAllRoleBindingsForPrincipal(KafkaPrincipal callingPrincipal,
                                         KafkaPrincipal principal, String reason);

  /**
   * Deletes the live bindings of the scope and of the scopes within it.
   */
  void removeAllRoleBindingsForScope(KafkaPrincipal callingPrincipal, Scope scope, String reason);

  /**
   * Copies the live bindings of one organization into another.
   */
  void duplicateRoleBindingsForOrganization(KafkaPrincipal callingPrincipal,
                                            String sourceOrgId, String destinationOrgId,
                                            String reason);

  /**
   * Restores the user's bindings in the organization that were deleted with exactly this reason
   * and returns them.
   */
  List<CloudRoleBinding> undeleteRoleBindingsForUser(KafkaPrincipal callingPrincipal,
                                                     String orgId, String userId,
                                                     String reason, String newReason);

  /**
   * Scope counterpart of the user undelete; it returns the restored rows.
   */
  List<CloudRoleBinding> undeleteRoleBindingsForScope(KafkaPrincipal callingPrincipal,
                                                      Scope scope, String reason,
                                                      String newReason);

  /**
   * Every scope of a binding, deleted ones included.
   */
  Set<Scope> allKnownScopes();
}
