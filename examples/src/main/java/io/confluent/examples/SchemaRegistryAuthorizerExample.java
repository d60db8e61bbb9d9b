/*
 * Makes each request pass Jetty's Basic authentication, then the Jersey filter, and only then
 * reach the registry endpoints. The filter derives an operation and a subject from the path and
 * asks the authorizer. main parses the arguments into both the Jetty user store and the
 * authorizer's grant map, so a user's login and its permissions come from the same argument. The
 * authorizer is configured with the registry config and store before the server starts, and is
 * shut down only after the server stops.
 */
package io.confluent.examples;

import static io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation.GLOBAL_READ;
import static io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation.SCHEMA_READ;
import static io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation.SUBJECT_READ;
import static io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation.SUBJECT_WRITE;

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaString;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.security.authorizer.AbstractSchemaRegistryAuthorizer;
import io.confluent.kafka.schemaregistry.security.authorizer.AuthorizeRequest;
import io.confluent.kafka.schemaregistry.security.authorizer.AuthorizerException;
import io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation;
import io.confluent.kafka.schemaregistry.storage.InMemorySchemaRegistry;
import io.confluent.rest.RestConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Plays a schema registry host for the authorizer base: Jetty with Jersey over an in-memory
 * registry, users by HTTP Basic, and a request filter that asks an allow-list authorizer about
 * every call. Arguments: one "user:password=prefix,prefix" per user; a user may use the subjects
 * starting with one of its prefixes, and the prefix "*" grants every subject and the global
 * operations. The listener is the system property "listeners" (default http://127.0.0.1:8081).
 */
public class SchemaRegistryAuthorizerExample {

  /** Allows a user the subjects starting with one of its prefixes; "*" allows everything. */
  static class AllowListAuthorizer extends AbstractSchemaRegistryAuthorizer {
    /**
     * Maps a user name to its subject prefixes; main fills it before the server starts, and it is
     * only read afterwards.
     */
    final Map<String, List<String>> grants = new HashMap<>();

    @Override
    public boolean authorizeGlobalOperation(String user, SchemaRegistryResourceOperation operation,
        AuthorizeRequest authorizeRequest) {
      // Global operations need the "*" grant; an unknown user gets an empty list and is refused.
      return grants.getOrDefault(user, List.of()).contains("*");
    }

    @Override
    public boolean authorizeSubjectOperation(String user, String subject,
        SchemaRegistryResourceOperation operation, AuthorizeRequest authorizeRequest) {
      // For example, the prefix "orders" allows the subject "orders-value" but not "payments".
      return grants.getOrDefault(user, List.of()).stream()
          .anyMatch(prefix -> prefix.equals("*") || subject.startsWith(prefix));
    }
  }

  /** Maps each call to its operation and subject, and refuses it unless the authorizer allows. */
  static class AuthorizationFilter implements ContainerRequestFilter {
    private final AbstractSchemaRegistryAuthorizer authorizer;
    /**
     * Injected by Jersey for each request and passed on in the authorize request.
     */
    @Context
    private HttpServletRequest httpServletRequest;

    AuthorizationFilter(AbstractSchemaRegistryAuthorizer authorizer) {
      this.authorizer = authorizer;
    }

    @Override
    public void filter(ContainerRequestContext request) throws IOException {
      // The path is relative to the application root, so it has no leading slash.
      String path = request.getUriInfo().getPath();
      // Examples: GET schemas/ids/1 is SCHEMA_READ, GET config is GLOBAL_READ, GET
      // subjects/s/versions is SUBJECT_READ, and a POST to that path is SUBJECT_WRITE.
      SchemaRegistryResourceOperation operation = path.startsWith("schemas/") ? SCHEMA_READ
          : path.equals("config") ? GLOBAL_READ
          : request.getMethod().equals("GET") ? SUBJECT_READ : SUBJECT_WRITE;
      // The subject comes only from the path parameter, so it is null for the schema and config
      // paths; the principal is set because Jetty authenticated the caller before the servlet ran.
      AuthorizeRequest authorizeRequest = new AuthorizeRequest(
          request.getSecurityContext().getUserPrincipal(),
          request.getUriInfo().getPathParameters().getFirst("subject"),
          operation, request, httpServletRequest);
      try {
        if (!authorizer.authorize(authorizeRequest)) {
          // Aborting answers 403 with a JSON message naming the operation, and the resource method
          // never runs.
          request.abortWith(Response.status(Response.Status.FORBIDDEN)
              .entity(Map.of("message", "User is denied operation " + operation))
              .type(MediaType.APPLICATION_JSON).build());
        }
      } catch (AuthorizerException e) {
        // filter may only throw IOException, so authorizer failures are wrapped in one.
        throw new IOException(e);
      }
    }
  }

  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  public static class Api {
    private final InMemorySchemaRegistry registry;
    private final SchemaRegistryConfig config;

    Api(InMemorySchemaRegistry registry, SchemaRegistryConfig config) {
      this.registry = registry;
      this.config = config;
    }

    @GET
    @Path("schemas/ids/{id: \\d+}")
    public SchemaString schema(@PathParam("id") int id, @QueryParam("subject") String subject) {
      SchemaString schema = registry.get(id, subject);
      if (schema == null) {
        throw new NotFoundException();
      }
      return schema;
    }

    @GET
    @Path("schemas/types")
    public List<String> types() {
      return List.of("AVRO", "JSON", "PROTOBUF");
    }

    @GET
    @Path("subjects/{subject}/versions")
    public List<Integer> versions(@PathParam("subject") String subject) {
      List<Integer> versions = new ArrayList<>();
      // The registry matches by prefix, so the subject "a" would also yield the versions of "ab";
      // only exact matches are kept.
      registry.getVersionsWithSubjectPrefix(subject, false, false).forEachRemaining(schema -> {
        if (schema.getSubject().equals(subject)) {
          versions.add(schema.getVersion());
        }
      });
      // A subject with no versions answers 404.
      if (versions.isEmpty()) {
        throw new NotFoundException();
      }
      return versions;
    }

    @POST
    @Path("subjects/{subject}/versions")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, Integer> register(@PathParam("subject") String subject,
        Map<String, String> body) {
      // The schema text comes from the body's "schema" field, and the response holds the id the
      // registry assigns.
      return Map.of("id", registry.register(subject, body.get("schema")));
    }

    @GET
    @Path("config")
    public Map<String, String> config() {
      return Map.of("compatibilityLevel",
          config.getString(SchemaRegistryConfig.SCHEMA_COMPATIBILITY_CONFIG));
    }
  }

  public static void main(String[] args) throws Exception {
    // Only the listener is set; every other registry setting keeps its default.
    SchemaRegistryConfig config = new SchemaRegistryConfig(Map.of(RestConfig.LISTENERS_CONFIG,
        System.getProperty("listeners", "http://127.0.0.1:8081")));
    InMemorySchemaRegistry registry = new InMemorySchemaRegistry();
    AllowListAuthorizer authorizer = new AllowListAuthorizer();
    authorizer.configure(config, registry);

    UserStore users = new UserStore();
    for (String arg : args) {
      // The split limits keep later separators: "u:p:q=a,b" gives the user u, the password "p:q"
      // and the prefixes a and b.
      String[] userAndPrefixes = arg.split("=", 2);
      String[] nameAndPassword = userAndPrefixes[0].split(":", 2);
      // Every user gets the single role "user", which the Basic constraint below requires.
      users.addUser(nameAndPassword[0], Credential.getCredential(nameAndPassword[1]),
          new String[] {"user"});
      authorizer.grants.put(nameAndPassword[0], List.of(userAndPrefixes[1].split(",")));
    }
    HashLoginService loginService = new HashLoginService("schema-registry");
    loginService.setUserStore(users);
    // Authentication is required on every path, for the one role that all users have.
    Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
    constraint.setAuthenticate(true);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setPathSpec("/*");
    mapping.setConstraint(constraint);
    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    security.addConstraintMapping(mapping);
    security.setAuthenticator(new BasicAuthenticator());
    security.setLoginService(loginService);

    ResourceConfig app = new ResourceConfig().register(JacksonFeature.class)
        .register(new AuthorizationFilter(authorizer)).register(new Api(registry, config));
    // The SECURITY option lets the context take the security handler set on the next line.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
    context.setSecurityHandler(security);
    context.addServlet(new ServletHolder(new ServletContainer(app)), "/*");
    // Only the first configured listener is bound.
    URI listener = URI.create(config.getList(RestConfig.LISTENERS_CONFIG).get(0));
    Server server = new Server(new InetSocketAddress(listener.getHost(), listener.getPort()));
    server.setHandler(context);
    server.setStopAtShutdown(true);
    server.start();
    // join blocks until the server stops, and only then is the authorizer shut down.
    server.join();
    authorizer.shutdown();
  }
}
