/*
 * Carries the ret result code that the response types inherit; it defaults to zero.
 */
package cn.com.ixvolio.cca.ccaapi.unified.response;

import lombok.Data;

@Data
public class UBaseResponse {

    protected int ret = 0;
}
