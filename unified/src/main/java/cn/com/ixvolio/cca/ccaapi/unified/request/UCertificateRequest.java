/*
 * Holds the parts of a certificate request as a data bean. It also renders the subject and the
 * extension list as comma-separated X.500-style strings for callers.
 */
package cn.com.ixvolio.cca.ccaapi.unified.request;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Data;

@Data
public class UCertificateRequest {
    private USubject subject;
    private List<UExtension> extensions;
    private USubjectPublicKey subjectPublicKey;
    private UValidity validity;

    /**
     * Kept out of Jackson serialization. Returns null when no subject is set and otherwise uses
     * the subject's own rendering.
     */
    @JsonIgnore
    public String getX500Subject() {
        return null == subject
                ? null
                : subject.toX500Name();
    }

    @JsonIgnore
    public String getX500Extensions() {
        // A null or empty list yields null, not an empty string. Extensions with oids x and y and
        // values a and b give x=a,y=b.
        if (null == extensions || extensions.size() < 1) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (UExtension ue : extensions) {
            builder.append(ue.getOid()).append("=").append(ue.getValue()).append(",");
        }

        String extensionString = builder.toString();

        // drop the trailing comma
        return extensionString.substring(0, extensionString.length() - 1);
    }
}
