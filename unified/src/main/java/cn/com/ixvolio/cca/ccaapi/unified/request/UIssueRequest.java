/*
 * Issue request that pairs a template id with certificate request data and user data.
 */
package cn.com.ixvolio.cca.ccaapi.unified.request;

import lombok.Data;

@Data
public class UIssueRequest {
    private String templateId;
    private UCertificateRequest certificateRequest;
    private UUserData userData;
}
