/*
 * Routes each authorization request by its operation kind. Schema-id reads are decided in this
 * class, while subject and global operations go to abstract methods that a subclass supplies. A
 * schema-id read is granted when the caller may read at least one subject under which that schema
 * is registered. The candidate subjects come from the registry passed to configure, so configure
 * must run before authorize. For each matching subject a subject-read request is built, plus one
 * for its context when that context is not the default, and all of them are judged together
 * through bulkAuthorize.
 */
package io.confluent.kafka.schemaregistry.security.authorizer;

import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaString;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for schema registry authorizers.
 */
public abstract class AbstractSchemaRegistryAuthorizer implements SchemaRegistryAuthorizer {

  private static final Logger log = LoggerFactory.getLogger(AbstractSchemaRegistryAuthorizer.class);
  /**
   * Set only by configure; every schema-id lookup and context split reads through it.
   */
  private SchemaRegistry schemaRegistry;

  @Override
  public void configure(SchemaRegistryConfig config, SchemaRegistry schemaRegistry)
          throws AuthorizerException {
    // The config argument is not kept; subclasses that need settings must override this.
    this.schemaRegistry = schemaRegistry;
  }

  protected SchemaRegistry schemaRegistry() {
    return schemaRegistry;
  }

  @Override
  public final boolean authorize(AuthorizeRequest authorizeRequest) throws AuthorizerException {
    SchemaRegistryResourceOperation schemaRegistryResourceOperation =
            authorizeRequest.getSchemaRegistryResourceOperation();
    Principal principal = authorizeRequest.getUser();
    String user = principal.getName();
    String subject = authorizeRequest.getSubject();
    // SCHEMA_READ is checked before the two sets, and any operation found in neither set is denied
    // below.
    if (SchemaRegistryResourceOperation.SCHEMA_READ.equals(schemaRegistryResourceOperation)) {
      boolean result = authorizeSchemaIdLookup(
              principal,
              schemaRegistryResourceOperation,
              authorizeRequest
      );
      log.debug(
              "Authorization of schema ID lookup {} for user {} and subject {}",
              result ? "SUCCESSFUL" : "FAILED",
              user != null ? user : "N/A",
              subject != null ? subject : "N/A"
      );
      return result;
    } else if (SchemaRegistryResourceOperation.SUBJECT_RESOURCE_OPERATIONS.contains(
            schemaRegistryResourceOperation)) {
      return authorizeSubjectOperation(
              user,
              subject,
              schemaRegistryResourceOperation,
              authorizeRequest
      );
    } else if (SchemaRegistryResourceOperation.GLOBAL_RESOURCE_OPERATIONS.contains(
            schemaRegistryResourceOperation)) {
      return authorizeGlobalOperation(user, schemaRegistryResourceOperation, authorizeRequest
      );
    } else {
      return false;
    }
  }

  @Override
  public void shutdown() {

  }

  /**
   * Decides operations in GLOBAL_RESOURCE_OPERATIONS; unlike the schema-id path, it receives the
   * principal's name rather than the Principal.
   */
  public abstract boolean authorizeGlobalOperation(
          String user,
          SchemaRegistryResourceOperation schemaRegistryResourceOperation,
          AuthorizeRequest authorizeRequest
  );

  public abstract boolean authorizeSubjectOperation(
          String user,
          String subject,
          SchemaRegistryResourceOperation schemaRegistryResourceOperation,
          AuthorizeRequest authorizeRequest
  );

  public final boolean authorizeSchemaIdLookup(
          Principal principal,
          SchemaRegistryResourceOperation schemaRegistryResourceOperation,
          AuthorizeRequest authorizeRequest
  ) throws AuthorizerException {
    UriInfo uriInfo = authorizeRequest.getContainerRequestContext().getUriInfo();
    // GET schemas/types is always allowed
    if ("schemas/types".equals(uriInfo.getPath())) {
      return true;
    }
    // Integer.parseInt below needs a decimal id here; its NumberFormatException is not a
    // SchemaRegistryException, so the catch does not wrap it.
    String schemaId = uriInfo.getPathParameters().getFirst("id");
    String subjectParam = uriInfo.getQueryParameters().getFirst("subject");
    SchemaString schemaString;
    Set<String> subjects;

    try {
      // Looks up the schema by id; a missing schema is denied.
      schemaString = schemaRegistry.get(Integer.parseInt(schemaId), subjectParam);
      if (schemaString == null) {
        return false;
      }
      // With a subject query parameter, candidates are limited to subjects from
      // getVersionsWithSubjectPrefix; the set removes repeats, since several versions share one
      // subject.
      if (subjectParam != null) {
        subjects = new HashSet<>();
        Iterator<Schema> schemas = schemaRegistry.getVersionsWithSubjectPrefix(
                subjectParam, true, true);
        while (schemas.hasNext()) {
          subjects.add(schemas.next().getSubject());
        }
      } else {
        // Without the parameter, every subject listed by the registry is a candidate.
        subjects = schemaRegistry.listSubjects(true);
      }
    } catch (SchemaRegistryException e) {
      throw new AuthorizerException("Couldn't lookup schema ids ", e);
    }
    // Keep only the subjects under which the schema is registered
    Predicate<String> filter = subject -> {
      // The probe carries the real subject and the fetched schema string, with version and id set
      // to zero.
      Schema schema = new Schema(subject, 0, 0, schemaString);
      try {
        return schemaRegistry.lookUpSchemaUnderSubject(subject, schema, true) != null;
      } catch (SchemaRegistryException e) {
        // A failed lookup under one subject counts as no match, so the remaining subjects are
        // still checked.
        log.warn("Failed to lookup up schema {} under subject {}", schema, subject);
        return false;
      }
    };

    List<AuthorizeRequest> authorizeRequests = subjects.stream()
            .filter(filter)
            .flatMap(subject -> subjectReadRequest(subject, authorizeRequest))
            .collect(Collectors.toList());

    // One granted request is enough; if no subject matched, the list is empty and anyMatch returns
    // false, so access is denied.
    return bulkAuthorize(principal, authorizeRequests).stream().anyMatch(b -> b);
  }


  /**
   * Returns the subject unchanged; subclasses may override it.
   */
  public String getAuthorizationSubject(String subject) {
    return subject;
  }

  protected Stream<AuthorizeRequest> subjectReadRequest(
          String subject,
          AuthorizeRequest original
  ) {
    List<AuthorizeRequest> requests = new ArrayList<>();
    requests.add(new AuthorizeRequest(
        original.getUser(),
        subject,
        SchemaRegistryResourceOperation.SUBJECT_READ,
        original.getContainerRequestContext(),
        original.getHttpServletRequest()));
    // The subject is qualified with the registry's tenant to find its context. A subject in
    // context "." yields one request; one in any other context yields two, the second for reading
    // the normalized context itself.
    QualifiedSubject qs = QualifiedSubject.create(schemaRegistry().tenant(),
        subject);
    String context = qs.getContext();
    if (!".".equals(context)) {
      // Add a request to view the context itself
      String normalizedContext = QualifiedSubject.normalizeContext(context);
      requests.add(new AuthorizeRequest(
          original.getUser(),
          normalizedContext,
          SchemaRegistryResourceOperation.SUBJECT_READ,
          original.getContainerRequestContext(),
          original.getHttpServletRequest()));
    }
    // The original user, request context and servlet request are copied into each new request, so
    // only subject and operation differ.
    return requests.stream();
  }
}
