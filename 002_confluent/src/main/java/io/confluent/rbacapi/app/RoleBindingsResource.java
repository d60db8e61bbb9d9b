/*
 * Serves list, get, create and delete of cloud role bindings as JSON, backed by the auth store's
 * v2 cloud RBAC storage. Each handler takes the scope from the request or from the stored binding
 * and calls authorize with the caller's name before touching data. Bindings are rendered through
 * toJson. Create and delete also send an audit event with the caller and the binding. List pages
 * through the storage with a cursor rebuilt from the page token.
 */
package io.confluent.rbacapi.app;

import io.confluent.auditlog.emitter.auditlogger.AuditLogger;
import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.cloud.rbac.Cursor;
import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.rbacdb.exception.PaginationException;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * The v2 role-binding API. Reading a scope's bindings needs DescribeAccess on the scope, changing
 * them AlterAccess. Pages of a list are cut from the snapshot the first page fixed; a page token
 * holds that snapshot, where the next page starts and when the token was made.
 */
@Path("/rbac/v2/role-bindings")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RoleBindingsResource {
  /**
   * Every permission check targets this one literal cluster resource within the scope being read
   * or changed.
   */
  static final ResourcePattern SCOPE_RESOURCE =
      new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL);
  static final Operation DESCRIBE_ACCESS = new Operation("DescribeAccess");
  static final Operation ALTER_ACCESS = new Operation("AlterAccess");

  private final Authorizer authorizer;
  private final AuthStore authStore;
  private final V2CloudRbacStorageService storage;
  private final AuditLogger auditLogger;
  private final int defaultPageSize;
  private final int maxPageSize;
  private final int pageTokenTtlSecs;

  public RoleBindingsResource(Authorizer authorizer, AuthStore authStore, AuditLogger auditLogger,
      int defaultPageSize, int maxPageSize, int pageTokenTtlSecs) {
    this.authorizer = authorizer;
    this.authStore = authStore;
    this.storage = authStore.v2CloudRbacStorageService();
    this.auditLogger = auditLogger;
    this.defaultPageSize = defaultPageSize;
    this.maxPageSize = maxPageSize;
    this.pageTokenTtlSecs = pageTokenTtlSecs;
  }

  @GET
  public Map<String, Object> list(@QueryParam("organization") String organization,
      @QueryParam("environment") String environment,
      @QueryParam("cloud_cluster") String cloudCluster,
      @QueryParam("principal") String principal,
      @QueryParam("role_name") String roleName,
      @QueryParam("page_size") Integer pageSize,
      @QueryParam("page_token") String pageToken,
      @Context SecurityContext context) {
    // The last two scope parts are always null here, so a scope holds at most an organization, an
    // environment and a cloud cluster.
    Scope scope = CloudScope.getScope(organization, environment, cloudCluster, null, null);
    // Authorization runs before the page parameters are checked, so a caller without access gets
    // 403 even when page_size is bad.
    authorize(context, scope, DESCRIBE_ACCESS);
    // With a default of 20 and a maximum of 100, a missing page_size gives 20, while 0 or 101 is
    // refused.
    int size = pageSize == null ? defaultPageSize : pageSize;
    if (size < 1 || size > maxPageSize) {
      throw new PaginationException("page_size must be from 1 to " + maxPageSize, 400);
    }
    long snapshot;
    String from = null;
    if (pageToken == null) {
      // A first page fixes the snapshot as the highest role-binding change id stored right now;
      // later pages reuse it from the token.
      snapshot = storage.maxRoleBindingLastChangeId();
    } else {
      String[] parts;
      try {
        // The limit of 3 keeps any colons in the binding id inside the third part.
        parts = new String(Base64.getUrlDecoder().decode(pageToken), StandardCharsets.UTF_8)
            .split(":", 3);
        snapshot = Long.parseLong(parts[0]);
        from = parts[2];
        // The second part of the token is its creation time in milliseconds; with a TTL of 300
        // seconds, a token older than 300000 ms is refused.
        if (System.currentTimeMillis() - Long.parseLong(parts[1]) > pageTokenTtlSecs * 1000L) {
          throw new PaginationException("page_token has expired", 400);
        }
      } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
        // Bad Base64 and non-numeric parts raise IllegalArgumentException, of which
        // NumberFormatException is one; a token with fewer than three parts raises the index
        // error. Both become an invalid-token error.
        throw new PaginationException("page_token is invalid", 400);
      }
    }
    // One row more than the page size is requested, so the extra row shows whether a next page
    // exists without counting.
    List<CloudRoleBinding> page = storage.rbacCloudRoleBindingsPaginated(
        principal == null ? null : SecurityUtils.parseKafkaPrincipal(principal),
        roleName == null ? null : Set.of(roleName), null, Set.of(scope),
        new Cursor(snapshot, from, size + 1));
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("data", page.stream().limit(size).map(RoleBindingsResource::toJson).toList());
    // Example: with size 10 and 11 rows back, the response holds ten rows and a token encoding
    // "42:<now>:<id of row 11>" in URL-safe Base64. The next request then starts from row 11 under
    // the same snapshot 42.
    result.put("next_page_token", page.size() <= size ? null
        : Base64.getUrlEncoder().encodeToString((snapshot + ":" + System.currentTimeMillis() + ":"
            + page.get(size).id()).getBytes(StandardCharsets.UTF_8)));
    return result;
  }

  @GET
  @Path("{id}")
  public Map<String, Object> get(@PathParam("id") String id, @Context SecurityContext context) {
    // The binding is loaded before authorization because the caller must be allowed to describe
    // its stored scope.
    CloudRoleBinding binding = storage.rbacCloudRoleBinding(id)
        .orElseThrow(NotFoundException::new);
    authorize(context, binding.scope(), DESCRIBE_ACCESS);
    return toJson(binding);
  }

  @POST
  @SuppressWarnings("unchecked")
  public Response create(Map<String, Object> body, @Context SecurityContext context) {
    String role = (String) body.get("role_name");
    // The role must exist in the auth cache's role definitions; a missing principal, a missing
    // role_name or an unknown role is a 400.
    if (body.get("principal") == null || role == null
        || authStore.authCache().rbacRoles().role(role) == null) {
      throw new BadRequestException("principal and a known role_name are required");
    }
    Scope scope = CloudScope.getScope((String) body.get("organization"),
        (String) body.get("environment"), (String) body.get("cloud_cluster"), null, null);
    // The caller returned here is recorded as the creator and named in the audit event.
    KafkaPrincipal caller = authorize(context, scope, ALTER_ACCESS);
    Map<String, String> resource = (Map<String, String>) body.get("resource");
    // Without a resource object the binding covers the whole scope; when one is given,
    // pattern_type defaults to LITERAL.
    CloudRoleBinding binding = storage.addRoleBindingForResourcePattern(caller,
        SecurityUtils.parseKafkaPrincipal((String) body.get("principal")), role, scope,
        resource == null ? null : new ResourcePattern(resource.get("resource_type"),
            resource.get("name"),
            PatternType.fromString(resource.getOrDefault("pattern_type", "LITERAL"))),
        null);
    Map<String, Object> json = toJson(binding);
    auditLogger.log("role_binding.create", caller.toString(), json);
    return Response.status(Response.Status.CREATED).entity(json).build();
  }

  @DELETE
  @Path("{id}")
  public Map<String, Object> delete(@PathParam("id") String id, @Context SecurityContext context) {
    // Looking the binding up first supplies the scope for authorization and a 404 for unknown ids.
    CloudRoleBinding binding = storage.rbacCloudRoleBinding(id)
        .orElseThrow(NotFoundException::new);
    KafkaPrincipal caller = authorize(context, binding.scope(), ALTER_ACCESS);
    // If nothing was deleted, for instance because the binding vanished after the lookup, the
    // handler answers 404 and logs no event.
    Map<String, Object> json = storage.deleteRoleBindingsByIds(caller, List.of(id), null).stream()
        .findFirst().map(RoleBindingsResource::toJson).orElseThrow(NotFoundException::new);
    auditLogger.log("role_binding.delete", caller.toString(), json);
    return json;
  }

  private KafkaPrincipal authorize(SecurityContext context, Scope scope, Operation operation) {
    // The caller is always treated as a User principal named after the authenticated principal,
    // whether that name came from a JWT subject or a Basic user name.
    KafkaPrincipal caller =
        new KafkaPrincipal(KafkaPrincipal.USER_TYPE, context.getUserPrincipal().getName());
    if (!authorizer.authorize(caller, new Action(scope, SCOPE_RESOURCE, operation))) {
      throw new ForbiddenException();
    }
    return caller;
  }

  private static Map<String, Object> toJson(CloudRoleBinding binding) {
    // CloudScope splits the stored scope: orgId becomes organization, accountId becomes
    // environment and cloudClusterId becomes cloud_cluster.
    CloudScope scope = new CloudScope(binding.scope());
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("id", binding.id());
    json.put("principal", binding.principal().toString());
    json.put("role_name", binding.role());
    json.put("organization", scope.orgId);
    json.put("environment", scope.accountId);
    json.put("cloud_cluster", scope.cloudClusterId);
    if (binding.resourcePattern() != null) {
      json.put("resource", Map.of("resource_type", binding.resourcePattern().resourceType().name(),
          "name", binding.resourcePattern().name(),
          "pattern_type", binding.resourcePattern().patternType().name()));
    }
    // Timestamps are written as strings through String.valueOf.
    json.put("created_at", String.valueOf(binding.created()));
    json.put("modified_at", String.valueOf(binding.modified()));
    return json;
  }
}
