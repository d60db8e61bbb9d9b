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

  private final Map<String, Role> roles = new HashMap<>();

  /**
   * Loads the default roles. Only the cloud role set ships, so both values of the flag read it.
   */
  public static RbacRoles loadDefaultPolicy(boolean cloud) {
    RbacRoles rbacRoles = new RbacRoles();
    try (InputStream in = RbacRoles.class.getClassLoader()
        .getResourceAsStream(DEFAULT_POLICY_FILE)) {
      for (Role role : new ObjectMapper().readValue(in, Role[].class)) {
        rbacRoles.roles.put(role.name(), role);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Role file " + DEFAULT_POLICY_FILE + " can't be read", e);
    }
    return rbacRoles;
  }

  /**
   * The role of that name, null if there is none.
   */
  public Role role(String name) {
    return roles.get(name);
  }
}
