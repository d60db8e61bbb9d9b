/*
 * Exercises the role-binding store end to end against a live PostgreSQL. One store is opened
 * before all tests and closed after them, and every test builds its scopes from organization names
 * carrying a per-run token, so counts only see rows that test made. The helpers build principals,
 * organization, environment and cluster scopes and topic patterns, and reduce pattern collections
 * to name sets. The tests cover adding, removing and replacing bindings; deletion and undeletion
 * by id, principal, scope and reason; filtered and paginated queries; publishing of changed
 * bindings; and the healthcheck's checks on admin rows and write grants.
 */
package io.confluent.rbacdb.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.cloud.rbac.Cursor;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.ClientErrorException;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the store against the PostgreSQL that db/postgres.sh starts. Each run uses organizations
 * of its own, so rows of earlier runs don't get in the way.
 */
public class RbacOrmDbServiceTest {
  /**
   * Shared with the provider test, which points its authorizer at this same database.
   */
  public static final String URL = "jdbc:postgresql://127.0.0.1:55432/rbac";
  /**
   * Base-36 text of the start time, appended to organization names so that no two runs share an
   * organization.
   */
  static final String RUN = Long.toString(System.currentTimeMillis(), 36);
  static final KafkaPrincipal ADMIN = user("admin");
  static final String REASON = "{\"why\": \"test\"}";
  static final ResourceType TOPIC = new ResourceType("Topic");
  /**
   * Opened once and shared by every test, so a test may rely only on rows in its own
   * organizations.
   */
  static RbacOrmDbService store;

  @BeforeAll
  static void open() throws Exception {
    // Connects as the rbac database user, whose UPDATE grant the healthcheck test revokes and then
    // restores.
    store = new RbacOrmDbService(URL, "rbac", "rbac", false, 4, 5000);
  }

  @AfterAll
  static void close() throws Exception {
    store.close();
  }

  static KafkaPrincipal user(String name) {
    return new KafkaPrincipal("User", name);
  }

  /**
   * For example, org("add") gives "add-" followed by RUN.
   */
  static String org(String name) {
    return name + "-" + RUN;
  }

  static Scope env(String org) {
    return CloudScope.getScope(org, "env", null, null, null);
  }

  static Scope cluster(String org) {
    return CloudScope.getScope(org, "env", "cc", "kafka", "lkc");
  }

  static ResourcePattern topic(String name, PatternType type) {
    return new ResourcePattern(TOPIC, name, type);
  }

  /**
   * Keeps only names, so patterns of different types that share a name collapse into one entry.
   */
  static Set<String> names(Iterable<ResourcePattern> patterns) {
    Set<String> names = new java.util.HashSet<>();
    patterns.forEach(p -> names.add(p.name()));
    return names;
  }

  @Test
  void addsRemovesAndReadsById() {
    Scope scope = env(org("add"));
    CloudRoleBinding added = store.addRoleBinding(ADMIN, user("alice"), "Viewer", scope, REASON);
    assertTrue(added.id().startsWith("rb-"));
    assertEquals(scope, added.scope());
    assertFalse(added.deleted());
    // Adding a binding that is already live returns the existing row instead of creating a new
    // one.
    assertEquals(added.id(),
        store.addRoleBinding(ADMIN, user("alice"), "Viewer", scope, REASON).id());

    CloudRoleBinding removed =
        store.removeRoleBinding(ADMIN, user("alice"), "Viewer", scope, REASON).get();
    assertEquals(added.id(), removed.id());
    assertTrue(removed.deleted());
    // Removal marks the same row deleted and gives it a higher last-change id than it had when
    // added.
    assertTrue(removed.lastChangeId() > added.lastChangeId());
    // A second removal finds no live row and returns an empty Optional instead of failing.
    assertTrue(store.removeRoleBinding(ADMIN, user("alice"), "Viewer", scope, REASON).isEmpty());
    // The one-argument lookup hides deleted rows; passing true includes them.
    assertTrue(store.rbacCloudRoleBinding(added.id()).isEmpty());
    assertTrue(store.rbacCloudRoleBinding(added.id(), true).get().deleted());
    // a deleted row doesn't block adding the binding again
    assertNotEquals(added.id(),
        store.addRoleBinding(ADMIN, user("alice"), "Viewer", scope, REASON).id());
  }

