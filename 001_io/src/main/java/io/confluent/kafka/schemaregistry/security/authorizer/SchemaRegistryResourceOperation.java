/*
 * Names the operation kinds a request can carry, with two fixed groups that let an authorizer tell
 * subject-scoped operations from registry-wide ones.
 */
package io.confluent.kafka.schemaregistry.security.authorizer;

import java.util.EnumSet;
import java.util.Set;

/**
 * The operations a host maps its endpoints to: reading a schema by id (or the schema types),
 * operations on one subject, and operations on the registry as a whole.
 */
public enum SchemaRegistryResourceOperation {
  SCHEMA_READ,
  SUBJECT_READ,
  SUBJECT_WRITE,
  GLOBAL_READ;

  /**
   * SCHEMA_READ belongs to neither group.
   */
  public static final Set<SchemaRegistryResourceOperation> SUBJECT_RESOURCE_OPERATIONS =
      EnumSet.of(SUBJECT_READ, SUBJECT_WRITE);

  public static final Set<SchemaRegistryResourceOperation> GLOBAL_RESOURCE_OPERATIONS =
      EnumSet.of(GLOBAL_READ);
}
