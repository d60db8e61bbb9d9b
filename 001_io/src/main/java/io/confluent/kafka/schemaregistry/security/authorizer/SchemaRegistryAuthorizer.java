/*
 * Authorize is the only decision method an implementation has to write. Bulk checks fall back to
 * it unless overridden, and a call that cannot be decided is reported by throwing, never by
 * returning false.
 */
package io.confluent.kafka.schemaregistry.security.authorizer;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * What a schema registry host loads to decide each call: configured once with the registry, then
 * asked per request, then shut down.
 */
public interface SchemaRegistryAuthorizer {

  void configure(SchemaRegistryConfig config, SchemaRegistry schemaRegistry)
      throws AuthorizerException;

  boolean authorize(AuthorizeRequest authorizeRequest) throws AuthorizerException;

  /**
   * One answer per request, in the requests' order; by default each is asked of authorize.
   */
  default List<Boolean> bulkAuthorize(Principal principal, List<AuthorizeRequest> requests)
      throws AuthorizerException {
    // The principal argument is not read here, because each request carries its own user. An empty
    // list gives an empty result, and the first exception ends the batch with no partial answers.
    List<Boolean> results = new ArrayList<>(requests.size());
    for (AuthorizeRequest request : requests) {
      results.add(authorize(request));
    }
    return results;
  }

  void shutdown();
}
