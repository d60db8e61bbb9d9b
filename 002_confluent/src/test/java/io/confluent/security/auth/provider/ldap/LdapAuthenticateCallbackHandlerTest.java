/*
 * Checks the LDAP callback handler against an in-memory directory that holds one user with a
 * password. The server listens on a free loopback port, and the handler is configured with its URL
 * and the user search base. A login counts as successful only when the handler marks the PLAIN
 * callback authenticated.
 */
package io.confluent.security.auth.provider.ldap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LdapAuthenticateCallbackHandlerTest {

  private static InMemoryDirectoryServer ldap;
  private static final LdapAuthenticateCallbackHandler handler =
      new LdapAuthenticateCallbackHandler();

  @BeforeAll
  static void startLdap() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 takes any free port; the real one is read back when the handler is configured.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
        "ldap", InetAddress.getLoopbackAddress(), 0, null));
    ldap = new InMemoryDirectoryServer(config);
    ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    // The only person entry, with the password the successful login uses.
    ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
        "uid: alice", "cn: Alice", "sn: A", "userPassword: secret");
    ldap.startListening();
    // Configured once for all tests, because the handler is static and shared.
    handler.configure(Map.of(
        "ldap.java.naming.provider.url", "ldap://127.0.0.1:" + ldap.getListenPort(),
        "ldap.user.search.base", "ou=people,dc=example,dc=com"), "PLAIN", Collections.emptyList());
  }

  @AfterAll
  static void stopLdap() {
    ldap.shutDown(true);
  }

  private static boolean authenticate(String user, String password) throws Exception {
    PlainAuthenticateCallback plain = new PlainAuthenticateCallback(password.toCharArray());
    // The name comes first, then the PLAIN callback with the password; the outcome is read from
    // that callback, not from an exception.
    handler.handle(new Callback[] {new NameCallback("user", user), plain});
    return plain.authenticated();
  }

  @Test
  void bindDecidesAuthentication() throws Exception {
    assertTrue(authenticate("alice", "secret"));
    assertFalse(authenticate("alice", "wrong"));
    // An unknown user fails the same way as a wrong password, without throwing.
    assertFalse(authenticate("mallory", "secret"));
  }

  @Test
  void unknownCallbackIsUnsupported() {
    // A callback type the handler does not handle is rejected with UnsupportedCallbackException.
    assertThrows(UnsupportedCallbackException.class,
        () -> handler.handle(new Callback[] {new PasswordCallback("password", false)}));
  }
}
