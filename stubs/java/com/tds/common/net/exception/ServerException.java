// Stand-in for the modules' common library: an HTTP status of 400 or more, with the error body.
package com.tds.common.net.exception;

public class ServerException extends Exception {

    public final int statusCode;
    public final String responseBody;

    public ServerException(int statusCode, String responseBody) {
        super("HTTP " + statusCode + ": " + responseBody);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }
}
