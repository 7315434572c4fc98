/*
 * Keeps an authentication session and TLS credentials in one private SharedPreferences file. A
 * session is Java-serialized, turned into text with B64 and stored as a string. Credentials are
 * stored as their own base64 string. Both paths end in persistString, and saving null removes the
 * key instead of writing a value. Reads reverse these steps and yield null when a key is absent or
 * its stored form cannot be decoded.
 */
package com.calroto.sdk.internal.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.calroto.sdk.internal.utilities.AndroidCryptoFactory;
import com.calroto.sdk.internal.utilities.B64;
import com.calroto.transport.auth.AuthPersistence;
import com.calroto.transport.auth.AuthTLSCredentials;
import com.calroto.transport.auth.Authentication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TransportPersistence implements AuthPersistence {

    private static final String PREFS = "layer_sdk_prefs";
    private static final String SESSION_KEY = "session";
    private static final String TLS_KEY = "tls";

    private Context mContext;

    public TransportPersistence(Context context) {
        mContext = context;
    }

    @Override
    public void saveSession(Authentication.Session session) {
        persistObject(SESSION_KEY, session);
    }

    @Override
    public Authentication.Session getSession() {
        // A missing or undecodable entry gives null here, because getObject returns null in those
        // cases.
        return (Authentication.Session) getObject(SESSION_KEY);
    }

    @Override
    public void saveTLSCredentials(AuthTLSCredentials tlsCredentials) {
        if (tlsCredentials == null) {
            // A null value reaches clearKey, so a later getTLSCredentials returns null.
            persistString(TLS_KEY, null);
        } else {
            persistString(TLS_KEY, tlsCredentials.toBase64String());
        }
    }

    @Override
    public AuthTLSCredentials getTLSCredentials() {
        String token = getString(TLS_KEY);
        if (token == null) return null;
        // A new AndroidCryptoFactory is built on each read and handed to fromBase64String to
        // rebuild the credentials.
        return AuthTLSCredentials.fromBase64String(new AndroidCryptoFactory(), token);
    }

    public void clear() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.clear();
        // commit writes synchronously, so the session and credentials are gone together before
        // this method returns.
        editor.commit();
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void persistObject(String key, Serializable object) {
        if (object == null) {
            clearKey(key);
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(baos);
                out.writeObject(object);
                out.flush();
                baos.flush();
                // Bytes are taken only after both flushes, so the buffer holds the complete
                // stream. On an IOException nothing is stored and the previous value under the key
                // stays.
                persistBytes(key, baos.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // baos is closed only when the object stream was opened.
                    if (out != null) {
                        out.close();
                        baos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Object getObject(String key) {
        byte[] bytes = getBytes(key);
        if (bytes == null) return null;
        // Stays null when reading or class lookup fails, so callers get null rather than an
        // exception.
        Object object = null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            object = in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    private void persistBytes(String key, byte[] bytes) {
        if (bytes == null) {
            clearKey(key);
        } else {
            String g64 = B64.fromBytes(bytes);
            persistString(key, g64);
        }
    }

    private void persistString(String key, String value) {
        if (value == null) {
            clearKey(key);
        } else {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    private void clearKey(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.commit();
    }

    private byte[] getBytes(String key) {
        String string = getString(key);
        // An empty stored string is treated the same as an absent key.
        if (string == null || string.isEmpty()) return null;
        byte[] bytes = B64.toBytes(string);
        return bytes;
    }

    private String getString(String key) {
        // The contains check returns null for keys never written or already cleared.
        if (!getPrefs().contains(key)) return null;
        return getPrefs().getString(key, null);
    }
}