  @Test
  void addsRemovesAndReplacesResources() {
    Scope scope = cluster(org("res"));
    KafkaPrincipal bob = user("bob");
    Collection<CloudRoleBinding> added = store.addResourceRoleBindings(ADMIN, bob, "TopicReader",
        scope, List.of(topic("t1", PatternType.LITERAL), topic("pre", PatternType.PREFIXED)),
        REASON);
    assertEquals(2, added.size());
    // Re-adding t1 returns its existing binding; the assertion relies on t1's binding coming first
    // in the returned collection.
    assertEquals(added.iterator().next().id(), store.addResourceRoleBindings(ADMIN, bob,
        "TopicReader", scope, List.of(topic("t1", PatternType.LITERAL)), REASON)
        .iterator().next().id());
    assertEquals(Set.of("t1", "pre"), names(store.rbacResources(bob, "TopicReader", scope)));

    // A filter on the name t1 with PatternType.ANY matches the literal t1 but not the prefixed
    // pre, so only one binding is removed.
    Collection<CloudRoleBinding> removed = store.removeResourceRoleBindings(ADMIN, bob,
        "TopicReader", scope, List.of(new ResourcePatternFilter(TOPIC, "t1", PatternType.ANY)),
        REASON);
    assertEquals(List.of("t1"), removed.stream().map(b -> b.resourcePattern().name())
        .collect(Collectors.toList()));

    // replacing deletes "pre" and adds "t2"
    Collection<CloudRoleBinding> replaced = store.replaceResourceRoleBindings(ADMIN, bob,
        "TopicReader", scope, List.of(topic("t2", PatternType.LITERAL)), REASON);
    // Two changes come back: the deletion of pre and the creation of t2.
    assertEquals(2, replaced.size());
    assertEquals(Set.of("t2"), names(store.rbacResources(bob, "TopicReader", scope)));

    // both keep the reason they are given
    String made = "{\"why\": \"" + org("t3") + "\"}";
    String gone = "{\"why\": \"t3 gone\"}";
    CloudRoleBinding one = store.addRoleBindingForResourcePattern(ADMIN, bob, "TopicReader",
        scope, topic("t3", PatternType.LITERAL), made);
    assertEquals(one.id(), store.rbacRoleBindingRecordsIncludingDeleted(made).get(0).getId());
    assertEquals(one.id(), store.removeRoleBindingForResourcePattern(ADMIN, bob, "TopicReader",
        scope, topic("t3", PatternType.LITERAL), gone).get().id());
    assertEquals(Set.of("t2"), names(store.rbacResources(bob, "TopicReader", scope)));
    // Undeleting by scope and deletion reason restores only t3, because t1 and pre were deleted
    // with REASON, not with gone.
    assertEquals(List.of(one.id()), store.undeleteRoleBindingsForScope(ADMIN, scope, gone, REASON)
        .stream().map(CloudRoleBinding::id).collect(Collectors.toList()));
  }

  @Test
  void deletesAndUndeletesByIds() {
    Scope scope = env(org("ids"));
    String a = store.addRoleBinding(ADMIN, user("a"), "Viewer", scope, REASON).id();
    String b = store.addRoleBinding(ADMIN, user("b"), "Viewer", scope, REASON).id();

    assertEquals(1, store.deleteUndeleteRoleBindingsByIds(List.of(a), List.of(), REASON, ADMIN)
        .size());
    // One call both deletes b and restores a, and returns both changed rows.
    Collection<CloudRoleBinding> changed =
        store.deleteUndeleteRoleBindingsByIds(List.of(b), List.of(a), REASON, ADMIN);
    assertEquals(2, changed.size());
    assertTrue(store.rbacCloudRoleBinding(a).isPresent());
    assertTrue(store.rbacCloudRoleBinding(b).isEmpty());

    // a is live and b is already deleted, so only a changes and the result has one entry.
    assertEquals(1, store.deleteRoleBindingsByIds(ADMIN, List.of(a, b), REASON).size());
    // Deleting an id that is already deleted changes nothing and returns an empty collection, not
    // an error.
    assertTrue(store.deleteRoleBindingsByIds(ADMIN, List.of(a), REASON).isEmpty());
  }

