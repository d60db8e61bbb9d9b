/*
 * Carries one authorization question from a host's request filter to the authorizer. Every field
 * is set once in the constructor and only read afterwards, and the raw JAX-RS and servlet views
 * let an authorizer read path and query parameters.
 */
package io.confluent.kafka.schemaregistry.security.authorizer;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;

/**
 * One question to the authorizer: may this user perform this operation, on this subject if the
 * operation has one, for this call.
 */
public class AuthorizeRequest {
  private final Principal user;
  /**
   * Null when the operation names no subject; the tests pass null for SCHEMA_READ and GLOBAL_READ
   * and read the subject from the path instead.
   */
  private final String subject;
  private final SchemaRegistryResourceOperation schemaRegistryResourceOperation;
  private final ContainerRequestContext containerRequestContext;
  /**
   * May be null; the tests build requests with only the JAX-RS context.
   */
  private final HttpServletRequest httpServletRequest;

  public AuthorizeRequest(Principal user, String subject,
      SchemaRegistryResourceOperation schemaRegistryResourceOperation,
      ContainerRequestContext containerRequestContext, HttpServletRequest httpServletRequest) {
    this.user = user;
    this.subject = subject;
    this.schemaRegistryResourceOperation = schemaRegistryResourceOperation;
    this.containerRequestContext = containerRequestContext;
    this.httpServletRequest = httpServletRequest;
  }

  public Principal getUser() {
    return user;
  }

  public String getSubject() {
    return subject;
  }

  public SchemaRegistryResourceOperation getSchemaRegistryResourceOperation() {
    return schemaRegistryResourceOperation;
  }

  public ContainerRequestContext getContainerRequestContext() {
    return containerRequestContext;
  }

  public HttpServletRequest getHttpServletRequest() {
    return httpServletRequest;
  }
}
