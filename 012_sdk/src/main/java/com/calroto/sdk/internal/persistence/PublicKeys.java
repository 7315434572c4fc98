package com.calroto.sdk.internal.persistence;

import com.calroto.transport.auth.CryptoFactory;
import com.calroto.transport.auth.KeyUtils;

import java.security.PublicKey;

public class PublicKeys {

    private static PublicKey[] cachedKeys = null;

    public static PublicKey[] getPublicKeys(CryptoFactory cryptoFactory) {
        if (cachedKeys == null) {
            PublicKey secondKey = KeyUtils.readPublicKey(cryptoFactory, "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "");


            PublicKey firstKey = KeyUtils.readPublicKey(cryptoFactory, "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "");

            cachedKeys = new PublicKey[] {
                    firstKey,
                    secondKey
            };
        }
        return cachedKeys;
    }

}
