/*
 * Chains three calls on one initialised client: the issued certificate's serial, written in hex,
 * names what the update replaces, and the updated certificate's serial names what is revoked. Each
 * step decodes the returned signing certificate from Base64 DER to read its serial and subject,
 * and each request carries its own freshly generated key.
 */
package cn.com.ixvolio.cca.example;

import cn.com.ixvolio.cca.ccaapi.unified.request.UCertificateRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.UIssueRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.URevokeRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.USubject;
import cn.com.ixvolio.cca.ccaapi.unified.request.USubjectPublicKey;
import cn.com.ixvolio.cca.ccaapi.unified.request.UUpdateRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.UValidity;
import cn.com.ixvolio.cca.ccaapi.unified.response.UIssueResponse;
import cn.com.ixvolio.cca.ccasdk.CCAClient;

import java.io.ByteArrayInputStream;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;

/**
 * Issues, updates, then revokes a certificate. Arguments: the service URL, app key and app secret.
 */
public class CCAExample {

    /**
     * Missing arguments end in an ArrayIndexOutOfBoundsException before any call is made.
     */
    public static void main(String[] args) throws Exception {
        CCAClient client = new CCAClient(args[0]);
        // Init must come before any call; an uninitialised client throws CCAClientException.
        client.init(args[1], args[2]);

        UIssueRequest issueRequest = new UIssueRequest();
        issueRequest.setTemplateId("vehicle");
        issueRequest.setCertificateRequest(certificateRequest());
        X509Certificate issued = signingCertificate(client.issueCertificate(issueRequest));
        System.out.println("issued: subject " + issued.getSubjectX500Principal()
                + ", serial " + issued.getSerialNumber().toString(16));

        UUpdateRequest updateRequest = new UUpdateRequest();
        // A new request, and so a new key pair, rather than the one used for the issue.
        updateRequest.setCertificateRequest(certificateRequest());
        // toString(16) writes the serial as lowercase hex with no prefix or leading zeros.
        updateRequest.setSigningCertificateSerial(issued.getSerialNumber().toString(16));
        X509Certificate updated = signingCertificate(client.updateCertificate(updateRequest));
        System.out.println("updated: serial " + updated.getSerialNumber().toString(16));

        URevokeRequest revokeRequest = new URevokeRequest();
        revokeRequest.setSigningCertificateSerial(updated.getSerialNumber().toString(16));
        System.out.println("revoked: ret " + client.revokeCertificate(revokeRequest).getRet());
    }

    // a request for a new EC key, valid from now for a year
    private static UCertificateRequest certificateRequest() throws Exception {
        USubject subject = new USubject();
        subject.setCn("vehicle-0001");
        subject.setO("Volio");
        subject.setC("CN");

        // The one calendar is read for notBefore and then moved on a year, so both bounds share
        // the same time of day.
        Calendar calendar = Calendar.getInstance();
        UValidity validity = new UValidity();
        validity.setNotBefore(calendar.getTime());
        // Adding a year to 29 February lands on 28 February, as Calendar clamps the day to the
        // month's length.
        calendar.add(Calendar.YEAR, 1);
        validity.setNotAfter(calendar.getTime());

        USubjectPublicKey publicKey = new USubjectPublicKey();
        // Only the public key, as Base64 of its X.509 encoding, goes into the request.
        publicKey.setPublicKey(Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded()));

        UCertificateRequest request = new UCertificateRequest();
        request.setSubject(subject);
        request.setValidity(validity);
        request.setSubjectPublicKey(publicKey);
        return request;
    }

    private static X509Certificate signingCertificate(UIssueResponse response) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(response.getSigningCertificate())));
    }
}
