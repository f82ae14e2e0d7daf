/*
 * Update request that carries a template id, certificate request data, the signing certificate
 * serial and user data.
 */
package cn.com.ixvolio.cca.ccaapi.unified.request;

import lombok.Data;

@Data
public class UUpdateRequest {
    private String templateId;
    private UCertificateRequest certificateRequest;
    private String signingCertificateSerial;
    private UUserData userData;
}
