/*
 * Keeps authentication material in the app's private SharedPreferences file. The session is stored
 * under "session" as a Java-serialized object encoded with Base64Codec. TLS credentials are stored
 * under "tls" as the string from TlsCredentials.encode and are parsed back into a key pair and
 * certificate on read. Passing null to either setter removes its key, and reads return null when
 * the key is absent. Every write is committed synchronously before the setter returns.
 */
package com.calroto.sdk.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import encoding.ByteData;

import com.calroto.sdk.internal.crypto.Base64Codec;
import com.calroto.sdk.internal.crypto.CryptoProvider;
import com.calroto.transport.auth.CredentialStorage;
import com.calroto.transport.auth.SessionAuth;
import com.calroto.transport.auth.TlsCredentials;
import com.calroto.transport.auth.TlsKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class CredentialStore implements CredentialStorage {
    private Context context;

    public CredentialStore(Context context) {
        this.context = context;
    }

    @Override
    public final void setSession(SessionAuth.Session session) {
        if (session == null) {
            removeValue("session");
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream objOutputStream = null;
        try {
            objOutputStream = new ObjectOutputStream(bos);
            objOutputStream.writeObject(session);
            objOutputStream.flush();
            bos.flush();
            byte[] values = bos.toByteArray();
            if (values == null) {
                removeValue("session");
            } else {
                putString2("session", Base64Codec.encode(values));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objOutputStream != null) {
                try {
                    objOutputStream.close();
                    bos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    @Override
    public final SessionAuth.Session getSession() {
        return (SessionAuth.Session) loadObject("session");
    }

    @Override
    public final void setTlsCredentials(TlsCredentials credentials) {
        if (credentials == null) {
            putString2("tls", null);
        } else {
            putString2("tls", credentials.encode());
        }
    }

    @Override
    public final TlsCredentials getTlsCredentials() {
        // getValue returns null both when the key was never written and after
        // setTlsCredentials(null) removed it, so having no credentials yields null rather than an
        // exception.
        String asBase64 = getValue("tls");
        if (asBase64 == null) {
            return null;
        }
        CryptoProvider provider = new CryptoProvider();
        // Stored as three Base64 parts separated by '|'
        String[] parts = asBase64.split("[|]");
        // The regex "[|]" matches a literal pipe, because a bare "|" means alternation. split also
        // drops trailing empty strings, so "a|b|" gives two parts and is rejected here.
        if (parts.length != 3) {
            throw new IllegalArgumentException(new StringBuilder("Input string has ").append(parts.length)
                    .append(" instead three parts: ").append(asBase64).toString());
        }
        // Parts one and two are decoded into the key pair and part three into the certificate, all
        // with a new CryptoProvider created for this call.
        byte[] first = ByteData.fromBase64(parts[0]).toByteArray();
        byte[] second = ByteData.fromBase64(parts[1]).toByteArray();
        byte[] third = ByteData.fromBase64(parts[2]).toByteArray();
        TlsCredentials credentials = new TlsCredentials(provider, TlsKeys.decodeKeyPair(provider, first, second),
                TlsKeys.decodeCertificate(provider, third));
        return credentials;
    }

    private SharedPreferences getPreferences() {
        // Mode 0 is Context.MODE_PRIVATE. Every accessor reopens the same named file through the
        // context.
        return this.context.getSharedPreferences("layer_sdk_prefs", 0);
    }

    private Object loadObject(String key) {
        String objectString = getValue(key);
        // A missing or empty stored string is treated as no object, so Base64Codec.decode is never
        // called on it.
        byte[] objectBytes = (objectString == null || objectString.isEmpty()) ? null : Base64Codec.decode(objectString);
        if (objectBytes == null) {
            return null;
        }
        ObjectInputStream objInputStream = null;
        try {
            // Corrupt bytes, or a class that can no longer be loaded, give null through the catch
            // blocks. In getSession, a stored object of another type would instead fail the cast
            // with ClassCastException.
            objInputStream = new ObjectInputStream(new ByteArrayInputStream(objectBytes));
            return objInputStream.readObject();
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        } catch (ClassNotFoundException e4) {
            e4.printStackTrace();
            return null;
        } finally {
            if (objInputStream != null) {
                try {
                    objInputStream.close();
                } catch (IOException e6) {
                    e6.printStackTrace();
                }
            }
        }
    }

    private void putString2(String key, String value) {
        if (value == null) {
            removeValue(key);
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void removeValue(String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.commit();
    }

    private String getValue(String key) {
        if (!getPreferences().contains(key)) {
            return null;
        }
        return getPreferences().getString(key, null);
    }
}
