/*
 * Authenticates SASL PLAIN logins against LDAP: configure reads the server URL, search base and
 * name attribute, and handle takes the name and password from the callbacks and marks the login
 * authenticated only if an LDAP simple bind as that user succeeds. Each check opens and closes its
 * own directory context, so no connection or state is shared between logins.
 */
package io.confluent.security.auth.provider.ldap;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a user name and password (SASL PLAIN style callbacks) by binding to the LDAP server as
 * the entry {@code <user.name.attribute>=<name>,<user.search.base>} with that password.
 */
public class LdapAuthenticateCallbackHandler implements AuthenticateCallbackHandler {

  private static final Logger log = LoggerFactory.getLogger(LdapAuthenticateCallbackHandler.class);

  /**
   * Context.PROVIDER_URL is java.naming.provider.url, so the key is ldap.java.naming.provider.url.
   */
  public static final String PROVIDER_URL_CONFIG = "ldap." + Context.PROVIDER_URL;
  public static final String USER_SEARCH_BASE_CONFIG = "ldap.user.search.base";
  public static final String USER_NAME_ATTRIBUTE_CONFIG = "ldap.user.name.attribute";

  private String providerUrl;
  private String userSearchBase;
  private String userNameAttribute;

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
    providerUrl = (String) configs.get(PROVIDER_URL_CONFIG);
    userSearchBase = (String) configs.get(USER_SEARCH_BASE_CONFIG);
    Object attribute = configs.get(USER_NAME_ATTRIBUTE_CONFIG);
    // Falls back to uid when the attribute key is absent.
    userNameAttribute = attribute == null ? "uid" : (String) attribute;
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    String username = null;
    PlainAuthenticateCallback plainCallback = null;
    // Name and password callbacks may come in any order; any other callback type fails the whole
    // call.
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        username = ((NameCallback) callback).getDefaultName();
      } else if (callback instanceof PlainAuthenticateCallback) {
        plainCallback = (PlainAuthenticateCallback) callback;
      } else {
        throw new UnsupportedCallbackException(callback);
      }
    }
    if (plainCallback != null) {
      // Without a name callback the login is rejected without contacting the server.
      plainCallback.authenticated(username != null && bind(username, plainCallback.password()));
    }
  }

  private boolean bind(String username, char[] password) {
    // An empty password would make a simple bind anonymous, which many servers accept.
    if (password == null || password.length == 0) {
      return false;
    }
    Hashtable<String, Object> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, providerUrl);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    // Escaping keeps the name a single RDN value; e.g. attribute uid, base ou=users,dc=x and name
    // a,b give uid=a\,b,ou=users,dc=x.
    env.put(Context.SECURITY_PRINCIPAL,
        userNameAttribute + "=" + Rdn.escapeValue(username) + "," + userSearchBase);
    env.put(Context.SECURITY_CREDENTIALS, new String(password));
    try {
      // A successful connect and bind is all that is needed, so the context is closed at once;
      // wrong credentials and unreachable servers both throw NamingException and count as a failed
      // login.
      new InitialDirContext(env).close();
      return true;
    } catch (NamingException e) {
      log.debug("LDAP bind failed for user {}", username, e);
      return false;
    }
  }

  @Override
  public void close() {
  }
}
