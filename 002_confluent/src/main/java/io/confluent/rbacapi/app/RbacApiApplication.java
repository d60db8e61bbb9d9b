/*
 * Builds and runs the Jetty server for the RBAC API. start creates one connector per listener URI,
 * registers Jackson, the JSON error mapper and the role-binding resource with Jersey, and guards
 * every path with a security handler. That handler sends each request to a bearer or a Basic
 * authenticator, then to a combined login service. The login service hands the work to the JWT
 * service, the PLAIN callback handler or the user file. start sets the server field, and stop,
 * getActualMdsPort and isServerStarted read it.
 */
package io.confluent.rbacapi.app;

import io.confluent.auditlog.emitter.auditlogger.AuditLogger;
import io.confluent.auditlog.emitter.auditlogger.InitParams;
import io.confluent.auditlog.emitter.telemetry.NoOpTelemetry;
import io.confluent.auditlog.emitter.transport.NoOpTransport;
import io.confluent.auditlog.emitter.utils.IdentityParams;
import io.confluent.common.security.jetty.JwtLoginService;
import io.confluent.common.security.jetty.OAuthBearerAuthenticator;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.security.Constraint;
import org.glassfish.jersey.CommonProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The RBAC API: Jetty with Jersey on the configured listeners. A bearer JWT is checked against the
 * JWT provider's keys; any other request needs HTTP Basic credentials of the user store (FILE or
 * LDAP; NONE takes bearer tokens only). The internal admin client, the cluster id and the feature
 * service are not used without a Kafka cluster.
 */
public class RbacApiApplication {
  private static final String REALM = "rbac";

  private final RbacApiAppConfig config;
  private final Authorizer authorizer;
  private final AuthStore authStore;
  private final JwtProvider jwtProvider;
  private final AuthenticateCallbackHandler authenticateCallbackHandler;
  private final AuditLogger auditLogger;
  /**
   * Null until start runs.
   */
  private Server server;

  /**
   * The form without an audit logger: its events are dropped.
   */
  public RbacApiApplication(RbacApiAppConfig config,
                            Authorizer authorizer,
                            AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String metadataClusterId,
                            ConfluentAdmin internalAdminClient,
                            FeatureConfigurationService featureService) {
    // The default audit logger gets a no-op transport and no-op telemetry under the service name
    // cc-rbac.
    this(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler,
        metadataClusterId, internalAdminClient, featureService,
        new AuditLogger(new InitParams(IdentityParams.builder().serviceName("cc-rbac").build(),
            new NoOpTransport(), new NoOpTelemetry())));
  }

  public RbacApiApplication(RbacApiAppConfig config,
                            Authorizer authorizer,
                            AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String metadataClusterId,
                            ConfluentAdmin internalAdminClient,
                            FeatureConfigurationService featureService,
                            AuditLogger auditLogger) {
    this.config = config;
    this.authorizer = authorizer;
    this.authStore = authStore;
    this.jwtProvider = jwtProvider;
    this.authenticateCallbackHandler = authenticateCallbackHandler;
    this.auditLogger = auditLogger;
  }

  public void start() throws Exception {
    server = new Server();
    for (String listener : config.getList(RbacApiAppConfig.LISTENERS_CONFIG)) {
      URI uri = URI.create(listener);
      ServerConnector connector = new ServerConnector(server);
      connector.setHost(uri.getHost());
      connector.setPort(uri.getPort());
      server.addConnector(connector);
    }
    // Jersey's Jackson feature leaves out the module named DefaultScalaModule. The page size
    // default, the page size limit and the page token lifetime come from the app config, and the
    // resource enforces them.
    ResourceConfig resources = new ResourceConfig()
        .register(JacksonFeature.class)
        .property(CommonProperties.JSON_JACKSON_DISABLED_MODULES, "DefaultScalaModule")
        .register(new ErrorMapper())
        .register(new RoleBindingsResource(authorizer, authStore, auditLogger,
            config.getInt(RbacApiAppConfig.DEFAULT_PAGE_SIZE_PROP),
            config.getInt(RbacApiAppConfig.MAX_PAGE_SIZE_PROP),
            config.getInt(RbacApiAppConfig.PAGE_TOKEN_TTL_PROP)));
    // The SECURITY option makes the context wrap its servlets in a security handler, which the
    // next line replaces with the one built here.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
    context.setSecurityHandler(securityHandler());
    context.addServlet(new ServletHolder(new ServletContainer(resources)), "/*");
    server.setHandler(context);
    // Throws if a listener port cannot be bound; by then the server field is already set.
    server.start();
  }

  private ConstraintSecurityHandler securityHandler() {
    // Without a public key path the provider is not configured here; if its authenticator is then
    // null, bearer logins have no service and fail.
    if (config.originals().get(JwtProvider.PUBLIC_KEY_PATH_CONFIG) != null) {
      jwtProvider.configure(config.originals());
    }
    // Only the FILE store gets a HashLoginService that reads users from the configured path; with
    // any other store, Basic logins depend on the callback handler.
    LoginService file = config.getString(RbacApiAppConfig.MDS_USER_STORE_CONFIG)
        .equals(RbacApiAppConfig.MDS_USER_STORE_FILE)
        ? new HashLoginService(REALM, config.getString(RbacApiAppConfig.FILE_LOGIN_PATH_PROP))
        : null;
    LoginService bearer = jwtProvider.authenticator() == null
        ? null : new JwtLoginService(REALM, jwtProvider.authenticator());
    Constraint constraint = new Constraint(REALM, Constraint.ANY_AUTH);
    constraint.setAuthenticate(true);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setConstraint(constraint);
    mapping.setPathSpec("/*");
    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    security.addConstraintMapping(mapping);
    security.setAuthenticator(new BearerOrBasicAuthenticator());
    security.setLoginService(
        new BearerOrBasicLoginService(bearer, file, authenticateCallbackHandler));
    return security;
  }

