/*
 * Stands in for the maker's HTTP library (jcee-common), which can't be had: only what CCAClient calls.
 */
package cn.com.ixvolio.jcee.common.base.http;

// thrown when the server can't be reached or the exchange breaks
public class HttpException extends Exception {

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
