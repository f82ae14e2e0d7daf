/*
 * Carries one user id; Lombok @Data generates its getters and setters.
 */
package cn.com.ixvolio.cca.ccaapi.unified.request;

import lombok.Data;

@Data
public class UUserData {
    private String userId;
}