  public void stop() throws Exception {
    // The server stops first, so no new request can reach the audit logger after it closes.
    server.stop();
    auditLogger.close();
  }

  /** The first listener's port, -1 until the server has started. */
  public int getActualMdsPort() {
    // getLocalPort reports the port actually bound, so a listener with port 0 reports the port the
    // system chose.
    return isServerStarted() ? ((ServerConnector) server.getConnectors()[0]).getLocalPort() : -1;
  }

  public boolean isServerStarted() {
    return server != null && server.isStarted();
  }

  /** A refused request answers its status and message as JSON. */
  private static class ErrorMapper implements ExceptionMapper<WebApplicationException> {
    @Override
    public Response toResponse(WebApplicationException e) {
      // The body is a TreeMap, so its keys are written in sorted order: error_code first, then
      // message, as in {"error_code":404,"message":...}.
      int status = e.getResponse().getStatus();
      return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TreeMap<>(Map.of("error_code", status, "message", e.getMessage()))).build();
    }
  }

  /** Bearer requests go to the bearer authenticator, the rest to HTTP Basic. */
  private static class BearerOrBasicAuthenticator implements Authenticator {
    /**
     * Both delegates receive the same configuration, so they share one login service and one
     * identity service.
     */
    private final OAuthBearerAuthenticator bearer = new OAuthBearerAuthenticator();
    private final BasicAuthenticator basic = new BasicAuthenticator();

    @Override
    public void setConfiguration(AuthConfiguration configuration) {
      bearer.setConfiguration(configuration);
      basic.setConfiguration(configuration);
    }

    @Override
    public String getAuthMethod() {
      // Basic is reported as the method because that is the challenge a request without a token
      // receives.
      return Constraint.__BASIC_AUTH;
    }

    @Override
    public void prepareRequest(ServletRequest request) {
    }

    @Override
    public Authentication validateRequest(ServletRequest request, ServletResponse response,
        boolean mandatory) throws ServerAuthException {
      // requestIsOath decides for each request. A request without a bearer token, including one
      // with no credentials at all, goes to Basic, which asks for credentials when mandatory.
      return bearer.requestIsOath((HttpServletRequest) request)
          ? bearer.validateRequest(request, response, mandatory)
          : basic.validateRequest(request, response, mandatory);
    }

    @Override
    public boolean secureResponse(ServletRequest request, ServletResponse response,
        boolean mandatory, Authentication.User validatedUser) {
      // Nothing is added to responses.
      return true;
    }
  }

  /**
   * A token (no user name) logs in through the JWT service; a user name and password through the
   * PLAIN callback handler (the LDAP store) when there is one, else through the user file.
   */
  private static class BearerOrBasicLoginService extends AbstractLifeCycle
      implements LoginService {
    private final LoginService bearer;
    private final LoginService file;
    private final AuthenticateCallbackHandler handler;
    /**
     * Replaced when Jetty or a caller sets another identity service; doStart hands on whichever
     * one is set by then.
     */
    private IdentityService identityService = new DefaultIdentityService();

    BearerOrBasicLoginService(LoginService bearer, LoginService file,
        AuthenticateCallbackHandler handler) {
      this.bearer = bearer;
      this.file = file;
      this.handler = handler;
    }

    @Override
    protected void doStart() throws Exception {
      // Each sub-service that is present gets the shared identity service and, if it has a life
      // cycle, is started here, which is when HashLoginService loads its user file; a null service
      // is skipped.
      for (LoginService service : new LoginService[] {bearer, file}) {
        if (service != null) {
          service.setIdentityService(identityService);
          if (service instanceof AbstractLifeCycle) {
            ((AbstractLifeCycle) service).start();
          }
        }
      }
    }

    @Override
    public String getName() {
      return REALM;
    }

    @Override
    public UserIdentity login(String username, Object credentials, ServletRequest request) {
      // A user name means Basic credentials, and the callback handler takes precedence over the
      // user file whenever one is supplied.
      if (username != null && handler != null) {
        return handlerLogin(username, credentials);
      }
      // A null user name comes from the bearer path. If the service for either path is missing,
      // the result is null, which rejects the login.
      LoginService service = username == null ? bearer : file;
      return service == null ? null : service.login(username, credentials, request);
    }

    private UserIdentity handlerLogin(String username, Object credentials) {
      // The password is taken from the string form of the credentials.
      PlainAuthenticateCallback password =
          new PlainAuthenticateCallback(credentials.toString().toCharArray());
      try {
        handler.handle(new Callback[] {new NameCallback("user", username), password});
      } catch (Exception e) {
        // Any exception from the handler is treated as a rejected login.
        return null;
      }
      // The login is refused unless the handler marked the callback authenticated.
      if (!password.authenticated()) {
        return null;
      }
      // The identity carries a User-type Kafka principal with the given name and no roles, which
      // is enough for the ANY_AUTH constraint.
      KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, username);
      return identityService.newUserIdentity(new Subject(false, Collections.singleton(principal),
          Collections.emptySet(), Collections.emptySet()), principal, new String[0]);
    }

    @Override
    public boolean validate(UserIdentity user) {
      // Identities are never checked again after login.
      return true;
    }

    @Override
    public IdentityService getIdentityService() {
      return identityService;
    }

    @Override
    public void setIdentityService(IdentityService identityService) {
      this.identityService = identityService;
    }

    @Override
    public void logout(UserIdentity user) {
    }
  }
}
