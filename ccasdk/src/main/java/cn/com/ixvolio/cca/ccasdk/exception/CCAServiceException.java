/*
 * Signals failures from the service: HTTP transport errors, failed responses or a non-zero ret
 * code.
 */
package cn.com.ixvolio.cca.ccasdk.exception;

/**
 * 证书服务异常类
 */
public class CCAServiceException extends Exception {
    public CCAServiceException(String mess, Throwable cause) {
        super(mess, cause);
    }

    public CCAServiceException(String mess) {
        super(mess);
    }
}
