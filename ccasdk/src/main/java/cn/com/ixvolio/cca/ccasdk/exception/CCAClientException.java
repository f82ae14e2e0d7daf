/*
 * Signals failures on the caller's side: a call before init, a request that cannot be built, or a
 * reply that cannot be read.
 */
package cn.com.ixvolio.cca.ccasdk.exception;

/**
 * @Description: Client客户端异常类
 */
public class CCAClientException extends Exception {

    public CCAClientException(String mess, Throwable cause) {
        super(mess, cause);
    }

    public CCAClientException(String mess) {
        super(mess);
    }
}
