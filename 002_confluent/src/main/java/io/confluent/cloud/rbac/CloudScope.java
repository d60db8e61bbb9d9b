/*
 * Converts between the generic authorizer Scope and five nullable columns. The constructor parses
 * a scope's path elements and clusters map into fields, and getScope builds a scope back from
 * columns. Path order does not matter when parsing, but getScope always emits organization,
 * environment, cloud-cluster.
 */
package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The five scope columns of a cloud role binding. A cloud scope's path is
 * organization=&lt;id&gt;, environment=&lt;id&gt;, cloud-cluster=&lt;id&gt; (each optional, in
 * that order), and its clusters map holds at most one cluster type with its logical cluster id.
 * Unset columns are null.
 */
public class CloudScope {
  public static final String ORGANIZATION = "organization";
  public static final String ENVIRONMENT = "environment";
  public static final String CLOUD_CLUSTER = "cloud-cluster";

  public final String orgId;
  /**
   * Filled from the environment path element.
   */
  public final String accountId;
  public final String cloudClusterId;
  public final String clusterType;
  public final String logicalClusterId;

  public CloudScope(Scope scope) {
    String org = null;
    String account = null;
    String cloudCluster = null;
    // Splits at the first '=' only, so "organization=a=b" gives the id "a=b". A missing '=' or an
    // unknown key throws, and a repeated key keeps its last value.
    for (String element : scope.path()) {
      String[] keyValue = element.split("=", 2);
      if (keyValue.length != 2) {
        throw new IllegalArgumentException("Invalid scope element: " + element);
      }
      switch (keyValue[0]) {
        case ORGANIZATION: org = keyValue[1]; break;
        case ENVIRONMENT: account = keyValue[1]; break;
        case CLOUD_CLUSTER: cloudCluster = keyValue[1]; break;
        default: throw new IllegalArgumentException("Invalid scope element: " + element);
      }
    }
    // Only the first entry the map iteration gives is kept; an empty map leaves both cluster
    // fields null.
    Map.Entry<String, String> cluster = scope.clusters().entrySet().stream().findFirst()
        .orElse(null);
    this.orgId = org;
    this.accountId = account;
    this.cloudClusterId = cloudCluster;
    this.clusterType = cluster == null ? null : cluster.getKey();
    this.logicalClusterId = cluster == null ? null : cluster.getValue();
  }

  /**
   * Builds the scope of the given columns; null columns are left out.
   */
  public static Scope getScope(String orgId, String accountId, String cloudClusterId,
                               String clusterType, String logicalClusterId) {
    // Example: getScope("o1", null, "c1", null, null) gives the path [organization=o1,
    // cloud-cluster=c1] and an empty clusters map.
    List<String> path = new ArrayList<>();
    if (orgId != null) {
      path.add(ORGANIZATION + "=" + orgId);
    }
    if (accountId != null) {
      path.add(ENVIRONMENT + "=" + accountId);
    }
    if (cloudClusterId != null) {
      path.add(CLOUD_CLUSTER + "=" + cloudClusterId);
    }
    // A null clusterType drops logicalClusterId; a clusterType with a null logicalClusterId makes
    // Map.of throw NullPointerException.
    return new Scope(path, clusterType == null
        ? Map.of() : Map.of(clusterType, logicalClusterId));
  }

  /**
   * Gives the path [organization=<id>] with no clusters.
   */
  public static Scope getScope(String orgId) {
    return getScope(orgId, null, null, null, null);
  }
}
