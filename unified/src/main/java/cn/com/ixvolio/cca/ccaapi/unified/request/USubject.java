/*
 * Builds an X.500-style subject string from optional distinguished-name attributes. toX500Name
 * writes each non-blank field as KEY=value plus a comma, in a fixed order. It then appends every
 * extra oid/value pair and strips the trailing comma.
 */
package cn.com.ixvolio.cca.ccaapi.unified.request;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class USubject {
    private String cn;
    private String ou;
    private String o;
    private String l;
    private String st;
    private String c;
    private String e;
    private String sn;
    private String dc;
    private String street;
    private String uid;
    private String member;
    private String title;
    private String telephoneNumber;
    private String businessCategory;
    /**
     * Extra attributes placed after the named fields, written as oid=value with no blank check.
     */
    private List<UOID> oidItems;

    public String toX500Name() {
        final String comma = ",";
        StringBuilder builder = new StringBuilder();
        builder.append(fillX500Name("CN", cn));
        builder.append(fillX500Name("OU", ou));
        builder.append(fillX500Name("O", o));
        builder.append(fillX500Name("L", l));
        builder.append(fillX500Name("ST", st));
        builder.append(fillX500Name("C", c));
        builder.append(fillX500Name("E", e));
        builder.append(fillX500Name("SN", sn));
        builder.append(fillX500Name("DC", dc));
        builder.append(fillX500Name("street", street));
        builder.append(fillX500Name("uid", uid));
        builder.append(fillX500Name("member", member));
        builder.append(fillX500Name("title", title));
        builder.append(fillX500Name("telephoneNumber", telephoneNumber));
        builder.append(fillX500Name("businessCategory", businessCategory));
        builder.append(fillOIDX500Name());
        String finalSubject = builder.toString();

        // drop the trailing comma
        int lastCommaIndex = finalSubject.lastIndexOf(comma);
        // Every appended item ends with a comma, so the last comma is the trailing one. With
        // cn=demo and c=CN the builder holds CN=demo,C=CN, and the result is CN=demo,C=CN. When
        // nothing was appended there is no comma, so an empty string is returned.
        if (-1 != lastCommaIndex) {
            finalSubject = finalSubject.substring(0, lastCommaIndex);
        }

        return finalSubject;
    }

    private String fillOIDX500Name() {
        final String comma = ",";
        String x500Item = "";
        if (null != oidItems && oidItems.size() > 0) {
            for (UOID oid : oidItems) {
                x500Item = x500Item + oid.getOid() + "=" + oid.getValue() + comma;
            }
        }
        return x500Item;
    }

    private String fillX500Name(String item, String value) {
        final String comma = ",";
        String x500Item = "";
        // Null, empty and whitespace-only values are skipped, so they add neither key nor comma.
        if (StringUtils.isNotBlank(value)) {
            x500Item = item + "=" + value + comma;
        }
        return x500Item;
    }
}
