package io.confluent.security.rbac;

import java.util.Map;
import java.util.Set;

/**
 * A role from a role file: its name, whether it is bound with resources (a binding then names the
 * resources it covers) or to a whole scope, and the operations it allows per resource type
 * ("*" for any type, "All" for any operation).
 */
public record Role(String name, boolean bindWithResource, Map<String, Set<String>> accessPolicy) {
}
