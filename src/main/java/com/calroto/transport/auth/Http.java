/*
 * Obtains a certificate by POSTing a certificate signing request as JSON and decoding the base64
 * certificate from the JSON reply. postCSRForCertificate wraps the CSR as a "csr" field, sends it
 * through postForJSON, then passes the decoded bytes to Crypto.certificateFromBytes with the
 * caller's CryptoFactory.
 */
package com.calroto.transport.auth;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class Http {
    // Get Certificate by POSTing the CSR
    public static Certificate postCSRForCertificate(URL url, String csr, CryptoFactory cryptoFactory) throws IOException {
        String certificateB64;
        try {
            JSONObject jCsr = new JSONObject();
            jCsr.put("csr", csr);

            JSONObject reply = postForJSON(url, jCsr);

            // A reply that parses as JSON but lacks this field raises IllegalArgumentException,
            // which the JSONException handler below does not catch, so it reaches the caller
            // unwrapped rather than as an IOException.
            if (!reply.has("certificate")) {
                throw new IllegalArgumentException("no 'certificate' attribute found");
            }
            certificateB64 = reply.getString("certificate");
        } catch (JSONException e) {
            throw new IOException("Malformed certificate reply", e);
        }
        byte[] certificate = ByteString.decodeBase64(certificateB64).toByteArray();
        return com.calroto.transport.auth.Crypto.certificateFromBytes(cryptoFactory, certificate);
    }

    /**
     * A new OkHttpClient is built on every call, so no connection state is shared between
     * requests.
     */
    private static JSONObject postForJSON(final URL url, final JSONObject body) throws IOException, JSONException {
        OkHttpClient client = new OkHttpClient();


        MediaType JSON = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(JSON, body.toString().getBytes());
        Request request = new Request.Builder()
               .post(requestBody)
               .url(url)
               .build();

        Response response = client.newCall(request).execute();

        // Any status other than 200, including other 2xx codes, counts as an error; the body is
        // closed before throwing.
        if (response.code() != 200) {
            response.body().close();
            throw new IOException("Error when requesting certificate: " + response.code());
        }

        return new JSONObject(new String(response.body().bytes()));
    }
}
