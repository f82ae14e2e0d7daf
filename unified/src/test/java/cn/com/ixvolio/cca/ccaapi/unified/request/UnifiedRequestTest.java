/*
 * Checks how the unified request beans turn their fields into strings: the subject's X.500 name,
 * the joined extensions and the validity bounds.
 */
package cn.com.ixvolio.cca.ccaapi.unified.request;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class UnifiedRequestTest {

    /**
     * Bound to UOID so the one helper fills both plain OID items and UExtension, which these calls
     * show is a UOID subtype.
     */
    private static <T extends UOID> T oid(T item, String oid, String value) {
        item.setOid(oid);
        item.setValue(value);
        return item;
    }

    @Test
    void subjectJoinsFilledFieldsThenOidItems() {
        USubject subject = new USubject();
        subject.setCn("vehicle-1");
        // A blank OU is expected to be dropped, since no OU appears in the joined name.
        subject.setOu(" ");
        subject.setO("Volio");
        subject.setC("CN");
        subject.setDc("volio");
        subject.setTelephoneNumber("10086");
        subject.setOidItems(List.of(oid(new UOID(), "2.5.4.45", "vin-1"), oid(new UOID(), "1.2.3.4", "x")));

        assertEquals("CN=vehicle-1,O=Volio,C=CN,DC=volio,telephoneNumber=10086,2.5.4.45=vin-1,1.2.3.4=x", subject.toX500Name());
    }

    @Test
    void extensionsJoinOidAndValueOrAreNull() {
        UCertificateRequest request = new UCertificateRequest();
        // No extensions and an empty list both give null rather than an empty string.
        assertNull(request.getX500Extensions());
        request.setExtensions(List.of());
        assertNull(request.getX500Extensions());

        request.setExtensions(List.of(oid(new UExtension(), "1.2.3", "a"), oid(new UExtension(), "1.2.4", "b")));
        assertEquals("1.2.3=a,1.2.4=b", request.getX500Extensions());
    }

    @Test
    void validityWritesEachBoundAsAnUtcInstant() {
        // The 123 and 456 millisecond parts must survive the round trip, so the written string
        // keeps sub-second precision.
        Date notBefore = new Date(1700000000123L);
        Date notAfter = new Date(1800000000456L);
        UValidity validity = new UValidity();
        validity.setNotBefore(notBefore);
        validity.setNotAfter(notAfter);

        assertEquals(notBefore.toInstant(), Instant.parse(validity.getNotBefore()));
        assertEquals(notAfter.toInstant(), Instant.parse(validity.getNotAfter()));
    }
}
