/*
 * Stores and queries role bindings in a PostgreSQL role_binding table through jOOQ over a Hikari
 * connection pool, and hands batches of changed bindings to a caller-supplied publisher while
 * tracking progress in a publisher-state table. Rows are never removed: deletes and undeletes flip
 * a deleted flag and stamp the modifier and a JSONB reason. Inserts take an ID drawn from a
 * sequence and encoded with Hashids, and fall back to the existing active row when the key already
 * exists. Multi-step changes run in one jOOQ transaction that first locks role_binding against
 * writes, so the IDs read and the rows then updated stay the same. Reads return either one
 * CloudRoleBinding per row or one RoleBinding per principal, role and scope with its resources
 * aggregated in SQL. Publishing locks the state table, collects groups past (or, when
 * republishing, up to) the last recorded change ID, and appends a state row only when the
 * publisher reports every binding as sent.
 */
package io.confluent.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Tables.EXTRACTOR_PUBLISHER_STATE;
import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;
import static io.confluent.rbacdb.orm.ScopeConditions.getExactScopeCondition;
import static java.lang.String.format;
import static org.jooq.impl.DSL.max;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.select;

import com.google.common.base.Stopwatch;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.cloud.rbac.Cursor;
import io.confluent.rbacdb.jooq.Sequences;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;

import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.ws.rs.ClientErrorException;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.hashids.Hashids;
import org.jooq.Allow;
import org.jooq.CommonTableExpression;
import org.jooq.Condition;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Record10;
import org.jooq.Record16;
import org.jooq.Record3;
import org.jooq.Record5;
import org.jooq.Record8;
import org.jooq.Record9;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.SelectSeekStep1;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns a connection pool, so it must be closed through close(); implementing
 * AutoCloseable lets try-with-resources do that.
 */
public class RbacOrmDbService implements RbacOrmService, AutoCloseable {
  private static final Logger log = LoggerFactory.getLogger(RbacOrmDbService.class);
  /**
   * Owns the pool; every DSLContext from getDSLContext() borrows connections from it, and close()
   * shuts it down.
   */
  private final HikariDataSource dataSource;
  /**
   * JMX proxy onto the pool's own MXBean, read by the three connection-count getters; it only has
   * a bean to talk to because the constructor turns on MBean registration.
   */
  private final HikariPoolMXBean poolProxy;
  /**
   * Turns a sequence value into the text part of a binding ID; the encoding is fixed for a given
   * salt, so IDs stay distinct only because each insert draws a fresh sequence value.
   */
  private final Hashids hashids;
  private final RbacRoles rbacRoles;
  /**
   * When true, neither the constructor nor healthcheck() runs the database checks.
   */
  private final boolean skipHealthcheck;
  /**
   * Built once in the constructor and re-executed by every health check.
   */
  private final Select<Record1<Integer>> writePrivilegeCheckQuery;
  /**
   * Passed to PostgreSQL's lock_timeout before the publisher-state lock is taken; the shorter
   * constructors pass 0, which PostgreSQL treats as no limit.
   */
  private final int transactionLockTimeout;

  /**
   * Delegates with a lock timeout of 0, so waits for the publisher-state lock are unbounded.
   */
  public RbacOrmDbService(RbacRoles rbacRoles,
                          String dbUrl, String userName, String password,
                          boolean skipHealthcheck, int connectionPoolSize)
      throws MalformedObjectNameException {
    this(rbacRoles, dbUrl, userName, password, skipHealthcheck, connectionPoolSize, 0);
  }

  /**
   * Loads the default role policy through RbacRoles.loadDefaultPolicy(true) and uses a lock
   * timeout of 0.
   */
  public RbacOrmDbService(String dbUrl, String userName, String password,
                          boolean skipHealthcheck, int connectionPoolSize)
      throws MalformedObjectNameException {
    this(RbacRoles.loadDefaultPolicy(true), dbUrl, userName, password,
        skipHealthcheck, connectionPoolSize, 0);
  }

  /**
   * Loads the default role policy but keeps the caller's lock timeout.
   */
  public RbacOrmDbService(String dbUrl, String userName, String password,
                          boolean skipHealthcheck, int connectionPoolSize,
                          int lockTimeout)
      throws MalformedObjectNameException {
    this(RbacRoles.loadDefaultPolicy(true), dbUrl, userName, password,
        skipHealthcheck, connectionPoolSize, lockTimeout);
  }

  /**
   * Creates the pool, the JMX proxy and the privilege query in that order, then optionally checks
   * the database before returning. A failed check closes the pool and rethrows, so a service that
   * failed to construct never keeps connections open. MalformedObjectNameException comes from
   * building the JMX name from the pool name.
   */
  public RbacOrmDbService(RbacRoles rbacRoles,
                          String dbUrl, String userName, String password,
                          boolean skipHealthcheck, int connectionPoolSize,
                          int lockTimeout)
      throws MalformedObjectNameException {
    this.rbacRoles = rbacRoles;
    this.skipHealthcheck = skipHealthcheck;
    HikariConfig config = new HikariConfig();
    config.setJdbcUrl(dbUrl);
    config.setUsername(userName);
    config.setPassword(password);
    // Upper bound on pooled connections; each transaction below holds one connection for its whole
    // run, including any publisher callback it makes.
    config.setMaximumPoolSize(connectionPoolSize);
    // Without this the pool registers no MXBean and the proxy created below would have no bean
    // behind it.
    config.setRegisterMbeans(true);
    // Building the data source from a config starts the pool at once, so connection problems can
    // surface here rather than on first use.
    this.dataSource = new HikariDataSource(config);
    this.transactionLockTimeout = lockTimeout;

    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    // Mirrors the object name under which Hikari registers the pool bean, keyed by the pool name
    // the data source chose.
    String name = "com.zaxxer.hikari:type=Pool (" + dataSource.getPoolName() + ")";
    ObjectName poolName = new ObjectName(name);
    poolProxy = JMX.newMXBeanProxy(server, poolName, HikariPoolMXBean.class);
    // Must be built before the health check below, which executes it.
    writePrivilegeCheckQuery = createWritePrivilegeCheckQuery(userName);

    if (!skipHealthcheck) {
      log.info("Connecting to DB to run healthcheck...");
      try {
        doHealthCheck();
      } catch (RuntimeException e) {
        dataSource.close();
        throw e;
      }
      log.info("DB healthcheck passed");
    } else {
      log.warn("WARNING: Skipping DB healthcheck!!!");
    }

    // The salt fixes the mapping from sequence value to ID text, so the same sequence value always
    // yields the same ID.
    hashids = new Hashids("SALT for ConfluentRBAC rolebinding IDs");
  }

  /**
   * Counts rows in PostgreSQL's information_schema.role_table_grants for INSERT or UPDATE grants
   * the connecting user holds on role_binding, one row per grant. The plain-SQL annotation is
   * needed because these table and column names are strings rather than generated jOOQ objects.
   * doHealthCheck expects the count to be exactly 2.
   */
  @Allow.PlainSQL
  private Select<Record1<Integer>> createWritePrivilegeCheckQuery(String userName) {
    DSLContext dsl = getDSLContext();
    return dsl
        .select(DSL.count())
        .from("information_schema.role_table_grants")
        .where(DSL.field("grantee").eq(userName))
        .and(DSL.field("table_name").eq("role_binding"))
        .and(DSL.field("privilege_type").in("INSERT", "UPDATE"));
  }

  /**
   * After this, any call that needs a connection fails because the pool is shut.
   */
  @Override
  public void close() throws Exception {
    dataSource.close();
  }

  /**
   * Wraps the shared pool in a new jOOQ context for the PostgreSQL dialect on each call;
   * statements run through it outside dsl.transaction each borrow a connection and commit on their
   * own.
   */
  protected DSLContext getDSLContext() {
    return DSL.using(dataSource, SQLDialect.POSTGRES);
  }

  /**
   * Throws IllegalStateException when either check fails; callers are the constructor, which
   * closes the pool on failure, and healthcheck().
   */
  private void doHealthCheck() {
    DSLContext dsl = getDSLContext();
    // check that the schema is properly applied
    int numRows = dsl.select(ROLE_BINDING.ID)
                     .from(ROLE_BINDING)
                     .where(ROLE_BINDING.ORGANIZATION_ID.isNull())
                     .limit(1)
                     .execute();
    // execute() on a select returns how many rows it fetched, so with limit 1 this is 0 or 1; 0
    // means no binding without an organization exists.
    if (numRows < 1) {
      throw new IllegalStateException(
          "Admins missing from DB. Has the DB schema been applied?");
    }
    // check that the DB user has the expected write permissions
    numRows = dsl.fetchValue(writePrivilegeCheckQuery);
    // Exactly 2 means one INSERT and one UPDATE grant row; a user granted only INSERT yields 1 and
    // fails here.
    if (numRows != 2) {
      throw new IllegalStateException(
          "DB user doesn't have write privileges");
    }
  }

