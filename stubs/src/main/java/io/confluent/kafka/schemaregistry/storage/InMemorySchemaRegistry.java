// Stand-in for the schema registry's store (a SchemaRegistry kept in memory), which no public
// registry serves: for the example host and the tests.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaString;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keeps subjects and their versions in memory. One schema text gets one id, whichever subjects it
 * is registered under. Nothing is ever deleted, so the "deleted" flags change nothing.
 */
public class InMemorySchemaRegistry implements SchemaRegistry {
  private final String tenant;
  private final Map<String, Integer> ids = new HashMap<>();
  private final Map<Integer, String> schemas = new HashMap<>();
  private final Map<String, List<Schema>> subjects = new TreeMap<>();

  public InMemorySchemaRegistry() {
    this(QualifiedSubject.DEFAULT_TENANT);
  }

  public InMemorySchemaRegistry(String tenant) {
    this.tenant = tenant;
  }

  /** Registers the schema under the subject, unless it is there already, and returns its id. */
  public synchronized int register(String subject, String schema) {
    int id = ids.computeIfAbsent(schema, s -> ids.size() + 1);
    schemas.put(id, schema);
    List<Schema> versions = subjects.computeIfAbsent(subject, s -> new ArrayList<>());
    if (versions.stream().noneMatch(v -> v.getId() == id)) {
      versions.add(new Schema(subject, versions.size() + 1, id, new SchemaString(schema)));
    }
    return id;
  }

  @Override
  public synchronized SchemaString get(int id, String subject) {
    // One id space for all contexts, so the subject hint is not needed.
    String schema = schemas.get(id);
    return schema == null ? null : new SchemaString(schema);
  }

  @Override
  public synchronized Iterator<Schema> getVersionsWithSubjectPrefix(
      String prefix, boolean lookupDeletedSchema, boolean latestOnly) {
    List<Schema> found = new ArrayList<>();
    subjects.forEach((subject, versions) -> {
      if (subject.startsWith(prefix)) {
        found.addAll(latestOnly ? versions.subList(versions.size() - 1, versions.size()) : versions);
      }
    });
    return found.iterator();
  }

  @Override
  public synchronized Set<String> listSubjects(boolean lookupDeletedSubjects) {
    return new TreeSet<>(subjects.keySet());
  }

  @Override
  public synchronized Schema lookUpSchemaUnderSubject(
      String subject, Schema schema, boolean lookupDeletedSchema) {
    return subjects.getOrDefault(subject, List.of()).stream()
        .filter(v -> v.getSchema().equals(schema.getSchema()))
        .findFirst().orElse(null);
  }

  @Override
  public String tenant() {
    return tenant;
  }
}
