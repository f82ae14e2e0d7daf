package cn.com.ixvolio.cca.ccasdk;

import cn.com.ixvolio.cca.ccaapi.unified.request.UIssueRequest;
import cn.com.ixvolio.cca.ccasdk.exception.CCAClientException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class CCAClientTest {

    @Test
    void issueBeforeInitIsRefused() {
        CCAClient client = new CCAClient("http://127.0.0.1:1");
        assertThrows(CCAClientException.class, () -> client.issueCertificate(new UIssueRequest()));
    }
}
