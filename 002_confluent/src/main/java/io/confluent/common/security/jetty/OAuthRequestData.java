/*
 * Pulls a bearer token out of an incoming servlet request when the object is built. It reads the
 * Authorization header, the request's cookies and the query parameter once and keeps each result
 * in a final field. Blank values become null everywhere, so callers only test for null. The
 * getters and the two predicates then read those fields without touching the request again.
 */
package io.confluent.common.security.jetty;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpHeader;

/**
 * The places a request can carry a bearer token: the Authorization header, the auth_token cookie
 * and the access_token query parameter.
 */
public class OAuthRequestData {

  private final String authHeader;
  private final String tokenFromAuthHeader;
  private final String tokenFromCookie;
  private final String tokenFromQueryParam;

  public OAuthRequestData(final HttpServletRequest request) {
    authHeader = request.getHeader(HttpHeader.AUTHORIZATION.asString());
    // The header must start with the keyword in any case and then either end or go on with
    // whitespace: "Bearer abc" gives "abc", and "bearer   " trims to empty and so gives null.
    tokenFromAuthHeader = isBearerHeader() ? nonEmpty(
        authHeader.substring(OAuthBearerAuthenticator.BEARER_KEYWORD.length()).trim()) : null;
    String cookieToken = null;
    if (request.getCookies() != null) {
      for (Cookie cookie : request.getCookies()) {
        // When several cookies carry this name the last one wins, even if its value is empty.
        if (OAuthBearerAuthenticator.AUTH_TOKEN.equals(cookie.getName())) {
          cookieToken = nonEmpty(cookie.getValue());
        }
      }
    }
    tokenFromCookie = cookieToken;
    tokenFromQueryParam = nonEmpty(request.getParameter(OAuthBearerAuthenticator.ACCESS_TOKEN));
  }

  public String tokenFromAuthHeader() {
    return tokenFromAuthHeader;
  }

  public String tokenFromCookie() {
    return tokenFromCookie;
  }

  public String tokenFromQueryParam() {
    return tokenFromQueryParam;
  }

  /**
   * True when an Authorization header is present with a scheme other than Bearer.
   */
  public boolean authHeaderSpecifiesSomeOtherAuthType() {
    return authHeader != null && !isBearerHeader();
  }

  /**
   * True when the request carries a bearer token in any of the three places.
   */
  public boolean isOathRequest() {
    return tokenFromAuthHeader != null || tokenFromCookie != null || tokenFromQueryParam != null;
  }

  private boolean isBearerHeader() {
    String keyword = OAuthBearerAuthenticator.BEARER_KEYWORD;
    // "Bearerx" fails the whitespace test, so it counts as some other auth type rather than as a
    // bearer header.
    return authHeader != null && authHeader.regionMatches(true, 0, keyword, 0, keyword.length())
        && (authHeader.length() == keyword.length()
            || Character.isWhitespace(authHeader.charAt(keyword.length())));
  }

  private static String nonEmpty(String value) {
    return value == null || value.isEmpty() ? null : value;
  }
}
