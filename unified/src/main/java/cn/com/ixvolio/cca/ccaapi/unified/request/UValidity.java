/*
 * Holds a certificate validity window as two strings. Both Date setters route through setDate,
 * which renders the instant in UTC with milliseconds and a literal Z suffix, so the two bounds
 * always share one format.
 */
package cn.com.ixvolio.cca.ccaapi.unified.request;

import java.util.Date;

import lombok.Data;
import org.apache.commons.lang3.time.DateFormatUtils;

@Data
public class UValidity {
    /**
     * 证书generalizedTime类型的起始时间，格式为yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    private String notBefore;
    /**
     * 证书generalizedTime类型的终止时间，格式为yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    private String notAfter;

    public void setNotBefore(Date date) {
        setDate(false,date);
    }

    public void setNotAfter(Date date) {
        setDate(true,date);
    }

    /**
     * 设置日期
     * @param isNotAfter 为true时，是 notAfter；为false时，是 notBefore
     * @param date 要设置的日期
     * */
    private void setDate(boolean isNotAfter, Date date){
        //规范的日期格式为：yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        // The flag picks the field. For example, the epoch instant becomes
        // 1970-01-01T00:00:00.000Z whatever the JVM time zone.
        if (isNotAfter) {
            this.notAfter = DateFormatUtils.formatUTC(date, pattern);
        } else {
            this.notBefore = DateFormatUtils.formatUTC(date, pattern);
        }
    }

}
