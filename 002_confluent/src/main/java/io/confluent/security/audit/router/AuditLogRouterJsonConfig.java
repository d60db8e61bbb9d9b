/*
 * Keeps one value derived once in load; the constructor is private, so load is the only way to get
 * an instance.
 */
package io.confluent.security.audit.router;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The audit event router's JSON settings; only the destination cluster is read here, from
 * {"destinations": {"bootstrap_servers": ["host:port", ...]}}.
 */
public class AuditLogRouterJsonConfig {
  private static final ObjectMapper JSON = new ObjectMapper();

  private final String bootstrapServers;

  private AuditLogRouterJsonConfig(String bootstrapServers) {
    this.bootstrapServers = bootstrapServers;
  }

  /**
   * Malformed JSON surfaces as Jackson's JsonProcessingException, a subclass of IOException.
   */
  public static AuditLogRouterJsonConfig load(String json) throws IOException {
    // path returns a missing node instead of null, so absent keys give an empty iteration; e.g.
    // ["a:9092","b:9092"] becomes a:9092,b:9092, and an empty list becomes null.
    JsonNode servers = JSON.readTree(json).path("destinations").path("bootstrap_servers");
    List<String> names = new ArrayList<>();
    servers.forEach(server -> names.add(server.asText()));
    return new AuditLogRouterJsonConfig(names.isEmpty() ? null : String.join(",", names));
  }

  /** The destination cluster's bootstrap servers, comma-separated, or null when none is named. */
  public String bootstrapServers() {
    return bootstrapServers;
  }
}
