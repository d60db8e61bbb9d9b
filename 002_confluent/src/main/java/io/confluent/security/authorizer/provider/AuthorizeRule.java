/*
 * Result of a rule lookup. Callers allow the action only when allowRule is non-null.
 */
package io.confluent.security.authorizer.provider;

import io.confluent.security.authorizer.AccessRule;

/**
 * What decides an action: the rule that allows it, or none (null), which denies it.
 */
public record AuthorizeRule(AccessRule allowRule) {

  public AuthorizeRule() {
    this(null);
  }
}
