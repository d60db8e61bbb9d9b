package io.confluent.security.authorizer;

/**
 * An operation by name, such as Read or DescribeAccess.
 */
public record Operation(String name) {
}
