package com.branenor.models.external;

import com.branenor.div.Functions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request kinds of the REST interface and the signing of the SECURE ones.
 */
public class REST {
    /**
     * Every URL in the app starts with this; the system property "branenor.api" replaces it when set.
     */
    public static final String API = "https://rest.cardservice.example/api";

    /**
     * The HTTP method of each kind, and whether it is signed.
     */
    public enum TYPES {
        GET("GET", false), POST("POST", false),
        GETSECURE("GET", true), POSTSECURE("POST", true), PUTSECURE("PUT", true), DELETESECURE("DELETE", true);

        private final String method;
        private final boolean secure;

        TYPES(String method, boolean secure) {
            this.method = method;
            this.secure = secure;
        }

        public String getMethod() {
            return method;
        } //end getMethod();

        public boolean isSecure() {
            return secure;
        } //end isSecure();
    } //end TYPES();

    /**
     * Signs a GET request.
     *
     * @param url         The address to sign
     * @param params      The parameters, sent in map order
     * @param clientId    The client id
     * @param clientToken The client token
     * @param timeStamp   The time stamp in seconds
     * @return The signed HttpGet
     */
    public static HttpGet getsecure(String url, Map<String, Object> params, String clientId, String clientToken, Long timeStamp) throws UnsupportedEncodingException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            pairs.add(new BasicNameValuePair(param.getKey(), param.getValue() == null ? null : "" + param.getValue()));
        } //end for
        return new HttpGet(apiUrl(url) + "?" + query(sign(pairs, clientId, clientToken, timeStamp)));
    } //end getsecure();

    /**
     * Swaps the API prefix for the system property "branenor.api" when it is set.
     */
    static String apiUrl(String url) {
        String api = System.getProperty("branenor.api");
        if (api != null && url.startsWith(API)) {
            return api + url.substring(API.length());
        } //end if
        return url;
    } //end apiUrl();

    /**
     * Appends clientid, timestamp and the signature over the raw pairs and the client token.
     */
    static List<NameValuePair> sign(List<NameValuePair> pairs, String clientId, String clientToken, Long timeStamp) {
        List<NameValuePair> signed = new ArrayList<NameValuePair>(pairs);
        signed.add(new BasicNameValuePair("clientid", clientId));
        signed.add(new BasicNameValuePair("timestamp", "" + timeStamp));

        StringBuilder base = new StringBuilder();
        for (NameValuePair pair : signed) {
            if (base.length() > 0) {
                base.append("&");
            } //end if
            base.append(pair.getName()).append("=").append(value(pair));
        } //end for

        signed.add(new BasicNameValuePair("signature", Functions.stringToHash(base + clientToken)));
        return signed;
    } //end sign();

    /**
     * Joins the pairs URL-encoded as a query string or form body.
     */
    static String query(List<NameValuePair> pairs) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (NameValuePair pair : pairs) {
            if (query.length() > 0) {
                query.append("&");
            } //end if
            query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=").append(URLEncoder.encode(value(pair), "UTF-8"));
        } //end for
        return query.toString();
    } //end query();

    /**
     * A null value is sent as "".
     */
    private static String value(NameValuePair pair) {
        return pair.getValue() == null ? "" : pair.getValue();
    } //end value();
} //end REST();
