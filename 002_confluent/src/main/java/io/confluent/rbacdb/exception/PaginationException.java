/*
 * Signals a pagination client error with the given HTTP status, prefixing the message with
 * "Pagination Exception:".
 */
package io.confluent.rbacdb.exception;

import javax.ws.rs.ClientErrorException;

public class PaginationException extends ClientErrorException {

    public PaginationException(String msg, int statusCode) {
        super("Pagination Exception:" + msg, statusCode);
    }
}
