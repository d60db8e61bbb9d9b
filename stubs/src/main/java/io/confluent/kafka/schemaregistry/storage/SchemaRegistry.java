// Stand-in for the schema registry's store interface (SchemaRegistry), which no public registry
// serves: only the members that an authorizer calls.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaString;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;

import java.util.Iterator;
import java.util.Set;

public interface SchemaRegistry {

  /** The schema with this id, or null if none; the subject, if any, is the caller's hint. */
  SchemaString get(int id, String subject) throws SchemaRegistryException;

  /** The versions of every subject starting with the prefix, or only each one's latest. */
  Iterator<Schema> getVersionsWithSubjectPrefix(String prefix, boolean lookupDeletedSchema,
      boolean latestOnly) throws SchemaRegistryException;

  Set<String> listSubjects(boolean lookupDeletedSubjects) throws SchemaRegistryException;

  /** The version under the subject with the same schema text, or null if none. */
  Schema lookUpSchemaUnderSubject(String subject, Schema schema, boolean lookupDeletedSchema)
      throws SchemaRegistryException;

  String tenant();
}
