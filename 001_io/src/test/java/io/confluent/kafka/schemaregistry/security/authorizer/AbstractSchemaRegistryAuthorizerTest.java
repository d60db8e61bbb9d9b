/*
 * Checks how the authorizer base class routes each request. Subject and global operations go
 * straight to the subclass hooks. A read of a schema by id is answered by asking SUBJECT_READ on
 * the subjects that hold that schema. A recording subclass grants fixed subjects per user and logs
 * every hook call, so tests can assert both the decision and exactly which checks ran. Requests
 * are built from dynamic proxies of the JAX-RS types that answer only path, path parameters and
 * query parameters.
 */
package io.confluent.kafka.schemaregistry.security.authorizer;

import static io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation.*;
import static org.junit.jupiter.api.Assertions.*;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.storage.InMemorySchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.UriInfo;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbstractSchemaRegistryAuthorizerTest {

  /** Grants each user exactly the subjects listed; global operations to "admin" only. */
  static class Grants extends AbstractSchemaRegistryAuthorizer {
    /**
     * Only exact names match; the third user's single grant is the context name ":.eu:" itself,
     * not a subject inside it.
     */
    final Map<String, Set<String>> grants = Map.of(
        "alice", Set.of("payments"), "bob", Set.of("other"), "carol", Set.of(":.eu:"));
    /**
     * Every hook call in call order, as "global OP user" or "OP subject"; several tests compare it
     * exactly.
     */
    final List<String> asked = new ArrayList<>();

    @Override
    public boolean authorizeGlobalOperation(String user, SchemaRegistryResourceOperation op,
        AuthorizeRequest request) {
      asked.add("global " + op + " " + user);
      return "admin".equals(user);
    }

    @Override
    public boolean authorizeSubjectOperation(String user, String subject,
        SchemaRegistryResourceOperation op, AuthorizeRequest request) {
      asked.add(op + " " + subject);
      return grants.getOrDefault(user, Set.of()).contains(subject);
    }
  }

  InMemorySchemaRegistry registry = new InMemorySchemaRegistry();
  /**
   * JUnit makes a new test instance per method by default, so the registry and the asked log start
   * empty in each test.
   */
  Grants authorizer = new Grants();
  int id;

  @BeforeEach
  void setUp() throws Exception {
    // orders is registered first and its id kept. payments registers the same schema text, so the
    // tests expect that id to be held by both subjects, while other holds a different schema.
    id = registry.register("orders", "{\"type\":\"string\"}");
    registry.register("payments", "{\"type\":\"string\"}");
    registry.register("other", "{\"type\":\"int\"}");
    // The failure test later configures this same authorizer again with another registry.
    authorizer.configure(null, registry);
  }

  /** A call as a host's request filter would pass it on. */
  static AuthorizeRequest request(String user, SchemaRegistryResourceOperation op, String subject,
      String path, Object id, String subjectQuery) {
    // The id and subject parameters are added only when given, so an absent one is missing from
    // the map rather than mapped to null.
    MultivaluedHashMap<String, String> pathParams = new MultivaluedHashMap<>();
    MultivaluedHashMap<String, String> queryParams = new MultivaluedHashMap<>();
    if (id != null) {
      pathParams.putSingle("id", id.toString());
    }
    if (subjectQuery != null) {
      queryParams.putSingle("subject", subjectQuery);
    }
    // Any method not named in the map gets null back from the proxy.
    UriInfo uri = proxy(UriInfo.class, Map.of("getPath", path,
        "getPathParameters", pathParams, "getQueryParameters", queryParams));
    ContainerRequestContext context = proxy(ContainerRequestContext.class, Map.of("getUriInfo", uri));
    // The principal is a lambda whose getName returns the user; no servlet request is supplied.
    return new AuthorizeRequest(() -> user, subject, op, context, null);
  }

  /**
   * Answers each call by method name alone and ignores its arguments.
   */
  static <T> T proxy(Class<T> type, Map<String, Object> answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (p, method, args) -> answers.get(method.getName())));
  }

  /**
   * Shapes a by-id read the way a host would: SCHEMA_READ, no subject, path schemas/ids/<id>, and
   * the id as a path parameter.
   */
  boolean readById(String user, Object id, String subjectQuery) throws AuthorizerException {
    return authorizer.authorize(request(user, SCHEMA_READ, null, "schemas/ids/" + id, id,
        subjectQuery));
  }

  @Test
  void schemaIdReadIsAllowedThroughAnySubjectHoldingTheSchema() throws Exception {
    // The first user is granted payments, which holds the schema, so the read passes. The second
    // user's only grant is other, which holds a different schema, so that read is refused.
    assertTrue(readById("alice", id, null));
    assertFalse(readById("bob", id, null));
    // containsAll ignores order; both holders were asked and the unrelated subject never was.
    assertTrue(authorizer.asked.containsAll(List.of("SUBJECT_READ orders", "SUBJECT_READ payments")));
    assertFalse(authorizer.asked.contains("SUBJECT_READ other"));
    // An id that no schema has is denied without asking.
    authorizer.asked.clear();
    assertFalse(readById("alice", 99, null));
    assertEquals(List.of(), authorizer.asked);
    // The schema types are always readable.
    assertTrue(authorizer.authorize(request("nobody", SCHEMA_READ, null, "schemas/types", null,
        null)));
  }

  @Test
  void subjectQueryNarrowsTheCandidatesByPrefix() throws Exception {
    // With subject=ord only orders remains a candidate; it is not granted, so the read is refused
    // after exactly one check. With pay, payments remains and the read passes.
    assertFalse(readById("alice", id, "ord"));
    assertEquals(List.of("SUBJECT_READ orders"), authorizer.asked);
    assertTrue(readById("alice", id, "pay"));
  }

  @Test
  void subjectInANonDefaultContextAlsoAsksForTheContext() throws Exception {
    // The tests expect a check on the full subject name first, then one on its context ":.eu:"
    // alone. The grant on the context is what lets this read pass.
    int euId = registry.register(":.eu:orders", "{\"type\":\"long\"}");
    assertTrue(readById("carol", euId, null));
    assertEquals(List.of("SUBJECT_READ :.eu:orders", "SUBJECT_READ :.eu:"), authorizer.asked);
  }

  @Test
  void registryFailureIsAnAuthorizerException() throws Exception {
    // The store fails while listing the candidate subjects.
    SchemaRegistry failing = (SchemaRegistry) Proxy.newProxyInstance(
        getClass().getClassLoader(),
        new Class<?>[] {SchemaRegistry.class}, (p, method, args) -> {
          // Only listSubjects fails; every other call is forwarded to the working registry by
          // reflection.
          if (method.getName().equals("listSubjects")) {
            throw new SchemaRegistryException("store down");
          }
          return method.invoke(registry, args);
        });
    // The store failure must surface as an AuthorizerException with the registry's exception as
    // cause, not as a plain denial.
    authorizer.configure(null, failing);
    AuthorizerException e = assertThrows(AuthorizerException.class,
        () -> readById("alice", id, null));
    assertInstanceOf(SchemaRegistryException.class, e.getCause());
  }

  @Test
  void subjectAndGlobalOperationsReachTheirMethods() throws Exception {
    // Subject operations are checked on the request's subject and global ones on the user alone,
    // each exactly once and in call order.
    assertTrue(authorizer.authorize(request("alice", SUBJECT_WRITE, "payments", "", null, null)));
    assertFalse(authorizer.authorize(request("alice", SUBJECT_READ, "orders", "", null, null)));
    assertTrue(authorizer.authorize(request("admin", GLOBAL_READ, null, "config", null, null)));
    assertFalse(authorizer.authorize(request("alice", GLOBAL_READ, null, "config", null, null)));
    assertEquals(List.of("SUBJECT_WRITE payments", "SUBJECT_READ orders", "global GLOBAL_READ admin",
        "global GLOBAL_READ alice"), authorizer.asked);
  }
}