  @Test
  void removesForPrincipalAndScopeAndUndeletes() {
    String org = org("life");
    Scope orgScope = CloudScope.getScope(org);
    String gone = "{\"why\": \"gone\"}";
    String back = "{\"why\": \"back\"}";
    // Three bindings: carol on the organization and on its environment, and dave on the
    // environment.
    store.addRoleBinding(ADMIN, user("carol"), "Viewer", orgScope, REASON);
    store.addRoleBinding(ADMIN, user("carol"), "Viewer", env(org), REASON);
    store.addRoleBinding(ADMIN, user("dave"), "Admin", env(org), REASON);

    // Both of carol's bindings go, whatever their scope, so dave's is the one live binding left.
    store.removeAllRoleBindingsForPrincipal(ADMIN, user("carol"), gone);
    assertEquals(1, store.countOrganizationCloudRoleBindings(org));
    assertEquals(2, store.undeleteRoleBindingsForUser(ADMIN, org, "carol", gone, back).size());
    // No binding deleted with that reason is left, so a repeat fails with HTTP 400 instead of
    // returning empty.
    assertEquals(400, assertThrows(ClientErrorException.class,
        () -> store.undeleteRoleBindingsForUser(ADMIN, org, "carol", gone, back))
        .getResponse().getStatus());
    // An empty deletion reason is refused with 400 as well.
    assertEquals(400, assertThrows(ClientErrorException.class,
        () -> store.undeleteRoleBindingsForUser(ADMIN, org, "carol", "", back))
        .getResponse().getStatus());

    // the environment's bindings go, the organization's stays
    store.removeAllRoleBindingsForScope(ADMIN, env(org), gone);
    assertEquals(1, store.countOrganizationCloudRoleBindings(org));
    assertEquals(2, store.undeleteRoleBindingsForScope(ADMIN, env(org), gone, back).size());
    assertEquals(400, assertThrows(ClientErrorException.class,
        () -> store.undeleteRoleBindingsForScope(ADMIN, env(org), gone, back))
        .getResponse().getStatus());
    // An organization scope built from a null name makes the removal throw NullPointerException.
    assertThrows(NullPointerException.class,
        () -> store.removeAllRoleBindingsForScope(ADMIN, CloudScope.getScope(null), gone));

    store.duplicateRoleBindingsForOrganization(ADMIN, org, org("copy"), REASON);
    assertEquals(3, store.countOrganizationCloudRoleBindings(org("copy")));
    // All three copies count here, since none sits on a cluster; queries shows that this count
    // leaves out cluster bindings.
    assertEquals(3, store.countOrgEnvCloudRoleBindings(org("copy")));
  }

