/*
 * Authenticates Jetty requests by bearer token. When authentication is mandatory, it reads the
 * token from the Authorization header, a cookie or a query parameter through OAuthRequestData,
 * reconciles these sources and hands the chosen token to the configured login service. A returned
 * identity becomes a UserAuthentication, and each rejection ends with a 401 response built by
 * sendError.
 */
package io.confluent.common.security.jetty;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

public class OAuthBearerAuthenticator  extends LoginAuthenticator {

  public static final String ACCESS_TOKEN = "access_token";
  public static final String BEARER_KEYWORD = "Bearer";
  public static final String AUTH_TOKEN = "auth_token";

  /**
   * Each code renders as a quoted attribute; INVALID_TOKEN yields error="invalid_token".
   */
  private enum ErrorCode {
    INVALID_REQUEST("invalid_request"),
    INVALID_TOKEN("invalid_token");


    final String error;

    ErrorCode(String value) {
      error = value;
    }

    public String asHeaderAttribute() {
      return "error=\"" + error + '"';
    }
  }

  @Override
  public String getAuthMethod() {
    return "BEARER";
  }

  @Override
  public Authentication validateRequest(final ServletRequest req,
                                        final ServletResponse res,
                                        final boolean mandatory) throws ServerAuthException {
    // if authentication is not mandatory, defer it
    if (!mandatory) {
      // Optional requests are deferred before any token source is read.
      return new DeferredAuthentication(this);
    }

    final HttpServletResponse response = (HttpServletResponse) res;

    OAuthRequestDataFactory oAuthRequestDataFactory = OAuthRequestDataFactory.getInstance();
    OAuthRequestData authRequestData = oAuthRequestDataFactory.getOAuthRequestData((HttpServletRequest) req);

    // Get the three different places we can find the JWT token
    String tokenFromHeader = authRequestData.tokenFromAuthHeader();
    String tokenFromCookie = authRequestData.tokenFromCookie();
    String tokenFromQueryParam = authRequestData.tokenFromQueryParam();

    // Pick header if exists, or the cookie
    String tokenToUse = tokenFromHeader != null ? tokenFromHeader : tokenFromCookie;

    // Check what combination we have, bail out if an illegal combination of settings
    if (tokenToUse == null) {
      // No token in any of the three places is rejected as invalid_request.
      if (tokenFromQueryParam == null) {
        return sendError(response, ErrorCode.INVALID_REQUEST);
      } else {
        tokenToUse = tokenFromQueryParam;
        // And fail if the header specifies some other auth type
        if (authRequestData.authHeaderSpecifiesSomeOtherAuthType()) {
          return sendError(response, ErrorCode.INVALID_REQUEST);
        }
      }
    } else {
      if (tokenFromQueryParam != null) {
        // A query token must equal the header or cookie token exactly, otherwise the request is
        // rejected.
        if (!tokenToUse.equals(tokenFromQueryParam)) {
          return sendError(response, ErrorCode.INVALID_REQUEST);
        }
      }
    }

    // set private cache control header when the token is obtained via query param
    if (tokenFromQueryParam != null) {
      // Any token in the URL marks the response private, even when it matched the header token.
      response.setHeader(HttpHeader.CACHE_CONTROL.toString(), "private");
    }

    // login a user associated with the passed in token
    final UserIdentity user = getLoginService().login(null, tokenToUse, req);
    if (user != null) {
      return new UserAuthentication(getAuthMethod(), user);
    }

    // A response flagged as deferred gets no error written; the caller sees UNAUTHENTICATED
    // instead.
    if (DeferredAuthentication.isDeferred(response)) {
      return Authentication.UNAUTHENTICATED;
    }
    return sendError(response, ErrorCode.INVALID_TOKEN);
  }

  public boolean requestIsOath(final HttpServletRequest request) {
    final OAuthRequestDataFactory oAuthRequestDataFactory = OAuthRequestDataFactory.getInstance();
    final OAuthRequestData authRequestData = oAuthRequestDataFactory.getOAuthRequestData(request);
    return authRequestData.isOathRequest();
  }

  /**
   * For realm "api" and INVALID_REQUEST the message is: Bearer
   * realm="api",error="invalid_request". An IOException from sendError is rethrown as
   * ServerAuthException.
   */
  private Authentication sendError(
      final HttpServletResponse response,
      final ErrorCode error) throws ServerAuthException {

    StringBuilder value = new StringBuilder()
        .append("Bearer realm=\"")
        .append(getLoginService().getName())
        .append('"');

    if (error != null) {
      value.append(',')
          .append(error.asHeaderAttribute());
    }

    try {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, value.toString());
    } catch (IOException e) {
      throw new ServerAuthException(e);
    }
    return Authentication.SEND_FAILURE;
  }


  @Override
  public boolean secureResponse(ServletRequest request,
                                ServletResponse response,
                                boolean mandatory,
                                Authentication.User validatedUser) {
    // Every response passes unchanged; nothing is added after the request is handled.
    return true;
  }
}
