package com.calroto.transport.auth;

import com.calroto.transport.util.UUIDUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an external identity token (EIT) on the client. It has
 * a simple encoding in JSWs and a convenience method for making it.
 */
public class ExternalIdentityToken {
    /**
     * The UUID identifying the client's key.
     */
    UUID mKeyId;
    /**
     * The client-specific identifier for the user who is logged in.
     */
    String mUserId;
    /**
     * A UUID that identifies the identity service provider (ISP)
     */
    UUID mProviderId;
    /**
     * An optional nonce value included in the token.
     */
    String mNonce;
    /**
     * The device's key pair for signing JWSs. The private key is used for
     * signing.
     */
    KeyPair mKeyPair;
    /**
     * The time the token was seen as issued.
     */
    Date mIssuedDate;
    /**
     * The time the token expires.
     */
    Date mExpiresDate;

    public ExternalIdentityToken() {
        // Expires one week after issue by default
        this(new Date(), new Date(new Date().getTime() + 604800000L));
    }

    public ExternalIdentityToken(Date issueDate, Date expiresDate) {
        setIssuedDate(secondsSince1970(issueDate));
        setExpiresDate(secondsSince1970(expiresDate));
    }

    public UUID getKeyId() {
        return mKeyId;
    }

    public void setKeyId(UUID keyId) {
        this.mKeyId = keyId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public UUID getProviderId() {
        return mProviderId;
    }

    public void setProviderId(UUID providerId) {
        this.mProviderId = providerId;
    }

    public String getNonce() {
        return mNonce;
    }

    public void setNonce(String nonce) {
        this.mNonce = nonce;
    }

    public KeyPair getKeyPair() {
        return mKeyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.mKeyPair = keyPair;
    }

    public Date getIssuedDate() {
        return mIssuedDate;
    }

    public void setIssuedDate(long issuedAt) {
        this.mIssuedDate = new Date(issuedAt * 1000L);
    }

    public Date getExpiresDate() {
        return mExpiresDate;
    }

    public void setExpiresDate(long expiresAt) {
        this.mExpiresDate = new Date(expiresAt * 1000L);
    }

    private Map<String, Object> getHeader() {
        Map<String, Object> map = new HashMap<>();

        // This field indicates this token is a JSON Web Signature.
        map.put("typ", "JWS");

        // Content type and version of the token.
        map.put("cty", "layer-eit;v=1");

        // The algorithm is always the following
        map.put("alg", "RS256");

        // The key id identifies the public key used to validate the signature.
        map.put("kid", UUIDUtils.toString(getKeyId()));
        return map;
    }

    private static long secondsSince1970(Date date) {
        return date.getTime() / 1000L;
    }

    private Map<String, Object> getPayload() {
        Map<String, Object> map = new HashMap<>();

        // The token issuer, this is the Provider UUID.
        map.put("iss", UUIDUtils.toString(getProviderId()));
        // The user id, which is just a unique id for your user.
        map.put("prn", getUserId());
        // Timestamp when the token was issued.
        map.put("iat", secondsSince1970(getIssuedDate()));

        // Timestamp when the token expires.
        map.put("exp", secondsSince1970(getExpiresDate()));
        // Nonce, if needed.
        map.put("nce", getNonce());

        return map;
    }

    private static String toB64(JSONObject json) throws UnsupportedEncodingException {
        return toB64(json.toString().getBytes("UTF-8"));
    }

    private static String toB64(byte[] data) {
        return ByteString.of(data).base64Url().replace("=", "");
    }

    private static byte[] fromB64(String b64) {
        ByteString decoded = ByteString.decodeBase64(b64);
        if (decoded == null) {
            throw new IllegalArgumentException("Identity token part is not valid base64");
        }
        return decoded.toByteArray();
    }

    private byte[] getSignature(String headerPayload) throws NoSuchAlgorithmException, InvalidKeyException,
            UnsupportedEncodingException, SignatureException {

        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(getKeyPair().getPrivate());
        sig.update(headerPayload.getBytes("UTF-8"));

        return sig.sign();

    }

    public String toJSW() {
        JSONObject header = new JSONObject(getHeader());
        JSONObject payload = new JSONObject(getPayload());

        try {
            String headerB64 = toB64(header);
            String payloadB64 = toB64(payload);

            String headerPayload = headerB64 + "." + payloadB64;
            String signatureB64 = toB64(getSignature(headerPayload));

            return headerPayload + "." + signatureB64;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String toJWS() {
        return toJSW();
    }

    public static ExternalIdentityToken fromJWS(String jws) throws UnsupportedEncodingException {
        if (jws == null) {
            return null;
        }
        String[] fields = jws.split("[.]");

        if (fields.length != 3) {
            throw new IllegalArgumentException("Identity token does not have three parts");
        }
        byte[] header = fromB64(fields[0]);
        byte[] payload = fromB64(fields[1]);

        JSONObject jsonHeader;
        JSONObject jsonPayload;
        try {
            jsonHeader = new JSONObject(new String(header, "UTF-8"));
            jsonPayload = new JSONObject(new String(payload, "UTF-8"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Identity token is not JSON", e);
        }

        ExternalIdentityToken result = new ExternalIdentityToken();
        result.setKeyId(UUIDUtils.fromString(jsonHeader.optString("kid")));
        result.setProviderId(UUIDUtils.fromString(jsonPayload.optString("iss")));
        result.setUserId(jsonPayload.optString("prn"));
        result.setNonce(jsonPayload.optString("nce"));
        result.setIssuedDate(jsonPayload.optLong("iat"));
        result.setExpiresDate(jsonPayload.optLong("exp"));
        result.setKeyPair(null);

        return result;
    }
}
