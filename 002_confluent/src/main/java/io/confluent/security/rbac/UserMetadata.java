package io.confluent.security.rbac;

/**
 * What a user store knows of a user; the role-binding store keeps none.
 */
public class UserMetadata {
}
