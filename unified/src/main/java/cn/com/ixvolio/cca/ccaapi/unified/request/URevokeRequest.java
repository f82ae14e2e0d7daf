/*
 * Revocation request naming the template and the serial of the signing certificate.
 */
package cn.com.ixvolio.cca.ccaapi.unified.request;

import lombok.Data;

/**
 * @Description: 证书吊销请求
 */
@Data
public class URevokeRequest {
    private String templateId;
    private String signingCertificateSerial;
    private UUserData userData;
}