  /**
   * Inserts a binding with no resource pattern and returns it. When the insert hits an existing
   * key, the active row with the same principal, role and five scope columns is looked up and
   * returned instead, so repeating the call returns the same binding. The statements run
   * separately, with no transaction around them.
   */
  @Override
  public CloudRoleBinding addRoleBinding(KafkaPrincipal callingPrincipal,
                                         KafkaPrincipal targetPrincipal,
                                         String role,
                                         Scope scope,
                                         String reason) {
    DSLContext dsl = getDSLContext();
    // Drawn before the insert, so the sequence value is used up even when the insert is ignored as
    // a duplicate.
    Long seqId = dsl.nextval(Sequences.ROLE_BINDING_ID_SEQ);
    // Example: sequence value 42 becomes "rb-" followed by the Hashids encoding of 42.
    String id = "rb-" + hashids.encode(seqId);
    // Splits the generic scope into the organization, account, cloud-cluster, cluster-type and
    // logical-cluster values written below.
    CloudScope cloudScope = new CloudScope(scope);
    // onDuplicateKeyIgnore becomes ON CONFLICT DO NOTHING in PostgreSQL; with RETURNING, a skipped
    // insert returns no row and fetchOne gives null.
    Record inserted = dsl.insertInto(ROLE_BINDING)
          .set(ROLE_BINDING.ID, id)
          .set(ROLE_BINDING.USER_ID, targetPrincipal.getName())
          .set(ROLE_BINDING.ROLE_NAME, role)
          .set(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId)
          .set(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId)
          .set(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId)
          .set(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType)
          .set(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId)
          .set(ROLE_BINDING.CREATED_BY, callingPrincipal.getName())
          .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
          .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
          .onDuplicateKeyIgnore()
          .returningResult(ROLE_BINDING.asterisk())
          .fetchOne();
    // Scope columns are compared with bothNullOrEq because plain SQL equality never matches null
    // columns; the lookup also requires null resource columns and a deleted flag that is null or
    // false, mirroring what this method inserts.
    if (inserted == null) {
      // the value wasn't inserted, so return the existing row matching the input parameters.
      inserted = dsl.selectFrom(ROLE_BINDING)
          .where(ROLE_BINDING.USER_ID.eq(targetPrincipal.getName()))
          .and(ROLE_BINDING.ROLE_NAME.eq(role))
          .and(NullConsideringEqConditions.bothNullOrEq(
              ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId))
          .and(NullConsideringEqConditions.bothNullOrEq(
              ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId))
          .and(NullConsideringEqConditions.bothNullOrEq(
              ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId))
          .and(NullConsideringEqConditions.bothNullOrEq(
              ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType))
          .and(NullConsideringEqConditions.bothNullOrEq(
              ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId))
          .and(ROLE_BINDING.RESOURCE_TYPE.isNull())
          .and(ROLE_BINDING.RESOURCE_NAME.isNull())
          .and(ROLE_BINDING.PATTERN_TYPE.isNull())
          .and(DSL.or(ROLE_BINDING.DELETED.isNull(), ROLE_BINDING.DELETED.isFalse()))
          .fetchOne();
    }
    // RETURNING * supplies the generated created, modified and change-ID columns that the mapping
    // needs.
    return getCloudRoleBindingFromRecord(inserted);
  }

  /**
   * Soft-deletes the active plain binding (no resource type) for this principal, role and exact
   * scope, stamping the caller and reason, and returns the row as updated; empty means nothing
   * active matched. Runs as one UPDATE on autocommit.
   */
  @Override
  public Optional<CloudRoleBinding> removeRoleBinding(KafkaPrincipal callingPrincipal,
                                                      KafkaPrincipal targetPrincipal,
                                                      String role,
                                                      Scope scope,
                                                      String reason) {
    DSLContext dsl = getDSLContext();
    // Setting the flag keeps the row for the undelete methods and for queryUpdatedRoleBindings,
    // whose grouping also reads deleted rows.
    Record deleted = dsl.update(ROLE_BINDING)
          .set(ROLE_BINDING.DELETED, true)
          .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
          .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
          .where(ROLE_BINDING.DELETED.eq(false))
          .and(ROLE_BINDING.USER_ID.eq(targetPrincipal.getName()))
          .and(ROLE_BINDING.ROLE_NAME.eq(role))
          .and(getExactScopeCondition(scope))
          .and(ROLE_BINDING.RESOURCE_TYPE.isNull())
          .returningResult(ROLE_BINDING.asterisk())
          .fetchOne();
    // fetchOne returns null when the UPDATE matched no row.
    return (deleted == null
            ? Optional.empty()
            : Optional.of(getCloudRoleBindingFromRecord(deleted)));
  }

  /**
   * Wraps the insert loop in one transaction, so either every pattern is added or none is; the
   * list filled inside the lambda is returned only after the commit.
   */
  @Override
  public Collection<CloudRoleBinding> addResourceRoleBindings(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePattern> newResources,
      String reason) {
    DSLContext dsl = getDSLContext();
    ArrayList<CloudRoleBinding> result = new ArrayList<>();
    // jOOQ commits when the lambda returns normally and rolls back if it throws, passing the
    // exception on to the caller.
    dsl.transaction((Configuration configuration) -> {
      // Every statement must go through this context to join the transaction; getDSLContext()
      // would run it on another connection outside it.
      DSLContext transactionContext = DSL.using(configuration);
      result.addAll(addResourceRoleBindings(transactionContext, callingPrincipal,
          principal, role, scope, newResources, reason));
    });
    return result;
  }

  /**
   * Shared by the public add and by replaceResourceRoleBindings, which supply a transactional
   * context. For each pattern it inserts one row or, on a duplicate key, returns the matching
   * active row, so the result has one entry per input pattern in input order. An empty collection
   * returns an empty list without a query.
   */
  private Collection<CloudRoleBinding> addResourceRoleBindings(
      DSLContext dsl,
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePattern> newResources,
      String reason) {
    CloudScope cloudScope = new CloudScope(scope);
    ArrayList<CloudRoleBinding> result = new ArrayList<>();
    for (ResourcePattern resourcePattern : newResources) {
      // One sequence value per pattern, consumed even when the insert turns out to be a duplicate.
      Long seqId = dsl.nextval(Sequences.ROLE_BINDING_ID_SEQ);
      String id = "rb-" + hashids.encode(seqId);
      Record inserted = dsl.insertInto(ROLE_BINDING)
            .set(ROLE_BINDING.ID, id)
            .set(ROLE_BINDING.USER_ID, principal.getName())
            .set(ROLE_BINDING.ROLE_NAME, role)
            .set(ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId)
            .set(ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId)
            .set(ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId)
            .set(ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType)
            .set(ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId)
            .set(ROLE_BINDING.CREATED_BY, callingPrincipal.getName())
            .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
            .set(ROLE_BINDING.RESOURCE_TYPE, resourcePattern.resourceType().name())
            .set(ROLE_BINDING.RESOURCE_NAME, resourcePattern.name())
            .set(ROLE_BINDING.PATTERN_TYPE, resourcePattern.patternType().name())
            .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
            .onDuplicateKeyIgnore()
            .returningResult(ROLE_BINDING.asterisk())
            .fetchOne();
      // Unlike addRoleBinding, the lookup matches the exact resource type, name and pattern type,
      // so each pattern finds its own row.
      if (inserted == null) {
        // the value wasn't inserted, so return the existing row matching the input parameters.
        inserted = dsl.selectFrom(ROLE_BINDING)
            .where(ROLE_BINDING.USER_ID.eq(principal.getName()))
            .and(ROLE_BINDING.ROLE_NAME.eq(role))
            .and(NullConsideringEqConditions.bothNullOrEq(
                ROLE_BINDING.ORGANIZATION_ID, cloudScope.orgId))
            .and(NullConsideringEqConditions.bothNullOrEq(
                ROLE_BINDING.ACCOUNT_ID, cloudScope.accountId))
            .and(NullConsideringEqConditions.bothNullOrEq(
                ROLE_BINDING.CLOUD_CLUSTER_ID, cloudScope.cloudClusterId))
            .and(NullConsideringEqConditions.bothNullOrEq(
                ROLE_BINDING.CLUSTER_TYPE, cloudScope.clusterType))
            .and(NullConsideringEqConditions.bothNullOrEq(
                ROLE_BINDING.LOGICAL_CLUSTER_ID, cloudScope.logicalClusterId))
            .and(ROLE_BINDING.RESOURCE_TYPE.eq(resourcePattern.resourceType().name()))
            .and(ROLE_BINDING.RESOURCE_NAME.eq(resourcePattern.name()))
            .and(ROLE_BINDING.PATTERN_TYPE.eq(resourcePattern.patternType().name()))
            .and(DSL.or(ROLE_BINDING.DELETED.isNull(), ROLE_BINDING.DELETED.isFalse()))
            .fetchOne();
      }
      result.add(getCloudRoleBindingFromRecord(inserted));
    }
    return result;
  }

  /**
   * A null pattern means a plain binding; otherwise the single pattern goes through the
   * transactional batch add, whose result list holds exactly one element for one input.
   */
  @Override
  public CloudRoleBinding addRoleBindingForResourcePattern(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      ResourcePattern resourcePattern,
      String reason) {
    if (resourcePattern == null) {
      return addRoleBinding(callingPrincipal, principal, role, scope, reason);
    } else {
      return addResourceRoleBindings(callingPrincipal,
          principal, role, scope, Arrays.asList(resourcePattern), reason).iterator().next();
    }
  }

  /**
   * A null pattern soft-deletes the plain binding; otherwise the pattern becomes a filter for the
   * locked batch removal. A filter can match more than one row, in which case findAny returns one
   * of the removed bindings, and no match gives empty.
   */
  @Override
  public Optional<CloudRoleBinding> removeRoleBindingForResourcePattern(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      ResourcePattern resourcePattern,
      String reason) {
    if (resourcePattern == null) {
      return removeRoleBinding(callingPrincipal, principal, role, scope, reason);
    } else {
      Collection<CloudRoleBinding> bindings = removeResourceRoleBindings(callingPrincipal,
          principal, role, scope, Arrays.asList(resourcePattern.toFilter()), reason);
      return bindings.stream().findAny();
    }
  }

  /**
   * Runs one UPDATE on autocommit; only active rows among the given IDs are changed and returned,
   * so unknown or already-deleted IDs are simply absent from the result.
   */
  @Override
  public Collection<CloudRoleBinding> deleteRoleBindingsByIds(KafkaPrincipal callingPrincipal,
                                                              Collection<String> ids,
                                                              String reason) {
    DSLContext dsl = getDSLContext();
    return deleteRoleBindingsByIds(dsl, callingPrincipal, ids, reason);
  }

