package io.confluent.security.authorizer.provider;

/**
 * The rules that match one resource; no cache of the store collects them.
 */
public class ResourceAuthorizeRules {
}
