/*
 * Adds signing and encryption certificates and an encryption private key, all as strings, to the
 * inherited ret code.
 */
package cn.com.ixvolio.cca.ccaapi.unified.response;

import lombok.Data;

@Data
public class UIssueResponse extends UBaseResponse {

    private String signingCertificate;
    private String encryptionCertificate;
    private String encryptionPrivateKey;
}