  /**
   * Takes the context from the caller so removal and replacement can run it inside their locked
   * transaction.
   */
  private Collection<CloudRoleBinding> deleteRoleBindingsByIds(
      DSLContext dsl,
      KafkaPrincipal callingPrincipal,
      Collection<String> ids,
      String reason) {
    return dsl.update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, true)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
        .where(ROLE_BINDING.ID.in(ids)
                              .and(ROLE_BINDING.DELETED.eq(false)))
        .returningResult(ROLE_BINDING.asterisk())
        .fetch()
        .stream()
        .map(this::getCloudRoleBindingFromRecord)
        .collect(Collectors.toList());
  }

  /**
   * Returns IDs of active rows for this principal, role and exact scope, split by whether their
   * stored pattern matches any filter. Example: rows for topics a and b with one filter matching a
   * give a's ID when keepMatched is true and b's ID when false. With no filters anyMatch is false,
   * so true keeps nothing and false keeps every row. Filtering is done in Java after fetching all
   * rows of the scope.
   */
  private List<String> filteredRoleBindingIds(DSLContext dsl,
                                              KafkaPrincipal principal,
                                              String role,
                                              Scope scope,
                                              Collection<ResourcePatternFilter> deleteFilters,
                                              boolean keepMatched) {
    // Selects every column so the resource columns and the ID are both available to the filter and
    // the mapping.
    Result<Record> result = dsl.select()
        .from(ROLE_BINDING)
        .where(ROLE_BINDING.DELETED.eq(false))
        .and(ROLE_BINDING.USER_ID.eq(principal.getName()))
        .and(ROLE_BINDING.ROLE_NAME.eq(role))
        .and(getExactScopeCondition(scope))
        .fetch();
    return result
        .stream()
        .filter((Record record) -> {
          // Rebuilds the pattern from the stored strings; PatternType.fromString turns the stored
          // pattern name back into the enum.
          ResourcePattern pattern = new ResourcePattern(
              record.getValue(ROLE_BINDING.RESOURCE_TYPE),
              record.getValue(ROLE_BINDING.RESOURCE_NAME),
              PatternType.fromString(record.getValue(ROLE_BINDING.PATTERN_TYPE)));
          // 'keepMatched' helps us re-use this function for both deletion and replacement,
          // which are subtly different operations. For deletion, retain the records that
          // match a filter, since those are the IDs to delete. For replacement, retain the
          // records that don't match any filter, since those rows are deleted while the
          // matching ones are spared.
          return keepMatched == deleteFilters.stream().anyMatch((ResourcePatternFilter p) ->
              p.matches(pattern));
        })
        .map((Record r) -> r.getValue(ROLE_BINDING.ID))
        .collect(Collectors.toList());
  }

  /**
   * Must run inside a transaction: PostgreSQL rejects LOCK TABLE outside a transaction block, and
   * the lock is held until that transaction ends. SHARE ROW EXCLUSIVE conflicts with the
   * row-exclusive lock taken by INSERT, UPDATE and DELETE and with itself, so two locked
   * transactions on role_binding run one after the other.
   */
  @Allow.PlainSQL
  private void lockRoleBindingTable(DSLContext transactionContext) {
    // this prevents mutations to this table but allows queries.
    transactionContext.execute(
        "LOCK TABLE " + ROLE_BINDING + " IN SHARE ROW EXCLUSIVE MODE"
    );
  }

  /**
   * Locks role_binding first so no binding can be added or changed between reading the matching
   * IDs and soft-deleting them; returns the bindings actually marked deleted.
   */
  @Override
  public Collection<CloudRoleBinding> removeResourceRoleBindings(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePatternFilter> deleteFilters,
      String reason) {
    DSLContext dsl = getDSLContext();
    ArrayList<CloudRoleBinding> result = new ArrayList<>();
    dsl.transaction((Configuration configuration) -> {
      DSLContext transactionContext = DSL.using(configuration);
      lockRoleBindingTable(transactionContext);
      // keepMatched true keeps the rows that match some filter, which are exactly the ones to
      // delete.
      List<String> idsToDelete = filteredRoleBindingIds(transactionContext, principal, role, scope,
          deleteFilters, true);
      result.addAll(deleteRoleBindingsByIds(transactionContext, callingPrincipal,
          idsToDelete, reason));
    });
    return result;
  }

  /**
   * Makes the principal's resource bindings for this role and scope equal the given set in one
   * locked transaction: rows matching none of the resources are soft-deleted, then each resource
   * is added or found. Example: active topics a and b with resources a and c delete b, find a and
   * insert c, returning [b, a, c]. An empty resource collection deletes every active row for the
   * role and scope and adds nothing.
   */
  @Override
  public Collection<CloudRoleBinding> replaceResourceRoleBindings(
      KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal,
      String role,
      Scope scope,
      Collection<ResourcePattern> resources,
      String reason) {
    DSLContext dsl = getDSLContext();
    ArrayList<CloudRoleBinding> result = new ArrayList<>();
    dsl.transaction((Configuration configuration) -> {
      DSLContext transactionContext = DSL.using(configuration);
      lockRoleBindingTable(transactionContext);
      // delete role bindings that don't match any of the supplied resources
      List<ResourcePatternFilter> keepFilters = resources.stream()
          .map(ResourcePattern::toFilter)
          .collect(Collectors.toList());
      // keepMatched false returns rows matching no requested resource, so rows already wanted are
      // spared.
      List<String> idsToDelete = filteredRoleBindingIds(transactionContext, principal, role, scope,
          keepFilters, false);
      result.addAll(deleteRoleBindingsByIds(transactionContext, callingPrincipal,
          idsToDelete, reason));
      // Runs after the deletion in the same transaction; requested resources that already have
      // active rows are returned as found rather than inserted again.
      result.addAll(addResourceRoleBindings(transactionContext, callingPrincipal,
          principal, role, scope, resources, reason));
    });
    return result;
  }

  /**
   * Soft-deletes every active row matching the condition in one UPDATE and returns them; the
   * deleted=false clause keeps already-deleted rows from being restamped with a new caller and
   * reason.
   */
  private Collection<CloudRoleBinding> removeAllRoleBindingsWhere(
      KafkaPrincipal callingPrincipal, Condition whereCondition, String reason) {
    DSLContext dsl = getDSLContext();
    return dsl.update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, true)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
        .where(whereCondition.and(ROLE_BINDING.DELETED.eq(false)))
        .returningResult(ROLE_BINDING.asterisk())
        .fetch()
        .stream()
        .map(this::getCloudRoleBindingFromRecord)
        .collect(Collectors.toList());
  }

  /**
   * Covers every scope the principal has bindings in; the list of removed bindings is discarded.
   */
  @Override
  public void removeAllRoleBindingsForPrincipal(KafkaPrincipal callingPrincipal,
                                                KafkaPrincipal principal,
                                                String reason) {
    removeAllRoleBindingsWhere(callingPrincipal,
        ROLE_BINDING.USER_ID.eq(principal.getName()), reason);
  }

  /**
   * Deletes bindings in the scope and in every scope below it.
   */
  @Override
  public void removeAllRoleBindingsForScope(KafkaPrincipal callingPrincipal,
                                            Scope scope,
                                            String reason) {
    // Throws NullPointerException before any update when the scope has no organization ID.
    Objects.requireNonNull(new CloudScope(scope).orgId);  // hack to prevent removing probably everything
    removeAllRoleBindingsWhere(callingPrincipal,
        ScopeConditions.getDescendantScopesCondition(scope), reason);
  }

  /**
   * Copies the source organization's active bindings into the destination in one transaction. IDs,
   * creator, modifier and reason are new; the other columns are copied as read. An insert that
   * conflicts with an existing key is skipped instead of failing the transaction, and nothing is
   * returned.
   */
  @Override
  public void duplicateRoleBindingsForOrganization(KafkaPrincipal callingPrincipal,
                                                   String sourceOrgId,
                                                   String destinationOrgId,
                                                   String reason) {
    // Null organization IDs fail before any connection is used.
    Objects.requireNonNull(sourceOrgId);
    Objects.requireNonNull(destinationOrgId);
    DSLContext dsl = getDSLContext();
    dsl.transaction((Configuration configuration) -> {
      DSLContext transactionContext = DSL.using(configuration);

      // prevents mutations from churning the bindings while they are copied
      lockRoleBindingTable(transactionContext);

      // Reads only the columns that get copied; the organization is replaced, and deleted rows are
      // left out.
      Result<Record9<String, String, String, String, String,
          String, String, String, String>> roleBindings =
          transactionContext.select(ROLE_BINDING.USER_ID,
              ROLE_BINDING.ROLE_NAME,
              ROLE_BINDING.ACCOUNT_ID,
              ROLE_BINDING.CLOUD_CLUSTER_ID,
              ROLE_BINDING.LOGICAL_CLUSTER_ID,
              ROLE_BINDING.CLUSTER_TYPE,
              ROLE_BINDING.RESOURCE_TYPE,
              ROLE_BINDING.RESOURCE_NAME,
              ROLE_BINDING.PATTERN_TYPE)
              .from(ROLE_BINDING)
              .where(ROLE_BINDING.ORGANIZATION_ID.eq(sourceOrgId)
                  .and(ROLE_BINDING.DELETED.eq(false)))
              .orderBy(ROLE_BINDING.LAST_CHANGE_ID)
              .fetch();
      // Inserts run one row at a time in last-change-ID order, each drawing its own sequence
      // value.
      roleBindings.forEach(record -> {
        Long seqId = transactionContext.nextval(Sequences.ROLE_BINDING_ID_SEQ);
        String id = "rb-" + hashids.encode(seqId);
        transactionContext.insertInto(ROLE_BINDING)
            .set(ROLE_BINDING.ID, id)
            .set(ROLE_BINDING.USER_ID, record.get(ROLE_BINDING.USER_ID))
            .set(ROLE_BINDING.ROLE_NAME, record.get(ROLE_BINDING.ROLE_NAME))
            .set(ROLE_BINDING.ORGANIZATION_ID, destinationOrgId)
            .set(ROLE_BINDING.ACCOUNT_ID, record.get(ROLE_BINDING.ACCOUNT_ID))
            .set(ROLE_BINDING.CLOUD_CLUSTER_ID, record.get(ROLE_BINDING.CLOUD_CLUSTER_ID))
            .set(ROLE_BINDING.LOGICAL_CLUSTER_ID, record.get(ROLE_BINDING.LOGICAL_CLUSTER_ID))
            .set(ROLE_BINDING.CLUSTER_TYPE, record.get(ROLE_BINDING.CLUSTER_TYPE))
            .set(ROLE_BINDING.RESOURCE_TYPE, record.get(ROLE_BINDING.RESOURCE_TYPE))
            .set(ROLE_BINDING.RESOURCE_NAME, record.get(ROLE_BINDING.RESOURCE_NAME))
            .set(ROLE_BINDING.PATTERN_TYPE, record.get(ROLE_BINDING.PATTERN_TYPE))
            .set(ROLE_BINDING.CREATED_BY, callingPrincipal.getName())
            .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
            .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
            .onDuplicateKeyIgnore()
            .execute();
      });
    });
  }

  /**
   * Restores this user's soft-deleted bindings in one organization whose stored reason equals
   * reason, replacing it with newReason and stamping the caller. Throws ClientErrorException with
   * status 400 for an empty or "{:}" reason and when no row was restored. Runs as one UPDATE
   * without an explicit transaction.
   */
  @Override
  public List<CloudRoleBinding> undeleteRoleBindingsForUser(KafkaPrincipal callingPrincipal,
                                                            String orgId, String userId,
                                                            String reason, String newReason) {
    // Only orgId, userId and newReason are required; reason may be null and goes on into the match
    // below.
    Objects.requireNonNull(orgId);
    Objects.requireNonNull(userId);
    Objects.requireNonNull(newReason);

    // reject empty or placeholder reasons
    if (reason != null && (reason.equals("") || reason.equals("{:}"))) {
      throw new ClientErrorException("Invalid reason parameter format", 400);
    }

    DSLContext dsl = getDSLContext();
    List<CloudRoleBinding> undeleteResult = dsl.update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, false)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(newReason))
        .where(ROLE_BINDING.USER_ID.eq(userId).and(ROLE_BINDING.ORGANIZATION_ID.eq(orgId))
            .and(ROLE_BINDING.REASON.eq(JSONB.valueOf(reason)))
            .and(ROLE_BINDING.DELETED.eq(true)))
        .returningResult(ROLE_BINDING.asterisk())
        .fetch()
        .stream()
        .map(this::getCloudRoleBindingFromRecord)
        .collect(Collectors.toList());
    // Empty means no deleted row matched the user, organization and reason.
    if (undeleteResult.isEmpty()) {
      throw new ClientErrorException("No role bindings found", 400);
    }
    return undeleteResult;
  }

  /**
   * Restores deleted bindings in the scope and its descendant scopes whose reason equals reason,
   * and throws ClientErrorException with status 400 when none were restored.
   */
  @Override
  public List<CloudRoleBinding> undeleteRoleBindingsForScope(KafkaPrincipal callingPrincipal,
    Scope scope,
    String reason,
    String newReason) {
    // Throws NullPointerException before any update when the scope has no organization ID.
    Objects.requireNonNull(new CloudScope(scope).orgId); // hack to prevent undeleting probably everything
    List<CloudRoleBinding> undeleteResult = undeleteAllRoleBindingsWhere(callingPrincipal,
        ScopeConditions.getDescendantScopesCondition(scope), reason,
        newReason);
    if (undeleteResult.isEmpty()) {
      throw new ClientErrorException("No role bindings found", 400);
    }
    return undeleteResult;
  }

  /**
   * One UPDATE that sets deleted back to false on rows matching the condition, the old reason and
   * deleted=true, stamping the caller and newReason; returns the restored rows, possibly none.
   */
  private List<CloudRoleBinding> undeleteAllRoleBindingsWhere(
      KafkaPrincipal callingPrincipal, Condition whereCondition, String reason, String newReason) {
    Objects.requireNonNull(whereCondition);
    Objects.requireNonNull(newReason);
    // reject empty or placeholder reasons
    if (reason != null && (reason.equals("") || reason.equals("{:}"))) {
      throw new ClientErrorException("Invalid reason parameter format", 400);
    }
    DSLContext dsl = getDSLContext();
    return dsl.update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, false)
        .set(ROLE_BINDING.MODIFIED_BY, callingPrincipal.getName())
        .set(ROLE_BINDING.REASON, JSONB.valueOf(newReason))
        .where(whereCondition)
        .and(ROLE_BINDING.REASON.eq(JSONB.valueOf(reason))
            .and(ROLE_BINDING.DELETED.eq(true)))
        .returningResult(ROLE_BINDING.asterisk())
        .fetch()
        .stream()
        .map(this::getCloudRoleBindingFromRecord)
        .collect(Collectors.toList());
  }

  /**
   * Soft-deletes deleteIds and restores unDeleteIds in one transaction with the same reason and
   * modifier, returning deleted rows first, then restored ones. An empty list skips its statement,
   * and only rows whose flag actually changes are returned. If either UPDATE fails, neither takes
   * effect.
   */
  @Override
  public Collection<CloudRoleBinding> deleteUndeleteRoleBindingsByIds(
          List<String> deleteIds,
          List<String> unDeleteIds,
          String reason,
          KafkaPrincipal modifiedBy) {
    DSLContext dsl = getDSLContext();
    ArrayList<CloudRoleBinding> result = new ArrayList<>();
    dsl.transaction(config -> {
        DSLContext transContext = DSL.using(config);

        if (!deleteIds.isEmpty()) { // deletion
          List<CloudRoleBinding> deletionResult =  transContext.update(ROLE_BINDING)
            .set(ROLE_BINDING.DELETED, true)
            .set(ROLE_BINDING.MODIFIED_BY, modifiedBy.getName())
            .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
            .where(ROLE_BINDING.ID.in(deleteIds).and(ROLE_BINDING.DELETED.eq(false)))
            .returningResult(ROLE_BINDING.asterisk())
            .fetch()
            .stream()
            .map(this::getCloudRoleBindingFromRecord)
            .collect(Collectors.toList());
          result.addAll(deletionResult);
        }
        if (!unDeleteIds.isEmpty()) { // undeletion
          List<CloudRoleBinding> undeletionResult = transContext.update(ROLE_BINDING)
            .set(ROLE_BINDING.DELETED, false)
            .set(ROLE_BINDING.MODIFIED_BY, modifiedBy.getName())
            .set(ROLE_BINDING.REASON, JSONB.valueOf(reason))
            .where(ROLE_BINDING.ID.in(unDeleteIds).and(ROLE_BINDING.DELETED.eq(true)))
            .returningResult(ROLE_BINDING.asterisk())
            .fetch()
            .stream()
            .map(this::getCloudRoleBindingFromRecord)
            .collect(Collectors.toList());
          result.addAll(undeletionResult);
        }
    });
    return result;
  }

  /**
   * Rebuilds the scope from the five scope columns, so the record must carry all of them; both the
   * full-row selects and the grouped selects do.
   */
  private Scope getScopeFromRecord(Record record) {
    return CloudScope.getScope(
        record.getValue(ROLE_BINDING.ORGANIZATION_ID),
        record.getValue(ROLE_BINDING.ACCOUNT_ID),
        record.getValue(ROLE_BINDING.CLOUD_CLUSTER_ID),
        record.getValue(ROLE_BINDING.CLUSTER_TYPE),
        record.getValue(ROLE_BINDING.LOGICAL_CLUSTER_ID)
    );
  }

  /**
   * Expects a grouped record with a "resource_patterns" column of String[][] built by array_agg,
   * each inner array holding type, name and pattern type in that order. Inner arrays with a null
   * type come from rows without a resource or from an empty left join and are skipped. Example: a
   * group of one plain row and one topic row gives [[null,null,null],[type,name,pattern]] and one
   * resource. The principal type is always "User".
   */
  private RoleBinding getRoleBindingFromRecord(Record record) {
    KafkaPrincipal principal = new KafkaPrincipal("User",
        record.getValue(ROLE_BINDING.USER_ID));
    Scope scope = getScopeFromRecord(record);
    List<ResourcePattern> resources = new ArrayList<>();
    String[][] resourcePatterns = (String[][]) record.getValue("resource_patterns");
    for (String[] resourcePattern : resourcePatterns) {
      String resourceType = resourcePattern[0];
      if (resourceType != null) {
        String resourceName = resourcePattern[1];
        String patternType = resourcePattern[2];
        resources.add(new ResourcePattern(resourceType, resourceName,
            PatternType.fromString(patternType)));
      }
    }
    return new RoleBinding(principal, record.getValue(ROLE_BINDING.ROLE_NAME),
        scope, resources);
  }

  /**
   * Maps each selected row to a CloudRoleBinding in ID order, and a null limit reads every
   * matching row; the ID ordering is what lets paginated reads resume from
   * cursor.nextRoleBindingId.
   */
  private List<CloudRoleBinding> fetchCloudRoleBindings(Condition whereCondition, Integer limit) {
    DSLContext dsl = getDSLContext();
    SelectSeekStep1<Record16<String, String, String, String, String, String, String,
        String, String, String, String, LocalDateTime, Boolean, LocalDateTime, JSONB, Long>, String>
        selectSeekStep =
        dsl.select(ROLE_BINDING.ID,
            ROLE_BINDING.USER_ID,
            ROLE_BINDING.ROLE_NAME,
            ROLE_BINDING.ORGANIZATION_ID,
            ROLE_BINDING.ACCOUNT_ID,
            ROLE_BINDING.CLOUD_CLUSTER_ID,
            ROLE_BINDING.CLUSTER_TYPE,
            ROLE_BINDING.LOGICAL_CLUSTER_ID,
            ROLE_BINDING.RESOURCE_TYPE,
            ROLE_BINDING.RESOURCE_NAME,
            ROLE_BINDING.PATTERN_TYPE,
            ROLE_BINDING.CREATED,
            ROLE_BINDING.DELETED,
            ROLE_BINDING.MODIFIED,
            ROLE_BINDING.REASON,
            ROLE_BINDING.LAST_CHANGE_ID)
           .from(ROLE_BINDING)
           .where(whereCondition)
           .orderBy(ROLE_BINDING.ID);

    Result<Record16<String, String, String, String, String, String, String, String, String,
        String, String, LocalDateTime, Boolean, LocalDateTime, JSONB, Long>> result;

    if (limit != null) {
      result = selectSeekStep.limit(limit).fetch();
    } else {
      result = selectSeekStep.fetch();
    }

    List<CloudRoleBinding> roleBindings = new ArrayList<>();
    for (Record r : result) {
      roleBindings.add(getCloudRoleBindingFromRecord(r));
    }
    return roleBindings;
  }

  /**
   * Reads every matching row, with no limit.
   */
  private List<CloudRoleBinding> fetchCloudRoleBindings(Condition whereCondition) {
    return fetchCloudRoleBindings(whereCondition, null);
  }

  /**
   * Groups rows by principal, role and scope, so each RoleBinding carries all resources of its
   * group, and equal bindings collapse in the HashSet. Example: topics a and b for one user, role
   * and scope give one RoleBinding with two resources.
   */
  private Set<RoleBinding> fetchRoleBindings(Condition whereCondition) {
    DSLContext dsl = getDSLContext();
    Result<Record8<String, String, String, String, String, String, String, String[][]>> result
         = dsl.select(ROLE_BINDING.USER_ID,
                      ROLE_BINDING.ROLE_NAME,
                      ROLE_BINDING.ORGANIZATION_ID,
                      ROLE_BINDING.ACCOUNT_ID,
                      ROLE_BINDING.CLOUD_CLUSTER_ID,
                      ROLE_BINDING.CLUSTER_TYPE,
                      ROLE_BINDING.LOGICAL_CLUSTER_ID,
            DSL.arrayAgg(DSL.array(ROLE_BINDING.RESOURCE_TYPE,
                                   ROLE_BINDING.RESOURCE_NAME,
                                   ROLE_BINDING.PATTERN_TYPE)).as("resource_patterns"))
           .from(ROLE_BINDING)
           .where(whereCondition)
           .groupBy(ROLE_BINDING.USER_ID,
                    ROLE_BINDING.ROLE_NAME,
                    ROLE_BINDING.ORGANIZATION_ID,
                    ROLE_BINDING.ACCOUNT_ID,
                    ROLE_BINDING.CLOUD_CLUSTER_ID,
                    ROLE_BINDING.CLUSTER_TYPE,
                    ROLE_BINDING.LOGICAL_CLUSTER_ID)
           .fetch();

    Set<RoleBinding> roleBindings = new HashSet<>();
    for (Record r : result) {
      roleBindings.add(getRoleBindingFromRecord(r));
    }
    return roleBindings;
  }

  /**
   * Adds deleted=false to the caller's condition so only active rows are read.
   */
  private List<CloudRoleBinding> fetchNonDeletedCloudRoleBindings(Condition whereCondition) {
    return fetchCloudRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(false)));
  }

  /**
   * Reads only soft-deleted rows, for callers that ask for deleted bindings.
   */
  private List<CloudRoleBinding> fetchDeletedCloudRoleBindings(Condition whereCondition) {
    return fetchCloudRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(true)));
  }

  private List<CloudRoleBinding>  fetchNonDeletedCloudRoleBindingsLimit(
          Condition whereCondition, Integer limit) {
    // Active rows only, capped at limit when it is not null.
    return fetchCloudRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(false)), limit);
  }

  private Set<RoleBinding> fetchNonDeletedRoleBindings(Condition whereCondition) {
    return fetchRoleBindings(whereCondition.and(ROLE_BINDING.DELETED.eq(false)));
  }

  /**
   * ORs the exact conditions of all scopes, ANDs optional principal, role and resource filters,
   * then reads deleted or active rows according to the flag. Empty scopes return an empty list
   * without a query, which also keeps reduce(...).get() from failing.
   */
  @Override
  public List<CloudRoleBinding> rbacCloudRoleBindings(KafkaPrincipal principal,
                                                      Set<String> roles,
                                                      ResourcePattern resourcePattern,
                                                      Set<Scope> scopes,
                                                      boolean getDeletedRolebindings) {
    if (scopes.isEmpty()) {
      return Collections.emptyList();
    }
    Condition where = scopes.stream()
        .map(ScopeConditions::getExactScopeCondition)
        .reduce(Condition::or)
        .get();
    if (principal != null) {
      where = where.and(ROLE_BINDING.USER_ID.eq(principal.getName()));
    }
    // Null or empty roles mean any role; otherwise the role names are ORed.
    if (roles != null && !roles.isEmpty()) {
      Condition rolesWhere = roles.stream()
          .map(role -> ROLE_BINDING.ROLE_NAME.eq(role))
          .reduce(Condition::or)
          .get();
      where = where.and(rolesWhere);
    }
    if (resourcePattern != null) {
      where = where.and(ROLE_BINDING.RESOURCE_TYPE.eq(resourcePattern.resourceType().name()));
      // A pattern equal to ResourcePattern.all for its type filters on resource type only, so
      // every name of that type matches.
      if (!resourcePattern.equals(ResourcePattern.all(resourcePattern.resourceType()))) {
        // For a prefixed pattern only the name prefix is compared, not the stored pattern type, so
        // prefix orders matches a literal orders-eu as well as a prefixed orders; other pattern
        // types need the exact name and pattern type.
        if (resourcePattern.patternType().equals(PatternType.PREFIXED)) {
          where = where.and(ROLE_BINDING.RESOURCE_NAME.startsWith(resourcePattern.name()));
        } else {
          where = where.and(ROLE_BINDING.RESOURCE_NAME.eq(resourcePattern.name()));
          where = where.and(ROLE_BINDING.PATTERN_TYPE.eq(resourcePattern.patternType().name()));
        }
      }
    }
    return getDeletedRolebindings
            ? fetchDeletedCloudRoleBindings(where)
            : fetchNonDeletedCloudRoleBindings(where);
  }

  /**
   * Returns one page of active bindings: rows whose change ID is at most cursor.lastSequenceId
   * and, when set, whose ID is at or above cursor.nextRoleBindingId, in ID order and capped at
   * cursor.pageSize. Rows above the cursor's change-ID bound are left out of every page.
   */
  @Override
  public List<CloudRoleBinding> rbacCloudRoleBindingsPaginated(KafkaPrincipal principal,
                                                               Set<String> roles,
                                                               ResourcePattern resourcePattern,
                                                               Set<Scope> scopes,
                                                               Cursor cursor) {
    if (scopes.isEmpty()) {
      return Collections.emptyList();
    }
    // Checked after the empty-scope test, so a null cursor with no scopes still returns an empty
    // list.
    if (cursor == null) {
      throw new IllegalArgumentException("Pagination cursor cannot be null.");
    }
    Condition where = getRbacCloudRoleBindingWhereCondition(principal, roles, resourcePattern,
        scopes);
    where = where.and(ROLE_BINDING.LAST_CHANGE_ID.lessOrEqual(
            cursor.lastSequenceId));

    // The comparison is inclusive, so the row with that ID opens this page.
    if (cursor.nextRoleBindingId != null) {
      where = where.and(ROLE_BINDING.ID.greaterOrEqual(cursor.nextRoleBindingId));
    }

    // A null page size makes fetchCloudRoleBindings read without a limit.
    Integer limit = cursor.pageSize;

    return fetchNonDeletedCloudRoleBindingsLimit(where, limit);
  }

  /**
   * Builds the same conditions that rbacCloudRoleBindings builds inline; scopes must be non-empty
   * or get() throws NoSuchElementException.
   */
  private Condition getRbacCloudRoleBindingWhereCondition(KafkaPrincipal principal,
                                                          Set<String> roles,
                                                          ResourcePattern resourcePattern,
                                                          Set<Scope> scopes) {
    Condition where = scopes.stream()
        .map(ScopeConditions::getExactScopeCondition)
        .reduce(Condition::or)
        .get();
    if (principal != null) {
      where = where.and(ROLE_BINDING.USER_ID.eq(principal.getName()));
    }
    if (roles != null && !roles.isEmpty()) {
      Condition rolesWhere = roles.stream()
          .map(role -> ROLE_BINDING.ROLE_NAME.eq(role))
          .reduce(Condition::or)
          .get();
      where = where.and(rolesWhere);
    }
    if (resourcePattern != null) {
      where = where.and(ROLE_BINDING.RESOURCE_TYPE.eq(resourcePattern.resourceType().name()));
      if (!resourcePattern.equals(ResourcePattern.all(resourcePattern.resourceType()))) {
        if (resourcePattern.patternType().equals(PatternType.PREFIXED)) {
          where = where.and(ROLE_BINDING.RESOURCE_NAME.startsWith(resourcePattern.name()));
        } else {
          where = where.and(ROLE_BINDING.RESOURCE_NAME.eq(resourcePattern.name()));
          where = where.and(ROLE_BINDING.PATTERN_TYPE.eq(resourcePattern.patternType().name()));
        }
      }
    }
    return where;
  }

  /**
   * Looks among active rows only.
   */
  @Override
  public Optional<CloudRoleBinding> rbacCloudRoleBinding(String id) {
    return rbacCloudRoleBinding(id, false);
  }

  /**
   * Returns the first row in ID order with this ID, among deleted or active rows according to the
   * flag.
   */
  @Override
  public Optional<CloudRoleBinding> rbacCloudRoleBinding(String id,
                                                         boolean getDeletedRolebindings) {
    Condition where = ROLE_BINDING.ID.eq(id);
    List<CloudRoleBinding> roleBindings = getDeletedRolebindings
                                              ? fetchDeletedCloudRoleBindings(where)
                                              : fetchNonDeletedCloudRoleBindings(where);
    return (roleBindings.size() == 0
               ? Optional.empty()
               : Optional.of(roleBindings.get(0)));
  }

  /**
   * A null principal matches every principal in the scopes.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(Set<Scope> targetScopes) {
    return rbacRoleBindings(null, targetScopes);
  }

  /**
   * Covers every scope; the principal must be non-null because its name is read directly.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    Condition where = ROLE_BINDING.USER_ID.equal(principal.getName());
    return fetchNonDeletedRoleBindings(where);
  }

  /**
   * Grouped bindings for the exact scopes, optionally limited to one principal; no scopes gives an
   * empty set without a query.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    if (scopes.isEmpty()) {
      return Collections.emptySet();
    }
    Condition where = scopes.stream()
        .map(ScopeConditions::getExactScopeCondition)
        .reduce(Condition::or)
        .get();
    if (principal != null) {
      where = where.and(ROLE_BINDING.USER_ID.eq(principal.getName()));
    }
    return fetchNonDeletedRoleBindings(where);
  }

  /**
   * Reads every active grouped binding in the filter's scope and below, then lets the filter match
   * or narrow each one in Java, telling it whether the binding's role binds with resources;
   * bindings for which it returns null are dropped.
   */
  @Override
  public Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter) {
    Objects.requireNonNull(filter.scope(), "Scope can not be null in RoleBindingFilter");
    Condition where = ScopeConditions.getDescendantScopesCondition(filter.scope());
    Set<RoleBinding> roleBindings = fetchNonDeletedRoleBindings(where);
    Set<RoleBinding> bindings = new HashSet<>();
    roleBindings.forEach(binding -> {
      RoleBinding matching =
          filter.matchingBinding(binding,
                                 rbacRoles.role(binding.role()).bindWithResource());
      if (matching != null) {
        bindings.add(matching);
      }
    });
    return bindings;
  }

  /**
   * Counts rows matching the condition; deleted rows count too unless the condition excludes them.
   */
  private int countCloudRoleBindings(Condition whereCondition) {
    DSLContext dsl = getDSLContext();
    return dsl.fetchCount(ROLE_BINDING, whereCondition);
  }

  /**
   * Active rows in the organization across all of its scopes.
   */
  @Override
  public int countOrganizationCloudRoleBindings(String orgId) {
    Condition where = ROLE_BINDING.DELETED.eq(false)
      .and(ROLE_BINDING.ORGANIZATION_ID.eq(orgId));
    return countCloudRoleBindings(where);
  }

  /**
   * Active rows of the organization that are not tied to a cloud cluster, treating a null and an
   * empty cluster ID alike.
   */
  @Override
  public int countOrgEnvCloudRoleBindings(String orgId) {
    Condition where = ROLE_BINDING.DELETED.eq(false)
        .and(ROLE_BINDING.ORGANIZATION_ID.eq(orgId))
        .and(ROLE_BINDING.CLOUD_CLUSTER_ID.isNull()
            .or(ROLE_BINDING.CLOUD_CLUSTER_ID.eq("")));
    return countCloudRoleBindings(where);
  }

  /**
   * Active rows matching organization, account and cloud cluster exactly.
   */
  @Override
  public int countOrgEnvCloudClusterCloudRoleBindings(
      String orgId, String envId, String cloudClusterId) {
    Condition where = ROLE_BINDING.DELETED.eq(false)
        .and(ROLE_BINDING.ORGANIZATION_ID.eq(orgId))
        .and(ROLE_BINDING.ACCOUNT_ID.eq(envId))
        .and(ROLE_BINDING.CLOUD_CLUSTER_ID.eq(cloudClusterId));
    return countCloudRoleBindings(where);
  }

  /**
   * Returns generated records for every row with exactly this reason, deleted or not, in ID order.
   */
  @Override
  public List<RoleBindingRecord> rbacRoleBindingRecordsIncludingDeleted(String reason) {
    DSLContext dsl = getDSLContext();
    return dsl.selectFrom(ROLE_BINDING)
        .where(ROLE_BINDING.REASON.eq(JSONB.valueOf(reason)))
        .orderBy(ROLE_BINDING.ID)
        .fetch();
  }

  @Override
  public long maxRoleBindingLastChangeId() {
    DSLContext dsl = getDSLContext();
    // MAX over an empty table is NULL, returned as -1, so -1 means there are no bindings.
    Long result = dsl.select(max(ROLE_BINDING.LAST_CHANGE_ID))
                     .from(ROLE_BINDING)
                     .fetchOne(0, Long.class);
    return result == null ? -1 : result;
  }

  /**
   * Highest message sequence ID recorded for one publish type, or -1 when that type has no row.
   */
  public long maxPublishedEventsKafkaMessageId(PublishAttributes publishAttributes) {
    DSLContext dsl = getDSLContext();
    Long result = dsl.select(max(EXTRACTOR_PUBLISHER_STATE
                        .EVENTS_KAFKA_MESSAGE_SEQUENCE_ID))
               .from(EXTRACTOR_PUBLISHER_STATE)
               .where(EXTRACTOR_PUBLISHER_STATE.PUBLISH_TYPE.eq(publishAttributes.getPublishType()))
               .fetchOne(0, Long.class);
    return result == null ? -1 : result;
  }

  /**
   * Same maximum across all publish types, or -1 for an empty state table.
   */
  public long maxPublishedEventsKafkaMessageId() {
    DSLContext dsl = getDSLContext();
    Long result = dsl.select(max(EXTRACTOR_PUBLISHER_STATE
                        .EVENTS_KAFKA_MESSAGE_SEQUENCE_ID))
               .from(EXTRACTOR_PUBLISHER_STATE)
               .fetchOne(0, Long.class);
    return result == null ? -1 : result;
  }

  /**
   * Convenience form that reads outside any transaction.
   */
  public long maxPublishedRoleBindingLastChangeId() {
    DSLContext dsl = getDSLContext();
    return maxPublishedRoleBindingLastChangeId(dsl);
  }

  /**
   * Highest role-binding change ID recorded as published, or -1 if none; the publish paths pass
   * their locked context, so no other publisher can append a state row while they use the value.
   */
  protected long maxPublishedRoleBindingLastChangeId(DSLContext dsl) {
    Long result = dsl.select(max(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID))
                     .from(EXTRACTOR_PUBLISHER_STATE)
                     .fetchOne(0, Long.class);
    return result == null ? -1 : result;
  }

  /**
   * Reads the state row with the highest change ID, ties going to the higher message sequence ID;
   * an empty table yields a data object whose setters were never called.
   */
  protected ExtractorPublisherStateData publisherStateRecordForMaxPublishedLastChangeId(
      DSLContext dsl) {
    ExtractorPublisherStateData data = new ExtractorPublisherStateData();
    Record3<Long, Long, LocalDateTime> result =
        dsl.select(EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID,
            EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID,
            EXTRACTOR_PUBLISHER_STATE.CREATED)
        .from(EXTRACTOR_PUBLISHER_STATE)
        .orderBy(
            EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID.desc(),
            EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID.desc())
          .limit(1)
          .fetchOne();
    if (result != null) {
      data.setEventsKafkaMessageSequenceId(result.getValue(
          EXTRACTOR_PUBLISHER_STATE.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID));
      data.setRoleBindingLastChangeId(result.getValue(
          EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID));
      data.setTimeCreated(result.getValue(
          EXTRACTOR_PUBLISHER_STATE.CREATED));
    }
    return data;
  }

  /**
   * generate_series(1, n) yields n rows and nextval runs once per row, so n=3 returns three new
   * sequence values and n=0 an empty list. PostgreSQL sequence values stay used even if the
   * transaction later rolls back.
   */
  protected List<Long> nextEventsKafkaMessageSequenceIds(DSLContext dsl, int n) {
    return dsl.select(Sequences.EXTRACTOR_EVENTS_KAFKA_MESSAGE_SEQUENCE_ID
                    .nextval())
               .from(DSL.generateSeries(1, n))
               .fetch(0, Long.class);
  }

  /**
   * Appends one state row per call; readers take maxima over all rows, so the newest publish is
   * found without rewriting older rows.
   */
  protected void recordSuccessfulPublish(DSLContext dsl,
                                         long maxEventsKafkaMessageSequenceId,
                                         long maxRoleBindingLastChangeId,
                                         PublishAttributes publishAttributes) {
    dsl.insertInto(EXTRACTOR_PUBLISHER_STATE)
        .set(EXTRACTOR_PUBLISHER_STATE
            .EVENTS_KAFKA_MESSAGE_SEQUENCE_ID, maxEventsKafkaMessageSequenceId)
        .set(EXTRACTOR_PUBLISHER_STATE
            .ROLE_BINDING_LAST_CHANGE_ID, maxRoleBindingLastChangeId)
        .set(EXTRACTOR_PUBLISHER_STATE
            .PUBLISH_TYPE, publishAttributes.getPublishType())
        .execute();
  }

  // NB this assumes that all role bindings before `messageSequenceId`
  // have been successfully sent to Kafka and that all role bindings after
  // it have not been. if that's not true, then this may return an
  // inaccurate value.
  public long roleBindingLastChangeIdForMessageSequenceId(long messageSequenceId) {
    // Example: state rows (message 10, change 5) and (message 20, change 9) give 5 for message 15
    // and -1 for message 3.
    DSLContext dsl = getDSLContext();
    Long result = dsl.select(max(EXTRACTOR_PUBLISHER_STATE.ROLE_BINDING_LAST_CHANGE_ID))
                     .from(EXTRACTOR_PUBLISHER_STATE)
                     .where(EXTRACTOR_PUBLISHER_STATE
                         .EVENTS_KAFKA_MESSAGE_SEQUENCE_ID.le(messageSequenceId))
                     .fetchOne(0, Long.class);
    return result == null ? -1 : result;
  }

  /**
   * Strictly greater, so the change ID already recorded as published is not sent again.
   */
  protected UpdatedRoleBindings recentlyUpdatedRoleBindings(DSLContext dsl,
                                                            long sinceLastChangeId) {
    Condition whereCondition = ROLE_BINDING.LAST_CHANGE_ID.greaterThan(sinceLastChangeId);
    return queryUpdatedRoleBindings(dsl, whereCondition);
  }

  /**
   * Inclusive range 0 to endLastChangeId within one organization.
   */
  protected UpdatedRoleBindings queryUpdatedRoleBindings(DSLContext dsl,
                                                         String orgId,
                                                         long endLastChangeId) {
    Condition whereCondition = ROLE_BINDING.ORGANIZATION_ID.equal(orgId)
        .and(ROLE_BINDING.LAST_CHANGE_ID.between(0L, endLastChangeId));
    return queryUpdatedRoleBindings(dsl, whereCondition);
  }

  /**
   * Works in two steps: a CTE finds each principal, role and scope group that has a matching row,
   * deleted or not, and its highest change ID; the outer query left-joins the group's currently
   * active rows, whatever their change ID, to collect their resources. Each result therefore
   * describes a group's full present state, not only its changed rows. Groups without an
   * organization are excluded, results come in ascending change-ID order, and one message sequence
   * ID is drawn per binding.
   */
  protected UpdatedRoleBindings queryUpdatedRoleBindings(DSLContext dsl, Condition whereCondition) {
    Stopwatch stopwatch = Stopwatch.createStarted();
    CommonTableExpression<Record8<String, String, String, String,
        String, String, String, Long>> recentTableExpression =
        name("recent").as(
            select(
                ROLE_BINDING.USER_ID,
                ROLE_BINDING.ROLE_NAME,
                ROLE_BINDING.ORGANIZATION_ID,
                ROLE_BINDING.ACCOUNT_ID,
                ROLE_BINDING.CLOUD_CLUSTER_ID,
                ROLE_BINDING.LOGICAL_CLUSTER_ID,
                ROLE_BINDING.CLUSTER_TYPE,
                max(ROLE_BINDING.LAST_CHANGE_ID).as("last_change_id"))
                .from(ROLE_BINDING)
                .where(whereCondition.and(ROLE_BINDING.ORGANIZATION_ID.isNotNull()))
                .groupBy(
                    ROLE_BINDING.USER_ID,
                    ROLE_BINDING.ROLE_NAME,
                    ROLE_BINDING.ORGANIZATION_ID,
                    ROLE_BINDING.ACCOUNT_ID,
                    ROLE_BINDING.CLOUD_CLUSTER_ID,
                    ROLE_BINDING.LOGICAL_CLUSTER_ID,
                    ROLE_BINDING.CLUSTER_TYPE)
    );

    // use recent field names so postgres doesn't complain the
    // grouped columns are ambiguous
    Field<String> recentUserId = recentTableExpression.field("user_id", String.class);
    Field<String> recentRoleName = recentTableExpression.field("role_name", String.class);
    Field<String> recentOrganizationId = recentTableExpression.field(
        "organization_id", String.class);
    Field<String> recentAccountId = recentTableExpression.field(
        "account_id", String.class);
    Field<String> recentCloudClusterId = recentTableExpression.field(
        "cloud_cluster_id", String.class);
    Field<String> recentLogicalClusterId = recentTableExpression.field(
        "logical_cluster_id", String.class);
    Field<String> recentClusterType = recentTableExpression.field(
        "cluster_type", String.class);
    Field<Long> recentLastChangeId = recentTableExpression.field("last_change_id", Long.class);

    // Example: a group with a deleted topic a and an active topic b joins only b, so resources are
    // [b] and bool_and(false) gives deleted false. If every row is deleted the join finds nothing,
    // array_agg holds one all-null entry that getRoleBindingFromRecord skips, bool_and is null and
    // coalesce makes it true.
    Result<Record10<String, String, String, String, String, String,
        String, Long, String[][], Boolean>> result =
        dsl.with(recentTableExpression)
            .select(recentUserId,
                recentRoleName,
                recentOrganizationId,
                recentAccountId,
                recentCloudClusterId,
                recentLogicalClusterId,
                recentClusterType,
                recentLastChangeId,
                DSL.arrayAgg(DSL.array(
                    ROLE_BINDING.RESOURCE_TYPE,
                    ROLE_BINDING.RESOURCE_NAME,
                    ROLE_BINDING.PATTERN_TYPE))
                    .as("resource_patterns"),
                DSL.coalesce(DSL.boolAnd(ROLE_BINDING.DELETED), true).as("deleted"))
            .from(recentTableExpression)
            .leftJoin(ROLE_BINDING)
            .on(ROLE_BINDING.USER_ID.eq(recentUserId))
            .and(ROLE_BINDING.ROLE_NAME.eq(recentRoleName))
            .and(NullConsideringEqConditions.bothNullOrEq(
                recentOrganizationId, ROLE_BINDING.ORGANIZATION_ID))
            .and(NullConsideringEqConditions.bothNullOrEq(
                recentAccountId, ROLE_BINDING.ACCOUNT_ID))
            .and(NullConsideringEqConditions.bothNullOrEq(
                recentCloudClusterId, ROLE_BINDING.CLOUD_CLUSTER_ID))
            .and(NullConsideringEqConditions.bothNullOrEq(
                recentLogicalClusterId, ROLE_BINDING.LOGICAL_CLUSTER_ID))
            // Marks as non-deleted if any record found with deleted==false
            .and(ROLE_BINDING.DELETED.eq(false))
            .groupBy(recentUserId, recentRoleName,
                recentOrganizationId, recentAccountId, recentCloudClusterId,
                recentLogicalClusterId, recentClusterType, recentLastChangeId)
            .orderBy(recentLastChangeId)
            .fetch();
    // Stopped before the sequence values are drawn, so the reported time covers the query only.
    stopwatch.stop();
    List<RoleBinding> roleBindings = new ArrayList<>();
    List<Boolean> deleted = new ArrayList<>();
    List<String> clusterTypes = new ArrayList<>();
    // Stays -1 when no group matched.
    long lastChangeId = -1L;
    for (Record r : result) {
      roleBindings.add(getRoleBindingFromRecord(r));
      deleted.add(r.getValue("deleted", Boolean.class));
      clusterTypes.add(r.getValue("cluster_type", String.class));
    }
    // One new message sequence ID per binding; none are drawn for an empty result.
    List<Long> messageSequenceIds = nextEventsKafkaMessageSequenceIds(dsl, roleBindings.size());
    if (!result.isEmpty()) {
      // Rows are ordered by change ID, so the last one holds the highest.
      lastChangeId = result.get(result.size() - 1).getValue(recentLastChangeId);
    }
    return new UpdatedRoleBindings(roleBindings, deleted, messageSequenceIds, clusterTypes,
                                   lastChangeId, stopwatch.elapsed(TimeUnit.MILLISECONDS));
  }

  /**
   * Expects the full column set: ID, principal, role, the five scope columns, the resource
   * columns, created, modified, deleted and change ID, as RETURNING * and the sixteen-column
   * select provide. A null resource type gives a binding with no resource pattern.
   */
  private CloudRoleBinding getCloudRoleBindingFromRecord(Record record) {
    return new CloudRoleBinding(
        record.getValue(ROLE_BINDING.ID),
        new KafkaPrincipal("User", record.getValue(ROLE_BINDING.USER_ID)),
        record.getValue(ROLE_BINDING.ROLE_NAME),
        getScopeFromRecord(record),
        record.getValue(ROLE_BINDING.RESOURCE_TYPE) == null
            ? null
            : new ResourcePattern(
                record.getValue(ROLE_BINDING.RESOURCE_TYPE),
                record.getValue(ROLE_BINDING.RESOURCE_NAME),
                PatternType.fromString(record.getValue(ROLE_BINDING.PATTERN_TYPE))),
        record.getValue(ROLE_BINDING.CREATED),
        record.getValue(ROLE_BINDING.MODIFIED),
        record.getValue(ROLE_BINDING.DELETED),
        record.getValue(ROLE_BINDING.LAST_CHANGE_ID));
  }

  /**
   * Both statements need a transaction: SET LOCAL would have no lasting effect outside one, and
   * LOCK TABLE is rejected. If the lock is not granted within the limit, PostgreSQL raises an
   * error that rolls back the caller's transaction before anything is handed to the publisher; a
   * limit of 0 waits indefinitely.
   */
  @Allow.PlainSQL
  private void lockExtractorPublisherStateTable(DSLContext transactionContext) {
    // set a local time limit on waiting for the lock. the setting only lasts
    // until the transaction ends. we want to set a max time so extractor-publisher
    // isn't hung waiting for a lock that may never come.
    transactionContext.execute(format("SET LOCAL lock_timeout = %d",
                                      transactionLockTimeout));
    // Conflicts with itself and with the lock taken by inserts, so while it is held no other
    // transaction can lock the table or append a state row.
    transactionContext.execute(
        "LOCK TABLE " + EXTRACTOR_PUBLISHER_STATE + " IN SHARE ROW EXCLUSIVE MODE"
    );
  }

  /**
   * Publish recently updated, rolebindings if there are any.
   * @param publisher the publisher to take the new rolebindings.
   * @return the number of rolebindings published
   */
  public int publishRecentlyUpdatedRoleBindings(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher) {
    // Locks the state table, reads the highest published change ID, collects everything newer,
    // hands it to the publisher, and records the publish only when every binding went out. Reading
    // the maximum after taking the lock keeps two publishers from starting at the same point. The
    // publisher runs while the transaction and lock are held, and an exception from it rolls
    // everything back.
    DSLContext dsl = getDSLContext();
    AtomicInteger count = new AtomicInteger(0);
    dsl.transaction((Configuration configuration) -> {
      DSLContext transactionContext = DSL.using(configuration);

      // prevents extractor-publishers running in parallel from publishing
      // the same rolebindings (doubling load on us and on Kafka)
      lockExtractorPublisherStateTable(transactionContext);

      UpdatedRoleBindings unpublished = recentlyUpdatedRoleBindings(
          transactionContext, maxPublishedRoleBindingLastChangeId(transactionContext));
      unpublished.setPublishAttributes(PublishAttributes.PERIODIC);
      ExtractorPublisherCount published = publisher.apply(unpublished);
      // Returning from the lambda ends only the transaction body, which then commits with nothing
      // recorded; sequence values drawn by the query stay used.
      if (published.getPublishedRoleBindingCount() == 0) {
        // nothing to sync
        return;
      }
      // Set before the completeness check, so a partial publish is still reported to the caller.
      count.set(published.getPublishedRoleBindingCount());
      // With no state row written, the next run starts from the same change ID and sends these
      // groups again.
      if (published.getPublishedRoleBindingCount() != published.getTotalRoleBindingCount()) {
        // something is wrong with the publisher, so can't record the publication
        log.warn("Tried to publish {} role bindings, but actually published {}",
            unpublished.roleBindings.size(), published);
      } else {
        // record successful publish
        long lastSequenceId = unpublished.messageSequenceIds
                                  .get(unpublished.messageSequenceIds.size() - 1);
        // Stores the last message sequence ID drawn and the highest change ID collected; the next
        // run starts after that change ID.
        recordSuccessfulPublish(transactionContext,
                                lastSequenceId,
                                unpublished.lastChangeId,
                                PublishAttributes.PERIODIC);
      }
    });
    return count.get();
  }

  /**
   * Republish all role bindings for a given orgId, up to the last published change ID,
   * if there are any, as well as publish the update to the publisher state table.
   * @param publisher the publisher to take the new rolebindings.
   * @param orgId the orgId to republish.
   * @return the ExtractorPublisherStateData record of the update state table
   */
  public ExtractorPublisherStateData republishAllRoleBindingsForOrg(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher, String orgId) {
    // Uses the single organization scope with ancestor and descendant matching and marks the run
    // as MANUAL.
    return republishAllRoleBindingsForScopes(publisher,
        Collections.singleton(CloudScope.getScope(orgId)),
        PublishAttributes.MANUAL);
  }

  /**
   * Republish all role bindings for a given scope, up to the last published change ID,
   * if there are any, and record a successful publish in the publisher state table.
   * @param publisher the publisher to take the republished rolebindings.
   * @param scopes the collection of scopes to republish.
   * @param publishAttributes the rolebinding source being republished
   * @return the ExtractorPublisherStateData record of the update state table
   */
  public ExtractorPublisherStateData republishExactRoleBindingsForScope(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
      Collection<Scope> scopes,
      PublishAttributes publishAttributes) {
    // scopes must be non-empty: with none, reduce gives an empty Optional and get() throws
    // NoSuchElementException.
    Condition whereCondition = scopes.stream()
        .map(ScopeConditions::getExactScopeCondition)
        .reduce(Condition::or)
        .get();
    return republishRoleBindingsForScopes(publisher, scopes, publishAttributes, whereCondition);
  }

  /**
   * Republish all descendant role bindings for a given scope, up to the last published
   * change ID, if there are any, and record a successful publish in the publisher state table.
   * @param publisher the publisher to take the republished rolebindings.
   * @param scopes the collection of scopes to republish, for both the given scope and descendant
   *               scopes.
   * @param publishAttributes the rolebinding source being republished
   * @return the ExtractorPublisherStateData record of the update state table
   */
  public ExtractorPublisherStateData republishDescendantRoleBindingsForScope(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
      Collection<Scope> scopes,
      PublishAttributes publishAttributes) {
    // Each scope contributes itself and all scopes below it, ORed together.
    Condition whereCondition = scopes.stream()
        .map(ScopeConditions::getDescendantScopesCondition)
        .reduce(Condition::or)
        .get();
    return republishRoleBindingsForScopes(publisher, scopes, publishAttributes, whereCondition);
  }

  /**
   * Republish all role bindings for a given scope, up to the last published change ID,
   * if there are any, and record a successful publish in the publisher state table.
   * @param publisher the publisher to take the republished rolebindings.
   * @param scopes the collection of scopes to republish, for the given scope,
   *               ancestor scopes and descendant scopes.
   * @param publishAttributes the rolebinding source being republished
   * @return the ExtractorPublisherStateData record of the update state table
   */
  public ExtractorPublisherStateData republishAllRoleBindingsForScopes(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
      Collection<Scope> scopes,
      PublishAttributes publishAttributes) {
    // Each scope contributes its ancestors, itself and its descendants, ORed together.
    Condition whereCondition = scopes.stream()
        .map(ScopeConditions::getAncestorAndDescendantScopesCondition)
        .reduce(Condition::or)
        .get();
    return republishRoleBindingsForScopes(publisher, scopes, publishAttributes, whereCondition);
  }

  /**
   * Like the periodic publish, but bounded above by the last published change ID instead of
   * starting after it, and it returns the publisher state as read back after recording. The
   * returned data stays blank when nothing was published or the publisher fell short.
   */
  private ExtractorPublisherStateData republishRoleBindingsForScopes(
         Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
         Collection<Scope> scopes,
         PublishAttributes publishAttributes,
         Condition scopeFilterCondition) {
    if (scopes.isEmpty()) {
      throw new IllegalArgumentException(
          "publishUpdatedRoleBindingsForScopes requires at least one scope");
    }
    DSLContext dsl = getDSLContext();
    // The AtomicReference lets the transaction lambda hand the state data out, since locals
    // captured by a lambda must be effectively final.
    AtomicReference<ExtractorPublisherStateData>
        extractorState = new AtomicReference<>(new ExtractorPublisherStateData());
    dsl.transaction((Configuration configuration) -> {
      DSLContext transactionContext = DSL.using(configuration);

      // prevents extractor-publishers running in parallel from publishing
      // to Kafka while the role bindings are being republished
      // (clobbering the last published row)
      lockExtractorPublisherStateTable(transactionContext);

      // intentionally limiting rolebindings to the last change ID already
      // published at the time the extractor-publisher table was locked.
      // this stops us from getting out in front of extractor-publisher and
      // confusing it about what has been synced to Kafka.
      Condition whereCondition = ROLE_BINDING.LAST_CHANGE_ID
          .between(0L, maxPublishedRoleBindingLastChangeId(transactionContext))
          .and(scopeFilterCondition);

      // Groups are chosen by a row at or below the published change ID and the scope filter, but
      // each is still described with all of its currently active resources.
      UpdatedRoleBindings toPublish = queryUpdatedRoleBindings(transactionContext, whereCondition);
      toPublish.setPublishAttributes(publishAttributes);
      ExtractorPublisherCount published = publisher.apply(toPublish);
      if (published.getPublishedRoleBindingCount() == 0) {
        // nothing to send
        return;
      }
      if (published.getPublishedRoleBindingCount() != published.getTotalRoleBindingCount()) {
        // something is wrong with the publisher so give up
        log.warn("Tried to publish {} role bindings, but actually published {}",
            published.getTotalRoleBindingCount(), published);
      } else {
        // record successful publish
        long lastSequenceId = toPublish.messageSequenceIds
                                  .get(toPublish.messageSequenceIds.size() - 1);
        // Example: message IDs [41, 42, 43] drawn for three bindings store 43 together with the
        // query's highest change ID.
        recordSuccessfulPublish(transactionContext,
                                lastSequenceId,
                                toPublish.lastChangeId,
                                publishAttributes);
        // Force to read the latest record.
        // In case there are new records inserted after all the above.
        ExtractorPublisherStateData stateData =
            publisherStateRecordForMaxPublishedLastChangeId(transactionContext);
        // Record the published count of that specific republish for validation
        stateData.setTotalRoleBindingRecordsPublished(published.getPublishedRoleBindingCount());
        // Only set on a complete publish, so a caller can tell a recorded republish from a skipped
        // one by whether the fields are filled.
        extractorState.set(stateData);
        log.debug("published {} role bindings, last changed id {}, "
                + "events Kafka message id {}, publish type {}",
            stateData.getTotalRoleBindingRecordsPublished(),
            stateData.getRoleBindingLastChangeId(),
            stateData.getEventsKafkaMessageSequenceId(),
            publishAttributes.getPublishType());
      }
    });
    return extractorState.get();
  }

  @Override
  public Collection<ResourcePattern> rbacResources(KafkaPrincipal principal,
                                                   String role,
                                                   Scope scope) {
    // Flattens the resources of the grouped active bindings; a plain binding contributes none.
    Condition where = ROLE_BINDING.USER_ID.eq(principal.getName())
                                          .and(ROLE_BINDING.ROLE_NAME.eq(role))
                                          .and(getExactScopeCondition(scope));
    return fetchNonDeletedRoleBindings(where).stream()
        .flatMap(rb -> rb.resources().stream())
        .collect(Collectors.toList());
  }

  @Override
  public Set<Scope> knownScopes() {
    // Distinct scope tuples over active rows, turned into Scope objects and deduplicated again as
    // a set.
    DSLContext dsl = getDSLContext();
    Result<Record5<String, String, String, String, String>> result =
        dsl.selectDistinct(ROLE_BINDING.ORGANIZATION_ID,
                           ROLE_BINDING.ACCOUNT_ID,
                           ROLE_BINDING.CLOUD_CLUSTER_ID,
                           ROLE_BINDING.CLUSTER_TYPE,
                           ROLE_BINDING.LOGICAL_CLUSTER_ID)
           .from(ROLE_BINDING)
           .where(ROLE_BINDING.DELETED.eq(false))
           .fetch();
    return result.stream()
        .map(this::getScopeFromRecord)
        .collect(Collectors.toSet());
  }

  @Override
  public Set<Scope> allKnownScopes() {
    // Same as knownScopes but also takes in scopes whose bindings are all deleted.
    DSLContext dsl = getDSLContext();
    Result<Record5<String, String, String, String, String>> result =
        dsl.selectDistinct(ROLE_BINDING.ORGANIZATION_ID,
            ROLE_BINDING.ACCOUNT_ID,
            ROLE_BINDING.CLOUD_CLUSTER_ID,
            ROLE_BINDING.CLUSTER_TYPE,
            ROLE_BINDING.LOGICAL_CLUSTER_ID)
            .from(ROLE_BINDING)
            .fetch();
    return result.stream()
        .map(this::getScopeFromRecord)
        .collect(Collectors.toSet());
  }

  @Override
  public int getActiveConnections() {
    // Read live from the pool's MXBean through the JMX proxy.
    return poolProxy.getActiveConnections();
  }

  @Override
  public int getTotalConnections() {
    return poolProxy.getTotalConnections();
  }

  @Override
  public int getThreadsAwaitingConnection() {
    return poolProxy.getThreadsAwaitingConnection();
  }

  @Override
  public void healthcheck() {
    // Re-runs both database checks and throws IllegalStateException when one fails; does nothing
    // when checks are skipped.
    if (!skipHealthcheck) {
      doHealthCheck();
    }
  }
}
