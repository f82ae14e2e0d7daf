/*
 * Checked exception for a failed certificate revocation, with a message and optionally the
 * underlying cause.
 */
package cn.com.ixvolio.cca.ccaapi.unified.exception;

public class URevokeCertificateException extends Exception {
    public URevokeCertificateException(String message) {
        super(message);
    }

    public URevokeCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
