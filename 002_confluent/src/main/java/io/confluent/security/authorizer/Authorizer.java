/*
 * Contract that answers yes or no for one principal attempting one action.
 */
package io.confluent.security.authorizer;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides whether a principal may perform an action.
 */
public interface Authorizer {

  boolean authorize(KafkaPrincipal principal, Action action);
}
