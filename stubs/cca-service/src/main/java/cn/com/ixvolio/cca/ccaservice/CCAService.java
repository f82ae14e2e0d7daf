/*
 * Stands in for the VehicleCCA service, which is not here: it serves what CCAClient sends and reads.
 */
package cn.com.ixvolio.cca.ccaservice;

import cn.com.ixvolio.cca.ccaapi.unified.exception.UIssueCertificateException;
import cn.com.ixvolio.cca.ccaapi.unified.exception.URevokeCertificateException;
import cn.com.ixvolio.cca.ccaapi.unified.request.UCertificateRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.UExtension;
import cn.com.ixvolio.cca.ccaapi.unified.request.UIssueRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.URevokeRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.UUpdateRequest;
import cn.com.ixvolio.cca.ccaapi.unified.response.UBaseResponse;
import cn.com.ixvolio.cca.ccaapi.unified.response.UIssueResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CCAService implements HttpHandler {

    private final String appKey;
    private final String appSecret;
    private final KeyPairGenerator keyPairGenerator;
    private final KeyPair caKeyPair;
    private final X500Name caName = new X500Name("CN=VehicleCCA stand-in CA");
    private final SecureRandom random = new SecureRandom();
    // serial of each certificate issued -> whether it is revoked; used by the server's one thread
    private final Map<BigInteger, Boolean> revoked = new HashMap<>();
    private final ObjectMapper objectMapper = new ObjectMapper();

    public CCAService(String appKey, String appSecret) throws GeneralSecurityException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        keyPairGenerator = KeyPairGenerator.getInstance("EC");
        keyPairGenerator.initialize(256);
        caKeyPair = keyPairGenerator.generateKeyPair();
    }

    // serves on the loopback address; port 0 takes a free one
    public static HttpServer start(int port, String appKey, String appSecret) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", new CCAService(appKey, appSecret));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("VehicleCCA stand-in serving http://localhost:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String job = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        if (!job.matches("issue|update|revoke")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        Map<String, Object> answer = new HashMap<>();
        try {
            Map<String, String> params = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
            }
            authenticate(params);
            String requestData = new String(Base64.getDecoder().decode(params.get("requestData")), UTF_8);
            Object response;
            if ("issue".equals(job)) {
                response = issue(objectMapper.readValue(requestData, UIssueRequest.class).getCertificateRequest());
            } else if ("update".equals(job)) {
                response = update(objectMapper.readValue(requestData, UUpdateRequest.class));
            } else {
                URevokeRequest revokeRequest = objectMapper.readValue(requestData, URevokeRequest.class);
                revoked.put(live(revokeRequest.getSigningCertificateSerial()), true);
                response = new UBaseResponse();
            }
            answer.put("ret", 0);
            answer.put("responseData", Base64.getEncoder().encodeToString(objectMapper.writeValueAsBytes(response)));
        } catch (Exception e) {
            answer.put("ret", 1);
            answer.put("error", String.valueOf(e.getMessage()));
        }
        byte[] body = objectMapper.writeValueAsBytes(answer);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // the signature is the SHA-256 hex of the secret and the other fields, sorted, each name followed by its value
    private void authenticate(Map<String, String> params) throws GeneralSecurityException {
        if (!appKey.equals(params.remove("app_key"))) {
            throw new GeneralSecurityException("unknown app_key");
        }
        String signature = params.remove("signature");
        StringBuilder signed = new StringBuilder(appSecret);
        params.forEach((name, value) -> signed.append(name).append(value));
        String expected = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(signed.toString().getBytes(UTF_8)));
        if (!expected.equals(signature)) {
            throw new GeneralSecurityException("signature does not match");
        }
    }

    private UIssueResponse issue(UCertificateRequest request) throws UIssueCertificateException {
        try {
            KeyPair encryption = keyPairGenerator.generateKeyPair();
            UIssueResponse response = new UIssueResponse();
            response.setSigningCertificate(certify(request,
                    Base64.getDecoder().decode(request.getSubjectPublicKey().getPublicKey()), request.getExtensions()));
            response.setEncryptionCertificate(certify(request, encryption.getPublic().getEncoded(), List.of()));
            response.setEncryptionPrivateKey(Base64.getEncoder().encodeToString(encryption.getPrivate().getEncoded()));
            return response;
        } catch (Exception e) {
            throw new UIssueCertificateException("can't issue the certificate: " + e.getMessage(), e);
        }
    }

    // a certificate of the key for the request's subject and validity
    private String certify(UCertificateRequest request, byte[] subjectPublicKeyInfo, List<UExtension> extensions)
            throws Exception {
        // the subject string names the last RDN first, as RFC 2253 does
        RDN[] rdns = new X500Name(request.getX500Subject()).getRDNs();
        Collections.reverse(Arrays.asList(rdns));
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName, new BigInteger(64, random),
                Date.from(Instant.parse(request.getValidity().getNotBefore())),
                Date.from(Instant.parse(request.getValidity().getNotAfter())),
                new X500Name(rdns), SubjectPublicKeyInfo.getInstance(subjectPublicKeyInfo));
        for (UExtension extension : null == extensions ? List.<UExtension>of() : extensions) {
            builder.addExtension(new ASN1ObjectIdentifier(extension.getOid()), extension.isCritical(),
                    new DERUTF8String(extension.getValue()));
        }
        X509CertificateHolder certificate = builder.build(
                new JcaContentSignerBuilder("SHA256withECDSA").build(caKeyPair.getPrivate()));
        revoked.put(certificate.getSerialNumber(), false);
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    private UIssueResponse update(UUpdateRequest request) throws Exception {
        BigInteger old = live(request.getSigningCertificateSerial());
        UIssueResponse response = issue(request.getCertificateRequest());
        revoked.put(old, true);
        return response;
    }

    // the serial (hex) of a certificate issued here and not revoked
    private BigInteger live(String serial) throws URevokeCertificateException {
        BigInteger number = new BigInteger(serial, 16);
        if (!Boolean.FALSE.equals(revoked.get(number))) {
            throw new URevokeCertificateException("no live certificate with serial " + serial + " was issued here");
        }
        return number;
    }
}
