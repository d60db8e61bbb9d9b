package io.confluent.common.security.jetty;

import io.confluent.common.security.auth.JwtPrincipal;
import io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticator;
import io.confluent.kafka.clients.plugins.auth.jwt.PublicKeyJwks;
import io.confluent.kafka.clients.plugins.auth.jwt.PublicKeyVerificationKeyResolver;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty login service that accepts a signed JWT as the credential and turns its scope into the
 * user's roles.
 */
public class JwtLoginService extends AbstractLifeCycle implements LoginService {

  private static final Logger log =
      LoggerFactory.getLogger(JwtLoginService.class);

  private static final String rolesClaimDefault = "clusters";

  /**
   * Name to identify the active context
   */
  private final String realmName;

  /**
   * Identifies the claim embedded in the JWT that stores the Roles.
   * Example: Clusters
   */
  private final String rolesClaim;

  /**
   * JWT Authenticator
   */
  transient private JwtAuthenticator authenticator;

  /**
   * Controls user-identity lifecycle
   */
  transient private IdentityService identityService;

  public JwtLoginService(final String realmName,
                         final String jwtIssuer,
                         final String publicKeyPath,
                         final String rolesClaim) {
    // Only the path is checked here; a null issuer or roles claim is passed on as given, and this
    // constructor does not fall back to the default roles claim.
    Objects.requireNonNull(publicKeyPath, "public key path must not be null");
    this.realmName = realmName;
    this.rolesClaim = rolesClaim;
    Collection<PublicKey> publicKeys = null;
    try {
      publicKeys = PublicKeyJwks.loadPublicKey(publicKeyPath);
    } catch (final IOException e) {
      // The IOException is not chained, so only the path appears in the resulting error.
      throw new ConfigException("Failed to load public keys at " + publicKeyPath);
    }
    this.authenticator = new JwtAuthenticator(
        jwtIssuer,
        new PublicKeyVerificationKeyResolver(new PublicKeyJwks(publicKeys))
    );
  }

  public JwtLoginService(final String realmName,
                         final String jwtIssuer,
                         final List<PublicKey> publicKeys,
                         final String rolesClaim) {
    // Delegates so that a null roles claim falls back to the default claim, unlike the key-path
    // constructor.
    this(realmName,
        rolesClaim,
        new JwtAuthenticator(jwtIssuer, new PublicKeyVerificationKeyResolver(new PublicKeyJwks(publicKeys)))
    );
  }

  /**
   * @param realmName The security realm name
   * @param rolesClaim The path within the JWT where roles are found
   * @param authenticator The authenticator with which to verify tokens
   */
  public JwtLoginService(final String realmName,
                         final String rolesClaim,
                         final JwtAuthenticator authenticator) {
    Objects.requireNonNull(authenticator, "authenticator must not be null");
    this.realmName = realmName;
    this.rolesClaim = rolesClaim == null ? rolesClaimDefault : rolesClaim;
    this.authenticator = authenticator;
  }

  public JwtLoginService(final String realmName,
                         final JwtAuthenticator authenticator) {
    this(realmName, rolesClaimDefault, authenticator);
  }

  /**
   * A user counts as a JWT user only if its subject holds at least one JwtPrincipal, as added in
   * login.
   */
  static boolean isJwtUser(UserIdentity user) {
    return !user.getSubject().getPrincipals(JwtPrincipal.class).isEmpty();
  }

  @Override
  protected void doStart() throws Exception {
    super.doStart();
    // Keeps an identity service set before start, and only creates a default one when none was
    // set.
    if (identityService == null) {
      identityService = new DefaultIdentityService();
    }
  }

  @Override
  public String getName() {
    return realmName;
  }

  /**
   * Authenticate the jwt passed as token.
   * If authentication is successful, a UserIdentity
   * object will be returned. If authentication is not
   * successful, null is returned.
   *
   * @param username Username is not used in the method
   * @param credentials the jwt. Expected as a String
   * @return a UserIdentity object if successful and null if not successful
   */
  @Override
  public UserIdentity login(final String username,
                            final Object credentials,
                            final ServletRequest request) {
    try {
      log.debug("Processing new Jwt login request.");
      // A credential that is not a String throws here and is caught below, so the login returns
      // null.
      final String bearerToken = (String) credentials;
      final OAuthBearerToken idToken = authenticator.login(bearerToken, rolesClaim);
      log.debug("Processing login for JwtClaims : {}", idToken);
      final Subject subject = new Subject();
      final JwtPrincipal principal = new JwtPrincipal(idToken);
      subject.getPrincipals().add(principal);
      // Roles come from the token's scope, which the authenticator fills from the configured roles
      // claim.
      String[] roles = idToken.scope().toArray(new String[0]);
      return identityService.newUserIdentity(subject, principal, roles);
    } catch (final Exception e) {
      log.debug("Exception", e);
      return null;
    }
  }

  @Override
  public boolean validate(UserIdentity user) {
    // Always true, so a user accepted once is never checked again here, even after the token
    // expires.
    return true; // this is handled already in login
  }

  @Override
  public IdentityService getIdentityService() {
    return identityService;
  }

  @Override
  public void setIdentityService(IdentityService service) {
    this.identityService = service;
  }

  @Override
  public void logout(UserIdentity user) {
    // nothing to do here.
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final JwtLoginService that = (JwtLoginService) o;
    // Compares by issuer rather than by authenticator instance, so services with different keys
    // but the same realm, issuer and claim are equal.
    return Objects.equals(realmName, that.realmName)
        && Objects.equals(authenticator.issuer(), that.authenticator.issuer())
        && Objects.equals(rolesClaim, that.rolesClaim);
  }

  @Override
  public int hashCode() {
    return Objects.hash(realmName, authenticator.issuer(), rolesClaim);
  }


}