  @Test
  void queries() {
    String org = org("query");
    Scope scope = cluster(org);
    KafkaPrincipal erin = user("erin");
    store.addResourceRoleBindings(ADMIN, erin, "TopicReader", scope,
        List.of(topic("orders", PatternType.LITERAL), topic("ord", PatternType.PREFIXED),
            topic("pay", PatternType.LITERAL)), REASON);
    store.addRoleBinding(ADMIN, erin, "Viewer", env(org), REASON);
    // A binding in a separate organization, deleted at once, shows how deleted rows are treated.
    String deleted = store.addRoleBinding(ADMIN, erin, "Viewer", CloudScope.getScope(org("old")),
        REASON).id();
    store.deleteRoleBindingsByIds(ADMIN, List.of(deleted), REASON);

    // The prefixed pattern "or" selects resource names that start with it: orders and ord match,
    // pay does not.
    assertEquals(Set.of("orders", "ord"), names(store.rbacCloudRoleBindings(erin,
        Set.of("TopicReader"), topic("or", PatternType.PREFIXED), Set.of(scope), false).stream()
        .map(CloudRoleBinding::resourcePattern).collect(Collectors.toList())));
    // Null principal and roles apply no filter on them; the all-topics pattern keeps all three
    // resource bindings.
    assertEquals(3, store.rbacCloudRoleBindings(null, null, ResourcePattern.all(TOPIC),
        Set.of(scope), false).size());
    // The deleted binding is returned only when the last argument is true.
    assertEquals(1, store.rbacCloudRoleBindings(erin, null, null,
        Set.of(CloudScope.getScope(org("old"))), true).size());

    // The three cluster bindings plus the environment one; the deleted binding belongs to another
    // organization.
    assertEquals(4, store.countOrganizationCloudRoleBindings(org));
    assertEquals(1, store.countOrgEnvCloudRoleBindings(org));
    assertEquals(3, store.countOrgEnvCloudClusterCloudRoleBindings(org, "env", "cc"));
    assertTrue(store.knownScopes().containsAll(Set.of(scope, env(org))));
    // knownScopes lists only scopes with live bindings, while allKnownScopes also keeps scopes
    // whose bindings are all deleted.
    assertFalse(store.knownScopes().contains(CloudScope.getScope(org("old"))));
    assertTrue(store.allKnownScopes().contains(CloudScope.getScope(org("old"))));

    // pages of a snapshot: a binding added after it is not seen
    long snapshot = store.maxRoleBindingLastChangeId();
    store.addResourceRoleBindings(ADMIN, erin, "TopicReader", scope,
        List.of(topic("late", PatternType.LITERAL)), REASON);
    List<CloudRoleBinding> first = store.rbacCloudRoleBindingsPaginated(null, null, null,
        Set.of(scope), new Cursor(snapshot, null, 2));
    // The cursor starts at the last id of the first page and includes it, so rest repeats that
    // binding and adds the third: 2 and 2 rows, 3 distinct, and late is left out.
    List<CloudRoleBinding> rest = store.rbacCloudRoleBindingsPaginated(null, null, null,
        Set.of(scope), new Cursor(snapshot, first.get(1).id(), 10));
    assertEquals(2, first.size());
    assertEquals(2, rest.size());
    assertEquals(first.get(1).id(), rest.get(0).id());

    assertEquals(Set.of("TopicReader", "Viewer"), store.rbacRoleBindings(erin).stream()
        .filter(b -> b.scope().path().get(0).equals("organization=" + org))
        .map(RoleBinding::role).collect(Collectors.toSet()));
    // In the cluster scope the four topic bindings, now including late, merge into one RoleBinding
    // with four resources.
    Set<RoleBinding> inCluster = store.rbacRoleBindings(erin, Set.of(scope));
    assertEquals(1, inCluster.size());
    assertEquals(4, inCluster.iterator().next().resources().size());
    // Without a principal filter the result is the same, because erin is the only principal bound
    // in this scope.
    assertEquals(inCluster, store.rbacRoleBindings(Set.of(scope)));
    // The organization scope reaches the environment and cluster bindings below it, and the pay
    // filter trims resources instead of dropping bindings: the Viewer binding comes back empty.
    Set<RoleBinding> filtered = store.rbacRoleBindings(new RoleBindingFilter(erin, null,
        CloudScope.getScope(org), new ResourcePatternFilter(TOPIC, "pay", null)));
    assertEquals(2, filtered.size());
    assertEquals(Set.of(Set.of(), Set.of(topic("pay", PatternType.LITERAL))),
        filtered.stream().map(b -> Set.copyOf(b.resources())).collect(Collectors.toSet()));
  }

  /**
   * A publisher that takes everything it is given, or one binding less when short.
   */
  static class Publisher implements java.util.function.Function<UpdatedRoleBindings,
      ExtractorPublisherCount> {
    /**
     * Every batch handed over, in order, including empty ones.
     */
    final List<UpdatedRoleBindings> given = new ArrayList<>();
    boolean partial;

    @Override
    public ExtractorPublisherCount apply(UpdatedRoleBindings bindings) {
      given.add(bindings);
      int total = bindings.roleBindings.size();
      // The first value is the count reported as published, the second the count offered; with
      // partial set and two offered, it reports 1 of 2.
      return new ExtractorPublisherCount(partial ? total - 1 : total, total);
    }
  }

