package cn.com.ixvolio.cca.ccaapi.unified.request;

import lombok.Data;

/**
 * Base64 of the DER SubjectPublicKeyInfo to be certified
 */
@Data
public class USubjectPublicKey {
    /**
     * Holds text only; nothing here decodes or checks the Base64.
     */
    private String publicKey;
}
