/*
 * Sends certificate issue, update and revoke requests to a CCA service over HTTP POST and turns
 * its JSON replies into response objects. Each public call requires init to have stored the app
 * key and secret first. buildRequestParameterMap then serialises the request to JSON,
 * Base64-encodes it, adds a nonce and a millisecond timestamp, and signs those three fields with
 * sign. The reply is parsed into a map whose ret field must be 0, or its error text becomes a
 * CCAServiceException. On success the Base64 responseData field is decoded and bound to the
 * response type with the shared ObjectMapper.
 */
package cn.com.ixvolio.cca.ccasdk;

import cn.com.ixvolio.cca.ccaapi.unified.request.UIssueRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.URevokeRequest;
import cn.com.ixvolio.cca.ccaapi.unified.request.UUpdateRequest;
import cn.com.ixvolio.cca.ccaapi.unified.response.UBaseResponse;
import cn.com.ixvolio.cca.ccaapi.unified.response.UIssueResponse;
import cn.com.ixvolio.cca.ccasdk.exception.CCAClientException;
import cn.com.ixvolio.cca.ccasdk.exception.CCAServiceException;
import cn.com.ixvolio.jcee.common.base.http.HttpException;
import cn.com.ixvolio.jcee.common.base.http.XHttpClient;
import cn.com.ixvolio.jcee.common.base.http.XHttpResponse;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 与VehicleCCA服务端交互的客户端
 */
public class CCAClient {

    /**
     * Joined directly with a path that begins with a slash, such as /api/v1/issue, so a trailing
     * slash here would give a double slash in the URL.
     */
    private String ccaServiceUrl = null;

    private String appKey;
    private String appSecret;

    /**
     * Set only by init; each public request method checks it before building parameters, and
     * nothing resets it.
     */
    private boolean isInitialized = false;

    /**
     * Static, so all client instances share one generator for request nonces.
     */
    private static SecureRandom random = new SecureRandom();

    //jackson对象 以Json格式传递信息
    private ObjectMapper objectMapper;

    //日志记录
    private Log log = LogFactory.getLog(CCAClient.class);

    /**
     * 缺省实例创建
     */
    private CCAClient() {
    }

