/*
 * Supplies the public keys of three built-in certificates, held as PEM text, through a single
 * static entry point. getPublicKeys is the only public method: on its first call it passes the
 * CryptoFactory to createPublicKeys, which hands each certificate string to
 * CertificateUtils.getPublicKey and collects the results in a three-element array. That array is
 * kept in a static field and returned unchanged by every later call, so only the call that fills
 * the cache uses its factory argument.
 */
package com.calroto.sdk.internal.certificates;

import java.security.PublicKey;

/**
 * Holds only static state and static methods, so callers never need an instance; the cached keys
 * are shared by all code that loads this class.
 */
public class TrustedCertificates {
    /**
     * Stays null until a call to getPublicKeys completes createPublicKeys; the only assignment in
     * the class is the one in getPublicKeys, so once set it is never replaced or cleared.
     */
    private static PublicKey[] cachedKeys = null;

    /**
     * Returns the public keys of the trusted certificates, creating them on first use.
     *
     * @param cryptoFactory used to read the public keys from the certificates
     * @return array of public keys
     */
    public static PublicKey[] getPublicKeys(
            com.calroto.transport.auth.CryptoFactory cryptoFactory) {
        // Null is the only signal that the keys have not been built yet; if createPublicKeys
        // throws, the assignment below never runs, the field stays null and the next call tries
        // again with whatever factory it receives.
        if (cachedKeys == null) {
            // The factory from this first successful call decides how all cached keys are read; a
            // different factory passed later is ignored, because this branch is skipped once the
            // field is non-null.
            cachedKeys = createPublicKeys(cryptoFactory);
        }
        // Hands out the cached array itself rather than a new one, so every caller sees the same
        // array object and a write into one of its slots would be seen by all later callers.
        return cachedKeys;
    }

