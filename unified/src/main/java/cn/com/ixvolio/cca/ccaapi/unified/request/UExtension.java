/*
 * Adds a name and a criticality flag to the inherited oid and value.
 */
package cn.com.ixvolio.cca.ccaapi.unified.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UExtension extends UOID {
    private String name;
    private boolean critical;
}
