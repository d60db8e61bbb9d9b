package io.confluent.security.authorizer;

import java.util.List;
import java.util.Map;

/**
 * A scope: a path of key=value elements from the widest to the narrowest, plus the clusters
 * within it as a map from cluster type to cluster id. The empty scope is the root.
 */
public record Scope(List<String> path, Map<String, String> clusters) {

  public Scope {
    path = List.copyOf(path);
    clusters = Map.copyOf(clusters);
  }
}
