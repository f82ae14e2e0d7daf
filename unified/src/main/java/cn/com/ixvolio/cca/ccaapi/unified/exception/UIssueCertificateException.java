/*
 * Checked exception for a failed certificate issue, with a message and optionally the underlying
 * cause.
 */
package cn.com.ixvolio.cca.ccaapi.unified.exception;

public class UIssueCertificateException extends Exception {

    public UIssueCertificateException(String message) {
        super(message);
    }

    public UIssueCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