    /**
     * Builds the keys in a fixed order: index 0 comes from firstCertificate, index 1 from
     * secondCertificate and index 2 from thirdCertificate. It is called only from getPublicKeys,
     * and only while the cache is empty.
     */
    private static PublicKey[] createPublicKeys(
            com.calroto.transport.auth.CryptoFactory cryptoFactory) {
        // Each certificate is written as PEM text: a BEGIN marker line, base64 body lines each
        // followed by a newline, and an END marker with no newline after it. Editing a body line,
        // or the newlines between lines, changes the exact text passed to getPublicKey, so any
        // replacement should be pasted as a complete PEM block in this same layout.
        String firstCertificate = "-----BEGIN CERTIFICATE-----" + "\n"
                +
                "MIIFjDCCA3SgAwIBAgIJAKxXIhuGdyKsMA0GCSqGSIb3DQEBBQUAMGExCzAJBgNV" + "\n"
                +
                "BAYTAlVTMQswCQYDVQQIEwJDQTEWMBQGA1UEBxMNU2FuIEZyYW5jaXNjbzETMBEG" + "\n"
                +
                "A1UEChMKTGF5ZXIsIEluYzEYMBYGA1UEAxMPTGF5ZXIgU2VydmVyIENBMCAXDTE0" + "\n"
                +
                "MTAwMTAxNDkyMloYDzIwNTQwOTIxMDE0OTIyWjBhMQswCQYDVQQGEwJVUzELMAkG" + "\n"
                +
                "A1UECBMCQ0ExFjAUBgNVBAcTDVNhbiBGcmFuY2lzY28xEzARBgNVBAoTCkxheWVy" + "\n"
                +
                "LCBJbmMxGDAWBgNVBAMTD0xheWVyIFNlcnZlciBDQTCCAiIwDQYJKoZIhvcNAQEB" +
                "\n" +
                "BQADggIPADCCAgoCggIBAOmGjmG9RPrlxCaVh8uePYL/4AlPucbPxvmaTSNcUcIn" + "\n"
                +
                "ES3TfFyucPHdlcKHJcQAF+2Wgw9EXwMIpMNRt6CRSK8/uB22h3dGY2MqFrptiXO2" + "\n"
                +
                "vK5Cwb94I8tj2lvpcQ7yNBiuDAdx+QfWYaD7vtU29jqJnK4gntLzIgpM2BEWtT8h" + "\n"
                +
                "ygSlgSv9sosGAVwvnR/d9QezQysy8IQPo8Ut9ELgsjHU0PAsn0o1ISu9FS8vzTJh" + "\n"
                +
                "h98WInQXXnk1igMkaRRc34iiEO5cZyLAbqS0BhPmZhEm5ax3Af5X7QfMHaEWLvC4" + "\n"
                +
                "J7aAT0GyEO0uNlRZtZL5aBWVSfLdQ+Feot7LzvUbcbtZaWbu5ZzDFuNUCoGQ58rx" + "\n"
                +
                "+VnR5zt9N1pS80dlH9Vj8UzAaUawYe4n/E3VdKlF5+OrjH6aKw+22Qe5luNoLMhX" + "\n"
                +
                "1Him57iwnQxNOcQqWnJlIOoBcBDSKEwPw/LATRW+//Z8Xt/9DA4ZDvo/XkFUiqxO" +
                "\n" +
                "lYc2H3AAWAletOTdFS6QEvaAMZ/Dn+Mf8xf5vSeJNa9VnAEnlc74SdyflDZTHX0Q" + "\n"
                +
                "UEWUhM9B6lzUDEt7k8TV/HWX9xRrPHItQjDoa4t6nEFm+wP/GW4SWSNKzxypE3ML" + "\n"
                +
                "TKkgB6lwILCuUcuj0E+5o5k7xKIteSpoczrIdRhYYZay+G68wITcsINWgG+MlwFp" +
                "\n" +
                "AgMBAAGjRTBDMBIGA1UdEwEB/wQIMAYBAf8CAQEwDgYDVR0PAQH/BAQDAgFGMB0G" +
                "\n" +
                "A1UdDgQWBBTDptDM/3QKCSoZcbFEN/jKHbQa6TANBgkqhkiG9w0BAQUFAAOCAgEA" +
                "\n" +
                "Cw9mM8CUykM9BJl1worC1iTnrJksDFAYC+6DgLMB7767Qwpu1rGKPymEcwhw+scF" +
                "\n" +
                "GxDy51CnKyBvb+sN1UGkGkON/z0WpPhKYUI+0TiM36D6PJWFI3B/2RrNbt/CG4tH" + "\n"
                +
                "l59ce7SWZ2ybw2PO+D5HUgaC6g+V5Qr1vDK5oFZ/pv5r+iIt32ylJeSoO+AbyspH" + "\n"
                +
                "Hwg54DeuMi3xct9U3GOXtk50jGczKrveAh8918OU/oW5Y84NCwLpZcRXyNpMdrt4" + "\n"
                +
                "NyyO02+fwRfN8VGilLeKxzpkLL+mGyvOn7dbeKuvm2L84G8PwbEoFFJsi5uHRaSr" + "\n"
                +
                "LU1AkkSGYeadV4pqOnVIGxufqc3xnN6K0q1SxDGraVpjqi5tjDDDc3itdYGtruv+" + "\n"
                +
                "Kh5LMoaVtf423o/O27yCuARGHgFUcQVGIz8aO+0W/B5rqkXJWNcdRQP003AYjG32" + "\n"
                +
                "AJj5Fef3neKIdHyn+3gG17LRS4Brttqn3pxZGBlOpxsi8aLrNg5HazztG/QH90wK" +
                "\n" +
                "QN4a4HmlWH1k7IQ9AkX0pE4KCRhrLAIlQZ3aV1H3RK+9rOfAqH3NeyoSEomHuSj+" + "\n"
                +
                "0xrMMSF8HNm/CIP84uivLHlOmPJHmvca1p2GnzE8WHPB2suBPnkaPqFAU6X9q+QJ" + "\n"
                +
                "Kh1I3sZaVZtBqivJ0lNOr/1sqFHgf7ML7bcq9+w/1WM=" + "\n" +
                "-----END CERTIFICATE-----";

        // Built in the same PEM layout as the first certificate; its key ends up at index 1 of the
        // returned array, so reordering these strings would change which key callers find at each
        // position.
        String secondCertificate = "-----BEGIN CERTIFICATE-----" + "\n" +
                "MIIE0DCCA7igAwIBAgIBBzANBgkqhkiG9w0BAQsFADCBgzELMAkGA1UEBhMCVVMx" +
                "\n" +
                "EDAOBgNVBAgTB0FyaXpvbmExEzARBgNVBAcTClNjb3R0c2RhbGUxGjAYBgNVBAoT" +
                "\n" +
                "EUdvRGFkZHkuY29tLCBJbmMuMTEwLwYDVQQDEyhHbyBEYWRkeSBSb290IENlcnRp" + "\n"
                +
                "ZmljYXRlIEF1dGhvcml0eSAtIEcyMB4XDTExMDUwMzA3MDAwMFoXDTMxMDUwMzA3" + "\n"
                +
                "MDAwMFowgbQxCzAJBgNVBAYTAlVTMRAwDgYDVQQIEwdBcml6b25hMRMwEQYDVQQH" + "\n"
                +
                "EwpTY290dHNkYWxlMRowGAYDVQQKExFHb0RhZGR5LmNvbSwgSW5jLjEtMCsGA1UE" + "\n"
                +
                "CxMkaHR0cDovL2NlcnRzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkvMTMwMQYDVQQD" + "\n"
                +
                "EypHbyBEYWRkeSBTZWN1cmUgQ2VydGlmaWNhdGUgQXV0aG9yaXR5IC0gRzIwggEi" +
                "\n" +
                "MA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC54MsQ1K92vdSTYuswZLiBCGzD" +
                "\n" +
                "BNliF44v/z5lz4/OYuY8UhzaFkVLVat4a2ODYpDOD2lsmcgaFItMzEUz6ojcnqOv" +
                "\n" +
                "K/6AYZ15V8TPLvQ/MDxdR/yaFrzDN5ZBUY4RS1T4KL7QjL7wMDge87Am+GZHY23e" +
                "\n" +
                "cSZHjzhHU9FGHbTj3ADqRay9vHHZqm8A29vNMDp5T19MR/gd71vCxJ1gO7GyQ5HY" +
                "\n" +
                "pDNO6rPWJ0+tJYqlxvTV0KaudAVkV4i1RFXULSo6Pvi4vekyCgKUZMQWOlDxSq7n" +
                "\n" +
                "eTOvDCAHf+jfBDnCaQJsY1L6d8EbyHSHyLmTGFBUNUtpTrw700kuH9zB0lL7AgMB" +
                "\n" +
                "AAGjggEaMIIBFjAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBBjAdBgNV" +
                "\n" +
                "HQ4EFgQUQMK9J47MNIMwojPX+2yz8LQsgM4wHwYDVR0jBBgwFoAUOpqFBxBnKLbv" +
                "\n" +
                "9r0FQW4gwZTaD94wNAYIKwYBBQUHAQEEKDAmMCQGCCsGAQUFBzABhhhodHRwOi8v" +
                "\n" +
                "b2NzcC5nb2RhZGR5LmNvbS8wNQYDVR0fBC4wLDAqoCigJoYkaHR0cDovL2NybC5n" + "\n"
                +
                "b2RhZGR5LmNvbS9nZHJvb3QtZzIuY3JsMEYGA1UdIAQ/MD0wOwYEVR0gADAzMDEG" + "\n"
                +
                "CCsGAQUFBwIBFiVodHRwczovL2NlcnRzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkv" + "\n"
                +
                "MA0GCSqGSIb3DQEBCwUAA4IBAQAIfmyTEMg4uJapkEv/oV9PBO9sPpyIBslQj6Zz" + "\n"
                +
                "91cxG7685C/b+LrTW+C05+Z5Yg4MotdqY3MxtfWoSKQ7CC2iXZDXtHwlTxFWMMS2" + "\n"
                +
                "RJ17LJ3lXubvDGGqv+QqG+6EnriDfcFDzkSnE3ANkR/0yBOtg2DZ2HKocyQetawi" + "\n"
                +
                "DsoXiWJYRBuriSUBAA/NxBti21G00w9RKpv0vHP8ds42pM3Z2Czqrpv1KrKQ0U11" + "\n"
                +
                "GIo/ikGQI31bS/6kA1ibRrLDYGCD+H1QQc7CoZDDu+8CL9IVVO5EFdkKrqeKM+2x" + "\n"
                +
                "LXY2JtwE65/3YR8V3Idv7kaWKK2hJn0KCacuBKONvPi8BDAB" + "\n" +
                "-----END CERTIFICATE-----";

        // Third certificate in the same PEM layout; its key fills index 2, the last slot of the
        // array.
        String thirdCertificate = "-----BEGIN CERTIFICATE-----" + "\n" +
                "MIIFXTCCA0WgAwIBAgIBATANBgkqhkiG9w0BAQsFADBmMR0wGwYDVQQDDBRMYXll" +
                "\n" +
                "ciBEZXZlbG9wbWVudCBDQTELMAkGA1UEBhMCVVMxFjAUBgNVBAcMDVNhbiBGcmFu" +
                "\n" +
                "Y2lzY28xEzARBgNVBAoMCkxheWVyLCBJbmMxCzAJBgNVBAgMAkNBMB4XDTE1MTAx" + "\n"
                +
                "OTIyNTgyOVoXDTI1MDcxODIyNTgyOVowXjEVMBMGA1UEAwwMZGV2Lmx5cjgubmV0" + "\n"
                +
                "MQswCQYDVQQGEwJVUzEWMBQGA1UEBwwNU2FuIEZyYW5jaXNjbzETMBEGA1UECgwK" +
                "\n" +
                "TGF5ZXIsIEluYzELMAkGA1UECAwCQ0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAw" +
                "\n" +
                "ggEKAoIBAQCoZtI0Psi3ybZ6Xp7rP7r5sbicvS+Fa/LI22oL0s3ony8CktrY11sE" +
                "\n" +
                "1orWvaQa4c9gU+UrJ5lC+0EzzNU79ZtXHpyL9ZuEmrVf0YaGXMEAau7v0+ajLHw0" +
                "\n" +
                "Gs3uCj2LBWX294U8kaloGWpYyzYPctDX7Lyy9qNKbZloDoVm8HXzt7aZ7RVJp3cG" +
                "\n" +
                "6Onha/S8azLS3RWAX8zK+cudA4ObTf36qyGMA0UbcGzAYQ5lZi9s/ySMpGLQvNIP" +
                "\n" +
                "MT9YWKOCUTO4kP1tgOp8bHumNAL8K/ArO4J3/R9czoOtoRqe6pf8ex2jc0R22jVU" +
                "\n" +
                "DUgj58/r8qZDBI0Obu944WhxiRdcPoORAgMBAAGjggEcMIIBGDCBkAYDVR0jBIGI" +
                "\n" +
                "MIGFgBRd6Fgv+b8S8O10LXg8g2f7C5ZeH6FqpGgwZjELMAkGA1UEBhMCVVMxCzAJ" +
                "\n" +
                "BgNVBAgMAkNBMRYwFAYDVQQHDA1TYW4gRnJhbmNpc2NvMRMwEQYDVQQKDApMYXll" +
                "\n" +
                "ciwgSW5jMR0wGwYDVQQDDBRMYXllciBEZXZlbG9wbWVudCBDQYIBATAMBgNVHRMB" +
                "\n" +
                "Af8EAjAAMB0GA1UdJQQWMBQGCCsGAQUFBwMCBggrBgEFBQcDATAOBgNVHQ8BAf8E" +
                "\n" +
                "BAMCBaAwJwYDVR0RBCAwHoIMZGV2Lmx5cjgubmV0gg4qLmRldi5seXI4Lm5ldDAd" +
                "\n" +
                "BgNVHQ4EFgQUmy2Ouv4umbpFBjumPksZzqXiwGkwDQYJKoZIhvcNAQELBQADggIB" +
                "\n" +
                "AFbQ3UZUGkS964fujOcDjSva8FJRnIGUuEC7kiTOgJg4EcdOETeQb+Kv1jdWNKkA" +
                "\n" +
                "Rj51BT3t+oG6Q41EMvlSgLp8mGy2UC3q/verVuM+L8+oZ4SWOljv+5u5qRWuHt+d" +
                "\n" +
                "BkcviMhJdPEXtC3Yg9eYaFSXmAF9I5/1D4RC5fNi01d8VraY//xE+kJK+u3qkDhW" +
                "\n" +
                "vc9NGdyAkD+9F/PRA+kgbwGUKTFVBSnWnhncJ3BFfMmI0fDfa/CmoZm1SVkK2Ik/" +
                "\n" +
                "qIS9dsY0fwYGWCnJDd1yNQnAjt7OjaiPCG22Nf3dafSOz8eFHEzWoJW6zuz5mHY/" +
                "\n" +
                "pVtvzlLcy0qMHPXXjw1LAahHfvSys9G1exyWYU0Gl5pf7TujCmAtGmIXJ04DXtCm" +
                "\n" +
                "1GJlK9BvanqW1JVMNrQOCCkjrOAeBSEtgj9LGfMzxvt57bj+2ibOIrEik5PfrnCf" +
                "\n" +
                "BRMOrMpZ6nPYTdyq3W95TCdse7vF8KOZQ9HKGZ8OLUMmBO5nIIyY0gHtrhBbOITH" +
                "\n" +
                "z8Jq43SexyMnqsA4Ptp6i++551+LZNUILh38/40ihTHfAu1BCRu2ctyculpCYv+I" +
                "\n" +
                "msoqO4tQpnbO5gKtaJxwMLa6KMTvRAIlSXST9PVRWZWgqHXcA6XegN7jvHPKgRkl" +
                "\n" +
                "FmPFEWFAikKNWOe5aM1ewqUt/byzZQJofGlev9OcYkb6" + "\n" +
                "-----END CERTIFICATE-----";

        // The three getPublicKey calls run in array order, all with the same factory; if any one
        // of them throws, no array is returned, nothing is cached, and the keys already read are
        // discarded.
        return new PublicKey[]{
                com.calroto.transport.auth.CertificateUtils.getPublicKey(cryptoFactory,
                        firstCertificate),
                com.calroto.transport.auth.CertificateUtils.getPublicKey(cryptoFactory,
                        secondCertificate),
                com.calroto.transport.auth.CertificateUtils.getPublicKey(cryptoFactory,
                        thirdCertificate)
        };
    }

}
