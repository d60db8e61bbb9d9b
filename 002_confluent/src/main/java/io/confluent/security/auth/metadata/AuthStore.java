/*
 * Pairs the deciding cache with the writable role-binding storage; ControlPlaneDBProvider
 * implements it by returning itself.
 */
package io.confluent.security.auth.metadata;

import io.confluent.cloud.rbac.V2CloudRbacStorageService;

/**
 * Where authorization metadata lives: the cache that decides actions, and the storage of role
 * bindings that the v2 RBAC API reads and writes.
 */
public interface AuthStore {

  AuthCache authCache();

  V2CloudRbacStorageService v2CloudRbacStorageService();
}
