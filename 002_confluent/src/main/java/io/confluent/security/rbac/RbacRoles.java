/*
 * Registry of roles by name, filled from JSON arrays on the class path. addRoleFile can be called
 * repeatedly to layer files, and later files override earlier roles of the same name.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The roles that bindings can name, read from JSON role files on the classpath: each file is a
 * list of roles.
 */
public class RbacRoles {
  public static final String DEFAULT_POLICY_FILE = "default_rbac_roles.json";

  /**
   * Keyed by role name, so lookups are exact and case-sensitive.
   */
  private final Map<String, Role> roles = new HashMap<>();

  /**
   * Loads the default roles. Only the cloud role set ships, so both values of the flag read it.
   */
  public static RbacRoles loadDefaultPolicy(boolean cloud) {
    RbacRoles rbacRoles = new RbacRoles();
    rbacRoles.addRoleFile(DEFAULT_POLICY_FILE);
    return rbacRoles;
  }

  /**
   * Adds the roles of a role file on the classpath; a role of a name already known replaces it.
   */
  public void addRoleFile(String file) {
    // A file absent from the class path yields a null stream, which try-with-resources accepts
    // without closing. Any read failure surfaces as IllegalStateException naming the file.
    try (InputStream in = RbacRoles.class.getClassLoader().getResourceAsStream(file)) {
      for (Role role : new ObjectMapper().readValue(in, Role[].class)) {
        roles.put(role.name(), role);
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new IllegalStateException("Role file " + file + " can't be read", e);
    }
  }

  /**
   * The role of that name, null if there is none.
   */
  public Role role(String name) {
    return roles.get(name);
  }
}
