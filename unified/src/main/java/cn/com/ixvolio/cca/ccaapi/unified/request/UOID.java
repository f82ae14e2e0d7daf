/*
 * Pairs an OID with its string value; Lombok generates the accessors.
 */
package cn.com.ixvolio.cca.ccaapi.unified.request;

import lombok.Data;

@Data
public class UOID {
    private String oid;
    private String value;
}