  @Test
  void publishes() {
    String org = org("pub");
    store.addRoleBinding(ADMIN, user("frank"), "Viewer", env(org), REASON);
    Publisher publisher = new Publisher();
    // The first publish picks up every unpublished change, including those of earlier tests, so
    // only a positive count is asserted.
    assertTrue(store.publishRecentlyUpdatedRoleBindings(publisher) > 0);
    assertEquals(store.maxRoleBindingLastChangeId(), store.maxPublishedRoleBindingLastChangeId());
    long published = store.maxPublishedEventsKafkaMessageId(PublishAttributes.PERIODIC);
    // With nothing new, the publisher is still called, with an empty batch, and the result is 0.
    assertEquals(0, store.publishRecentlyUpdatedRoleBindings(publisher));
    assertEquals(0, publisher.given.get(1).roleBindings.size());

    // a partial publish records nothing, so the bindings are offered again
    store.addRoleBinding(ADMIN, user("gina"), "Viewer", env(org), REASON);
    store.addRoleBinding(ADMIN, user("hank"), "Viewer", env(org), REASON);
    publisher.partial = true;
    assertEquals(1, store.publishRecentlyUpdatedRoleBindings(publisher));
    // The partial publish did not move the periodic message id.
    assertEquals(published, store.maxPublishedEventsKafkaMessageId(PublishAttributes.PERIODIC));
    publisher.partial = false;
    assertEquals(2, store.publishRecentlyUpdatedRoleBindings(publisher));
    assertTrue(store.maxPublishedEventsKafkaMessageId() > published);

    ExtractorPublisherStateData state = store.republishAllRoleBindingsForOrg(publisher, org);
    assertEquals(3, state.getTotalRoleBindingRecordsPublished());
    // The returned state holds the same last-change id as the publish marker.
    assertEquals(store.maxPublishedRoleBindingLastChangeId(),
        (long) state.getRoleBindingLastChangeId());
    UpdatedRoleBindings last = publisher.given.get(publisher.given.size() - 1);
    assertEquals(PublishAttributes.MANUAL, last.getPublishAttributes());
    // The batch carries one message sequence id for each of the three bindings.
    assertEquals(3, last.messageSequenceIds.size());
    assertEquals(3, store.republishExactRoleBindingsForScope(publisher, Set.of(env(org)),
        PublishAttributes.LIFECYCLE).getTotalRoleBindingRecordsPublished());
    // None of the bindings sits directly on the organization, so nothing is published and the
    // last-change id is null.
    assertNull(store.republishExactRoleBindingsForScope(publisher,
        Set.of(CloudScope.getScope(org)), PublishAttributes.LIFECYCLE)
        .getRoleBindingLastChangeId());
    // A descendant republish from the organization includes the environment bindings below it.
    assertEquals(3, store.republishDescendantRoleBindingsForScope(publisher,
        Set.of(CloudScope.getScope(org)), PublishAttributes.LIFECYCLE)
        .getTotalRoleBindingRecordsPublished());
  }

  @Test
  void healthcheckFindsMissingAdminAndGrants() throws Exception {
    store.healthcheck();
    // A separate superuser connection changes data and grants behind the store.
    try (Connection admin = DriverManager.getConnection(URL, "postgres", "postgres")) {
      // With every row that has no organization hidden, the healthcheck reports admins missing.
      admin.createStatement().execute(
          "UPDATE role_binding SET organization_id = 'hidden' WHERE organization_id IS NULL");
      try {
        assertTrue(assertThrows(IllegalStateException.class, store::healthcheck)
            .getMessage().startsWith("Admins missing"));
      } finally {
        // Restored in finally, because the other tests share this database.
        admin.createStatement().execute(
            "UPDATE role_binding SET organization_id = NULL WHERE organization_id = 'hidden'");
      }
      admin.createStatement().execute("REVOKE UPDATE ON role_binding FROM rbac");
      try {
        assertEquals("DB user doesn't have write privileges",
            assertThrows(IllegalStateException.class, store::healthcheck).getMessage());
      } finally {
        // Restored even when the assertion fails, or the store's later updates would be refused.
        admin.createStatement().execute("GRANT UPDATE ON role_binding TO rbac");
      }
    }
    // Passes again, which shows that both changes were undone.
    store.healthcheck();
  }
}
