/*
 * Stands in for the maker's HTTP library (jcee-common), which can't be had: only what CCAClient calls.
 */
package cn.com.ixvolio.jcee.common.base.http;

public class XHttpResponse {

    private final int statusCode;
    private final String body;

    XHttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    // when the HTTP status is not 2xx
    public boolean isFailed() {
        return statusCode / 100 != 2;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public String getStringResponse() {
        return body;
    }
}
