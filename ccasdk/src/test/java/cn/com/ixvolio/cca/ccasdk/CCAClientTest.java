package cn.com.ixvolio.cca.ccasdk;

import cn.com.ixvolio.cca.ccaapi.unified.request.UCertificateRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.UIssueRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.URevokeRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.USubject;
import cn.com.ixvolio.cca.ccaapi.unified.request.USubjectPublicKey;
import cn.com.ixvolio.cca.ccaapi.unified.request.UUpdateRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.UValidity;
import cn.com.ixvolio.cca.ccaapi.unified.response.UIssueResponse;
import cn.com.ixvolio.cca.ccaservice.CCAService;
import cn.com.ixvolio.cca.ccasdk.exception.CCAClientException;
import cn.com.ixvolio.cca.ccasdk.exception.CCAServiceException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CCAClientTest {

    private static final String APP_KEY = "test-key";
    private static final String APP_SECRET = "test-secret";
    /**
     * Must name the same attributes in the same order as issueRequest sets on USubject, since the
     * issued subject is compared against it.
     */
    private static final String SUBJECT = "CN=车辆-1,O=Volio,C=CN";
    /**
     * The two bounds are 31,536,000,000 ms apart, exactly 365 days, and both are whole seconds, so
     * a certificate's second-granular time fields hold them unchanged.
     */
    private static final Date NOT_BEFORE = new Date(1765000000000L);
    private static final Date NOT_AFTER = new Date(1796536000000L);

    private static HttpServer server;
    private static String url;
    private static CCAClient client;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the server pick a free port, which the next line reads back from its bound
        // address.
        server = CCAService.start(0, APP_KEY, APP_SECRET);
        url = "http://localhost:" + server.getAddress().getPort();
        client = client(url, APP_SECRET);
    }

    @AfterAll
    static void stopService() {
        server.stop(0);
    }

    /**
     * Init runs before the client is returned, since a call on an uninitialised client throws
     * CCAClientException, as callBeforeInitIsRefused checks.
     */
    private static CCAClient client(String serviceUrl, String appSecret) {
        CCAClient client = new CCAClient(serviceUrl);
        client.init(APP_KEY, appSecret);
        return client;
    }

    private static UIssueRequest issueRequest(KeyPair keyPair) {
        USubject subject = new USubject();
        subject.setCn("车辆-1");
        subject.setO("Volio");
        subject.setC("CN");
        UValidity validity = new UValidity();
        validity.setNotBefore(NOT_BEFORE);
        validity.setNotAfter(NOT_AFTER);
        USubjectPublicKey publicKey = new USubjectPublicKey();
        // getEncoded on the public key gives its X.509 SubjectPublicKeyInfo DER, which the service
        // decodes from this Base64 field.
        publicKey.setPublicKey(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        UCertificateRequest certificateRequest = new UCertificateRequest();
        certificateRequest.setSubject(subject);
        certificateRequest.setValidity(validity);
        certificateRequest.setSubjectPublicKey(publicKey);
        UIssueRequest request = new UIssueRequest();
        request.setTemplateId("vehicle");
        request.setCertificateRequest(certificateRequest);
        return request;
    }

    private static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    private static KeyPair keyPair() throws Exception {
        return KeyPairGenerator.getInstance("EC").generateKeyPair();
    }

    /**
     * Issues a new certificate and returns its serial as lowercase hex, the form update and revoke
     * requests carry.
     */
    private static String issuedSerial() throws Exception {
        UIssueResponse response = client.issueCertificate(issueRequest(keyPair()));
        return certificate(response.getSigningCertificate()).getSerialNumber().toString(16);
    }

    @Test
    void issueCertifiesTheRequestAndAnEncryptionKeyAndLogsNeither() throws Exception {
        StringBuilder logged = new StringBuilder();
        Logger logger = Logger.getLogger(CCAClient.class.getName());
        // FINE lets debug records through; the filter copies each record's message text and
        // returns false, so nothing reaches a handler yet the text is captured.
        logger.setLevel(Level.FINE);
        logger.setFilter(record -> {
            logged.append(record.getMessage());
            return false;
        });
        KeyPair keyPair = keyPair();
        UIssueResponse response = client.issueCertificate(issueRequest(keyPair));

        X509Certificate signing = certificate(response.getSigningCertificate());
        assertEquals(new X500Principal(SUBJECT), signing.getSubjectX500Principal());
        assertArrayEquals(keyPair.getPublic().getEncoded(), signing.getPublicKey().getEncoded());
        // Compared in whole seconds because certificate validity times carry no milliseconds.
        assertEquals(NOT_BEFORE.getTime() / 1000, signing.getNotBefore().getTime() / 1000);
        assertEquals(NOT_AFTER.getTime() / 1000, signing.getNotAfter().getTime() / 1000);

        X509Certificate encryption = certificate(response.getEncryptionCertificate());
        // Signing with the returned private key and verifying with the encryption certificate's
        // key proves both belong to one pair; no update call is made, so the signature covers
        // empty data.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(response.getEncryptionPrivateKey()))));
        byte[] signed = signature.sign();
        signature.initVerify(encryption.getPublicKey());
        assertTrue(signature.verify(signed));
        // the response data, which holds the private key
        assertFalse(logged.toString().contains(
                Base64.getEncoder().encodeToString(new ObjectMapper().writeValueAsBytes(response))));
    }

    /**
     * The update reuses the certificate request built for a fresh key pair, so the returned
     * certificate must carry that new key, not the one first issued.
     */
    @Test
    void updateIssuesANewCertificateForTheNewKey() throws Exception {
        KeyPair newKeyPair = keyPair();
        UUpdateRequest request = new UUpdateRequest();
        request.setCertificateRequest(issueRequest(newKeyPair).getCertificateRequest());
        request.setSigningCertificateSerial(issuedSerial());

        X509Certificate updated = certificate(client.updateCertificate(request).getSigningCertificate());
        assertArrayEquals(newKeyPair.getPublic().getEncoded(), updated.getPublicKey().getEncoded());
    }

    @Test
    void revokeOfAnIssuedSerialAnswersRetZero() throws Exception {
        URevokeRequest request = new URevokeRequest();
        request.setSigningCertificateSerial(issuedSerial());
        assertEquals(0, client.revokeCertificate(request).getRet());
    }

    @Test
    void callBeforeInitIsRefused() {
        assertThrows(CCAClientException.class, () -> new CCAClient(url).issueCertificate(new UIssueRequest()));
    }

    /**
     * A wrong secret makes the service reject the request signature before it reads requestData,
     * so an empty UUpdateRequest is enough, and the service's error text must reach the exception
     * message.
     */
    @Test
    void serviceRefusalCarriesItsError() {
        CCAServiceException e = assertThrows(CCAServiceException.class,
                () -> client(url, "wrong-secret").updateCertificate(new UUpdateRequest()));
        assertTrue(e.getMessage().contains("signature does not match"));
    }

    @Test
    void httpFailureAndNoServerAreServiceErrorsABodyNotJsonAClientError() throws Exception {
        // An extra path segment on the base URL sends the call to a path the service does not
        // serve, so the 404 status must appear in the message.
        CCAServiceException e = assertThrows(CCAServiceException.class,
                () -> client(url + "/nowhere", APP_SECRET).issueCertificate(new UIssueRequest()));
        assertTrue(e.getMessage().contains("404"));

        int freePort;
        // Binding port 0 and closing the socket yields a port that is very likely free, so
        // connecting there is refused and surfaces as a service error.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        assertThrows(CCAServiceException.class,
                () -> client("http://localhost:" + freePort, APP_SECRET).issueCertificate(new UIssueRequest()));

        // This context answers 200 with no body (length -1), so a reply that arrives but cannot be
        // parsed as JSON must be a client error; the context stays on the shared server for the
        // rest of the run.
        server.createContext("/empty", exchange -> exchange.sendResponseHeaders(200, -1));
        assertThrows(CCAClientException.class,
                () -> client(url + "/empty", APP_SECRET).issueCertificate(new UIssueRequest()));
    }
}
