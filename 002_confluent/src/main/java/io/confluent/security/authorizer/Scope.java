/*
 * Immutable scope value with a containment test between two scopes.
 */
package io.confluent.security.authorizer;

import java.util.List;
import java.util.Map;

/**
 * A scope: a path of key=value elements from the widest to the narrowest, plus the clusters
 * within it as a map from cluster type to cluster id. The empty scope is the root.
 */
public record Scope(List<String> path, Map<String, String> clusters) {

  public Scope {
    // The copies make the record immutable and throw on a null list or map, or on null elements,
    // keys or values.
    path = List.copyOf(path);
    clusters = Map.copyOf(clusters);
  }

  /**
   * Whether the other scope is this one or lies within it: this path is a prefix of its path and
   * its clusters include these.
   */
  public boolean containsScope(Scope other) {
    // Example: [org=a] with no clusters contains [org=a, env=e] with any clusters, but not
    // [org=b]. The root, with an empty path and no clusters, contains every scope.
    return other.path.size() >= path.size()
        && other.path.subList(0, path.size()).equals(path)
        && other.clusters.entrySet().containsAll(clusters.entrySet());
  }
}