    public CCAClient(String serviceUrl) {
        this.ccaServiceUrl = serviceUrl;

        objectMapper = new ObjectMapper();
        // NON_NULL leaves null request properties out of the serialised JSON, so they are neither
        // sent nor covered by the signature.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * 与服务端交互前必须对客户端进行初始化
     *
     * @param appKey
     * @param appSecret
     */
    public void init(String appKey, String appSecret) {
        // A second call simply replaces the credentials used by later requests.
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.isInitialized = true;
        log.debug("app key = " + this.appKey);
    }


    /**
     * 更新证书
     *
     * @param updateRequest 证书更新参数
     * @return响应结果
     */
    public UIssueResponse updateCertificate(UUpdateRequest updateRequest) throws CCAClientException, CCAServiceException {

        UIssueResponse issueResponse = null;

        // Checked before anything is built, so a call made before init fails without any network
        // traffic.
        if (!isInitialized) {
            throw new CCAClientException("appKey and appSecret must be set up first.");
        }

        Map<String, String> paramMap = buildRequestParameterMap(updateRequest);

        XHttpClient xHttpClient = new XHttpClient();

        try {
            // A transport failure surfaces as HttpException and is rethrown below as
            // CCAServiceException, while a failed response is reported by its error code.
            XHttpResponse xHttpResponse = xHttpClient.post(ccaServiceUrl + "/api/v1/update", paramMap);
            if (xHttpResponse.isFailed()) {
                throw new CCAServiceException("更新证书失败，错误:" + xHttpResponse.getErrorCode());
            }
            String response = xHttpResponse.getStringResponse();
            log.debug("update response received");
            // The reply envelope is parsed as a plain map; ret is read as an int, and 0 means
            // success.
            Map respMap = transferFromJson(response);
            int ret = (int) respMap.get("ret");
            if (ret != 0) {
                throw new CCAServiceException("更新证书失败，错误码:" + ret + "，错误信息：" + respMap.get("error").toString());
            }
            // On success the payload is Base64 of JSON; it is decoded and turned into a String
            // with the platform default charset before being bound to UIssueResponse.
            String responseData = (String) respMap.get("responseData");

            issueResponse = objectMapper.readValue(new String(Base64.decodeBase64(responseData)), UIssueResponse.class);

        } catch (HttpException e) {
            throw new CCAServiceException(e.getMessage(), e);
        } catch (IOException e) {
            throw new CCAClientException("更新证书时处理服务端返回数据失败，错误：" + e.getMessage(), e);
        }
        return issueResponse;
    }

    /**
     * 注销证书
     *
     * @param revokeRequest 证书注销请求参数
     * @return 响应结果
     */
    public UBaseResponse revokeCertificate(URevokeRequest revokeRequest) throws CCAServiceException, CCAClientException {

        if (!isInitialized) {
            throw new CCAClientException("appKey and appSecret must be set up first.");

        }

        UBaseResponse revokeResponse = null;
        Map<String, String> paramMap = buildRequestParameterMap(revokeRequest);

        XHttpClient xHttpClient = new XHttpClient();

        try {
            // Same flow as updateCertificate, but it posts to /api/v1/revoke and binds the payload
            // to UBaseResponse.
            XHttpResponse xHttpResponse = xHttpClient.post(ccaServiceUrl + "/api/v1/revoke", paramMap);
            if (xHttpResponse.isFailed()) {
                throw new CCAServiceException("注销证书失败，错误:" + xHttpResponse.getErrorCode());
            }
            String response = xHttpResponse.getStringResponse();
            log.debug("response=" + response);
            Map respMap = transferFromJson(response);
            int ret = (int) respMap.get("ret");
            if (ret != 0) {
                throw new CCAServiceException("注销证书失败，错误码:" + ret + "，错误信息：" + respMap.get("error").toString());
            }
            String responseData = (String) respMap.get("responseData");

            revokeResponse = objectMapper.readValue(new String(Base64.decodeBase64(responseData)), UBaseResponse.class);

        } catch (HttpException e) {
            throw new CCAServiceException(e.getMessage(), e);
        } catch (IOException e) {
            throw new CCAClientException("注销证书时处理服务端返回数据失败，错误：" + e.getMessage(), e);
        }
        return revokeResponse;
    }

    /**
     * 申请证书
     *
     * @param issueRequest 申请证书参数
     * @return 响应结果
     */
    public UIssueResponse issueCertificate(UIssueRequest issueRequest) throws CCAServiceException, CCAClientException {

        if (!isInitialized) {
            throw new CCAClientException("appKey and appSecret must be set up first.");

        }

        UIssueResponse issueResponse = null;
        Map<String, String> paramMap = buildRequestParameterMap(issueRequest);

        XHttpClient xHttpClient = new XHttpClient();

        try {
            // Same flow as updateCertificate, posting to /api/v1/issue.
            XHttpResponse xHttpResponse = xHttpClient.post(ccaServiceUrl + "/api/v1/issue", paramMap);
            if (xHttpResponse.isFailed()) {
                throw new CCAServiceException("申请证书失败，错误:" + xHttpResponse.getErrorCode());
            }
            String response = xHttpResponse.getStringResponse();
            log.debug("issue response received");
            Map respMap = transferFromJson(response);
            int ret = (int) respMap.get("ret");
            if (ret != 0) {
                throw new CCAServiceException("申请证书失败，错误码:" + ret + "，错误信息：" + respMap.get("error").toString());
            }
            String responseData = (String) respMap.get("responseData");

            issueResponse = objectMapper.readValue(new String(Base64.decodeBase64(responseData)), UIssueResponse.class);

        } catch (HttpException e) {
            throw new CCAServiceException(e.getMessage(), e);
        } catch (IOException e) {
            throw new CCAClientException("申请证书时处理服务端返回数据失败，错误：" + e.getMessage(), e);
        }
        return issueResponse;
    }

    /**
     * 封装请求参数
     *
     * @param requestObject
     * @return
     * @throws CCAClientException
     */
    private Map<String, String> buildRequestParameterMap(Object requestObject) throws CCAClientException {
        // Order matters: nonce, time and requestData are put in before sign runs, and app_key and
        // signature are added afterwards, so only those three fields are hashed.
        Map<String, String> paramMap = new HashMap<String, String>(5);
        paramMap.put("nonce", genNonce());
        paramMap.put("time", String.valueOf(System.currentTimeMillis()));

        try {
            String requestData = objectMapper.writeValueAsString(requestObject);
            // The request JSON is encoded as UTF-8 and then as Base64; for example {} becomes
            // e30=.
            paramMap.put("requestData", Base64.encodeBase64String(requestData.getBytes(StandardCharsets.UTF_8)));

            String signature = sign(paramMap);
            paramMap.put("app_key", appKey);
            paramMap.put("signature", signature);

            return paramMap;
        } catch (Exception e) {
            throw new CCAClientException("构造请求失败，错误：" + e.getMessage());
        }
    }

    /**
     * secret+key+value拼接并排序后做sha256
     *
     * @param paraMap 参数
     * @return 签名
     */

    private String sign(Map<String, String> paraMap) {

        String[] keyArray = paraMap.keySet().toArray(new String[paraMap.size()]);
        // Keys are sorted in natural String order. With nonce=42, requestData=e30= and time=1000,
        // the string is nonce42requestDatae30=time1000.
        Arrays.sort(keyArray);
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : keyArray) {
            stringBuilder.append(key).append(paraMap.get(key));
        }
        String toBeSigned = stringBuilder.toString();
        log.debug("to be signed data=" + toBeSigned);
        // The secret is prefixed, not appended, and sha256Hex returns 64 lowercase hex characters.
        return DigestUtils.sha256Hex(appSecret + toBeSigned);
    }

    /**
     * 产生随机数
     *
     * @return
     */
    private String genNonce() {
        long r = random.nextLong();
        // substring(1) drops the first character. For a negative value that is the minus sign, and
        // for a positive one it is the leading digit, so -8123 gives 8123 and 8123 gives 123.
        return String.valueOf(r).substring(1);
    }

    /**
     * 解析json信息
     * @param jsonResponse
     * @return
     */
    private Map transferFromJson(String jsonResponse) throws IOException {
        // A fresh default mapper is used, because the field mapper's NON_NULL setting only affects
        // writing. JSON numbers come back boxed inside the raw Map.
        ObjectMapper objectMapper = new ObjectMapper();

        return objectMapper.readValue(jsonResponse, Map.class);
    }
}
