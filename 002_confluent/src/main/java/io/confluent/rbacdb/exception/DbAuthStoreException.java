/*
 * Unchecked, so store reads can throw it without declaring it; the cause keeps the original
 * failure.
 */
package io.confluent.rbacdb.exception;

/**
 * A read of the role-binding store failed or took too long.
 */
public class DbAuthStoreException extends RuntimeException {

  public DbAuthStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
