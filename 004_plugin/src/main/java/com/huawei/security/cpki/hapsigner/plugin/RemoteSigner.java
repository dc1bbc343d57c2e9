/*
 * Produces signatures by posting data to a remote signing server. getSignature first runs init
 * once, which resolves the auth mode from onlineAuthMode and has its processor validate the
 * parameters. It then asks that processor for the request map, posts it as JSON with retries, and
 * parses the JSON reply. Unless the user named an appCertFile, the reply's certificate chain and
 * CRL fill the certificates and x509CRLs fields, so getCertificates and getCrls return null until
 * a signature has been fetched. Each failure along the way becomes an empty result, which
 * getSignature turns into a CustomException.
 */
package com.huawei.security.cpki.hapsigner.plugin;

import com.google.gson.Gson;
import com.ohos.hapsigntool.error.CustomException;
import com.ohos.hapsigntool.error.ERROR;
import com.ohos.hapsigntool.signer.ISigner;
import com.ohos.hapsigntool.utils.DigestUtils;
import com.ohos.hapsigntool.utils.FileUtils;
import com.ohos.hapsigntool.utils.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteSigner implements ISigner {

    private static final Logger LOGGER = LogManager.getLogger(RemoteSigner.class);

    private static final String PARAM_SIGN_SERVER = "signServer";

    private static final String PARAM_AUTH_MODE = "onlineAuthMode";

    private static final String PARAM_APP_CERT = "appCertFile";

    /**
     * The only status code that is retried; any other non-200 code ends the request at once.
     */
    private static final int HTTP_RESPONSE_GATEWAY_TIME_OUT = 504;  // Gateway timeout

    private static final int HTTP_RESPONSE_OK = 200;

    /**
     * Maximum number of POST attempts, including the first.
     */
    private static final int RETRY_TIMES = 5;

    /**
     * Pause in milliseconds after each attempt that yields no response.
     */
    private static final int RETRY_INTERVAL = 3000;

    // time unit: ms
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Kept by reference and read on every call; init validates it and each request map is built
     * from it.
     */
    private final Map<String, Object> params;

    /**
     * Null until init succeeds, so generateSignParams relies on init having run first.
     */
    private OnlineAuthMode authMode;

    /**
     * Stays null when the user supplied appCertFile; otherwise it is filled from the server reply.
     */
    private List<X509Certificate> certificates;

    private List<X509CRL> x509CRLs;

    // Mark whether it is initialized
    private boolean initialized = false;

    // Mark if the certFile is passed by the user
    private boolean isCertificateProvidedByUser = false;

    /**
     * No checks here; validation waits until the first getSignature call.
     */
    public RemoteSigner(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public byte[] getSignature(byte[] data, String signAlg, AlgorithmParameterSpec parameterSpec) {
        init();
        Map<String, Object> remoteSignParams = generateSignParams(data, signAlg);
        String responseData = doRemoteSignRequest(remoteSignParams);
        byte[] signatureBytes = getSignatureFromServer(responseData);
        // Every request or parsing failure arrives as an empty array, so this is the one place
        // where the signing error is raised.
        if (signatureBytes == null || signatureBytes.length == 0) {
            CustomException.throwException(ERROR.COMMAND_ERROR, "Get signature data from server failed.");
        }
        return signatureBytes;
    }

    @Override
    public List<X509CRL> getCrls() {
        return x509CRLs;
    }

    @Override
    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    private void init() throws CustomException {
        // Validation runs once per signer; later calls reuse the stored mode and flag even if
        // params has changed since.
        if (initialized) {
            return;
        }
        // Obtain and complete initial verification
        if (params == null || params.isEmpty()) {
            CustomException.throwException(ERROR.COMMAND_PARAM_ERROR, "input params is empty or null");
        }
        // A missing entry becomes an empty string, so absent and empty values give the same error.
        String authModeName = Optional.ofNullable(params.get(PARAM_AUTH_MODE)).orElse("").toString();
        if (authModeName.isEmpty()) {
            CustomException.throwException(ERROR.COMMAND_PARAM_ERROR, "lost parameter onlineAuthMode");
        }
        // Matching ignores case, so account and ACCOUNT both select the account mode.
        OnlineAuthMode onlineAuthMode = OnlineAuthMode.getAuthModeByName(authModeName);
        if (onlineAuthMode == null) {
            CustomException.throwException(ERROR.COMMAND_PARAM_ERROR, "unsupported onlineAuthMode: " + authModeName);
        }
        String appCert = Optional.ofNullable(params.get(PARAM_APP_CERT)).orElse("").toString();
        // Only presence is tested; the file is not read here, and its presence only decides
        // whether certificates come from the server reply.
        isCertificateProvidedByUser = !appCert.isEmpty();
        this.authMode = onlineAuthMode;
        // The check runs before initialized is set, so if it throws, the whole validation repeats
        // on the next call.
        this.authMode.getParamProcessor().check(params);
        this.initialized = true;
    }

    private byte[] getSignatureFromServer(String responseData) {
        if (StringUtils.isEmpty(responseData)) {
            LOGGER.error("Get empty response from signature server!");
            return new byte[] {};
        }
        // Parse signature data from the data returned by the signature server
        ResponseDataFromServer dataFromSignCenter = new Gson().fromJson(responseData, ResponseDataFromServer.class);
        if (dataFromSignCenter == null || dataFromSignCenter.getData() == null) {
            LOGGER.error("Get response data error!");
            return new byte[] {};
        }
        // When the certFile is not passed, obtain a certificate from responseData
        if (!isCertificateProvidedByUser) {
            if (!getCertificatesFromResponseData(dataFromSignCenter.getData())) {
                LOGGER.error("Get certificate list data error!");
                return new byte[] {};
            }
            // A missing CRL is not an error; it only clears x509CRLs.
            getCrlFromResponseData(dataFromSignCenter.getData());
        }
        String encodeSignedData = dataFromSignCenter.getData().getSignedData();
        if (checkEncodeSignedDataIsInvalid(encodeSignedData)) {
            LOGGER.error("Get signedData data error!");
            return new byte[] {};
        }
        // Signed data must use the URL-safe alphabet; a '+' or '/' makes the decoder throw
        // IllegalArgumentException.
        return Base64.getUrlDecoder().decode(encodeSignedData);
    }

    /**
     * Check whether the signature data is valid
     *
     * @param encodeSignedData Signature Data
     * @return Verification Results
     */
    private boolean checkEncodeSignedDataIsInvalid(String encodeSignedData) {
        return encodeSignedData == null || StringUtils.isEmpty(encodeSignedData);
    }

    /**
     * Obtain a certificate from responseData
     *
     * @param data Response data obtained from the signature server
     * @return bool
     */
    private boolean getCertificatesFromResponseData(SignatureData data) {
        // An absent or empty chain makes getSignatureFromServer return an empty signature.
        if (data.getCertchain() == null || data.getCertchain().length == 0) {
            LOGGER.error("certchain array is empty!");
            return false;
        }
        // A fresh list replaces the previous one and keeps the server's order of chain entries.
        certificates = new ArrayList<>();
        for (String certificate : data.getCertchain()) {
            certificates.add(DigestUtils.decodeBase64ToX509Certifate(certificate));
        }
        return true;
    }

    /**
     * Obtain Crl from responseData and decompress it to X509CRL
     *
     * @param data Response data obtained from the signature server
     */
    private void getCrlFromResponseData(SignatureData data) {
        String encodeCRLData = data.getCrl();
        if (encodeCRLData == null || StringUtils.isEmpty(encodeCRLData)) {
            // Overwrites any list from an earlier reply, so getCrls reflects only the latest
            // signature.
            x509CRLs = null;
            LOGGER.warn("Get CRL data is null!");
            return;
        }
        x509CRLs = new ArrayList<>();
        // The reply carries a single CRL string, wrapped in a one-element list.
        x509CRLs.add(DigestUtils.decodeBase64ToX509CRL(encodeCRLData));
    }

    private String doRemoteSignRequest(Map<String, Object> requestParams) {
        // Example: five 504 replies give four retries spaced 3000 ms apart, then an error log on
        // the fifth; a 500 on the first try logs and returns at once. An empty body without an
        // exception waits and retries, and that includes the empty string postData returns after
        // an IO failure. This wait follows even the fifth attempt.
        for (int i = 0; i < RETRY_TIMES; i++) {
            try {
                String responseData = postData(requestParams);
                if (!StringUtils.isEmpty(responseData)) {
                    return responseData;
                }
            } catch (RemoteSignException e) {
                // Any status other than 504, or a 504 on the last attempt, stops retrying and
                // yields an empty response.
                if (e.getResponseCode() != HTTP_RESPONSE_GATEWAY_TIME_OUT || i >= RETRY_TIMES - 1) {
                    LOGGER.error("code: {}, response: {}, subjectName: {}, username: {}", e.getResponseCode(), e.getMessage(), requestParams.get("subjectName"), requestParams.get("domainUser"));
                    return "";
                }
                LOGGER.warn(e.getMessage() + ", retry again!");
            }
            waitNextRetry();
            if (Thread.currentThread().isInterrupted()) {
                return "";
            }
        }
        return "";
    }

    private String postData(Map<String, Object> requestParams) throws RemoteSignException {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            // The URL is the signServer entry copied into the request map by the processor, whose
            // check requires it to be non-empty.
            String postUrl = requestParams.get(PARAM_SIGN_SERVER).toString();
            URL url = new URL(postUrl);
            URLConnection connection = url.openConnection();
            // A non-HTTP scheme opens another connection type; it is rejected as an IOException
            // and so ends as an empty response.
            if (connection instanceof HttpURLConnection) {
                urlConnection = (HttpURLConnection) connection;
            } else {
                throw new IOException("open Connection not http.");
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // The same 10000 ms limit applies separately to connecting and to each blocking read.
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT); // connect timeout
            urlConnection.setReadTimeout(CONNECT_TIMEOUT); // data transfer timeout
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Charset", "utf8");

            // The whole map becomes the JSON body, including the password ciphertext and digest;
            // Gson writes each value by its runtime type.
            String requestParamJsonStr = new Gson().toJson(requestParams);
            byte[] requestParamJsonBytes = requestParamJsonStr.getBytes(StandardCharsets.UTF_8);

            urlConnection.connect();
            outputStream = urlConnection.getOutputStream();
            outputStream.write(requestParamJsonBytes);
            outputStream.flush();

            // getResponseCode waits for the server's reply, so the body must be written and
            // flushed first.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HTTP_RESPONSE_OK) {
                // For error statuses the body comes from the error stream, which can be null;
                // either way the status code travels in RemoteSignException for the retry
                // decision.
                inputStream = urlConnection.getErrorStream();
                if (inputStream == null) {
                    throw new RemoteSignException("Http error and no error stream.", responseCode);
                }
                throw new RemoteSignException(new String(FileUtils.read(inputStream), StandardCharsets.UTF_8), responseCode);
            }

            inputStream = urlConnection.getInputStream();
            return new String(FileUtils.read(inputStream), StandardCharsets.UTF_8);
        } catch (MalformedURLException | ProtocolException e) {
            LOGGER.error("Failed to request: ", e);
            return "";
        } catch (IOException e) {
            LOGGER.error("Failed to handle request io: ", e);
            return "";
        } finally {
            // Streams close before the connection is disconnected; any stream that was never
            // opened is still null and is skipped.
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Close errors are only logged, so they never replace the response already being returned.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            LOGGER.error("Close stream error!", ioe);
        }
    }

    /**
     * An interrupt cuts the wait short and keeps the thread's interrupt status set.
     */
    private void waitNextRetry() {
        try {
            Thread.sleep(RETRY_INTERVAL);
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted during sleep! message: {}", e.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Delegates to the processor chosen in init, passing the stored params unchanged.
     */
    private Map<String, Object> generateSignParams(byte[] data, String signAlg) {
        return authMode.getParamProcessor().processSignParams(data, signAlg, params);
    }

}
