/*
 * Supplies the public keys of two PEM certificates embedded as string constants, building them
 * once through an external certificate helper and caching the result in a static array. Callers
 * pass a CryptoFactory to getPublicKeys, but only the call that finds the cache empty uses it.
 * Every later call returns the same array whatever factory it is given.
 */
package com.calroto.sdk.internal.trust;

import com.calroto.transport.auth.CertificateUtils;
import com.calroto.transport.auth.CryptoFactory;

import java.security.PublicKey;

/**
 * Public keys of the hardcoded certificates, parsed on first use.
 */
public final class ServerPublicKeys {

    /**
     * Null until the first call of getPublicKeys that completes, then holds two keys: index 0 from
     * FIRST_CERTIFICATE and index 1 from SECOND_CERTIFICATE.
     */
    private static PublicKey[] publicKeys;

    /**
     * Returns the cached array itself, not a copy, so a caller that replaces an element changes
     * what every later caller receives.
     */
    public static PublicKey[] getPublicKeys(CryptoFactory cryptoFactory) {
        // The null check is the only guard, and the field is never reset once set, so the
        // cryptoFactory argument of later calls has no effect.
        if (publicKeys == null) {
            // The field is assigned only after both conversions finish. If either call throws, the
            // field stays null and the next call tries both again. Whatever the helper returns,
            // including null, is stored as it is.
            publicKeys = new PublicKey[]{
                    CertificateUtils.getPublicKey(cryptoFactory, FIRST_CERTIFICATE),
                    CertificateUtils.getPublicKey(cryptoFactory, SECOND_CERTIFICATE)
            };
        }
        // On the first call this is the array just built; on any later call it is the array built
        // by an earlier call.
        return publicKeys;
    }

    /**
     * This can be used in getPublicKeys although it is declared later. A static final String built
     * only from literals is a compile-time constant, so its value is inlined rather than assigned
     * during class initialization. Its key fills index 1 of the array.
     */
    private static final String SECOND_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFlDCCA3ygAwIBAgIJAMBqlrOUB0DaMA0GCSqGSIb3DQEBBQUAMGUxCzAJBgNV\n" +
            "BAYTAlVTMQswCQYDVQQIEwJDQTEWMBQGA1UEBxMNU2FuIEZyYW5jaXNjbzETMBEG\n" +
            "A1UEChMKTGF5ZXIsIEluYzEcMBoGA1UEAxMTTGF5ZXIgRGV2IFNlcnZlciBDQTAg\n" +
            "Fw0xNDEwMDEwMjAyNTRaGA8yMDU0MDkyMTAyMDI1NFowZTELMAkGA1UEBhMCVVMx\n" +
            "CzAJBgNVBAgTAkNBMRYwFAYDVQQHEw1TYW4gRnJhbmNpc2NvMRMwEQYDVQQKEwpM\n" +
            "YXllciwgSW5jMRwwGgYDVQQDExNMYXllciBEZXYgU2VydmVyIENBMIICIjANBgkq\n" +
            "hkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA34M6ZaMND1SpcWZatF5TcTJfJwSffS2f\n" +
            "K1OUn08wfvgvNyrJT1P9wedfHfMuY2TRkvkbTjfX6SdMWPYis9LkK2+l9dRQDU8P\n" +
            "A61bcoR23WCUQngCSZlBXL174ZwkL0vgIE3tBeMw/MiIvGX1A1gk2SO1hRAOWnRT\n" +
            "eAFzsWB1pfubMyB5hU5tvgw6n0k5Ag1QcNf+gJrLWjPsbF8HtsM+QruZIdnUM6C+\n" +
            "+KYoK2MGRRELfKiwrWx9GSObyE1OMMBmiWsrnZgxzGQJpEXJPoWWgpZEmezXGqzQ\n" +
            "IG5k9zc+CewTkh3Uk0CZNvAPjcagzK5x3X0fglphgs+nulZELURsO9PNP5FAW4an\n" +
            "7kcOwyKf3IFHNkYS+sy2IImhko8YSDOhKpNh1hfAdc7T4yf86/PLX7kPJEUr/N5r\n" +
            "gj7X2MADIPP6Yai+uZ+NkGC7LrIS3hKxTGqz+pr81UH3vteQV1uV2AepA/RIomy6\n" +
            "fsGZCXACIsMXpcwDP/2MqeHM7gKmOstCuO/zVsldREvH6mh/DCa20MO3UKa080IH\n" +
            "KjVa8iPz2J86JuEb0x43vX8PKqczmx6KI2XFOlPDZgNSo2x7lSc54NcYRAGb2v6Q\n" +
            "OdltoKsivEl4TTCloHvNil7p+jRAoTq2JfspNbza+lC7Twxm3Fe/bfxX4DLSEUD3\n" +
            "1rHU0ZewJikCAwEAAaNFMEMwEgYDVR0TAQH/BAgwBgEB/wIBATAOBgNVHQ8BAf8E\n" +
            "BAMCAUYwHQYDVR0OBBYEFMZ+8l2jOFHcC6UxXhmgncYFk8G4MA0GCSqGSIb3DQEB\n" +
            "BQUAA4ICAQCYJcZQxWSUAbjxykQOzfwKRkNxiMvqKpoxH4LnFSI+JTrIcVwiWI1q\n" +
            "lOETNCIQDc8MG/XIY+OSybM7Zai9ERbuRXbnKIZkCBHP+wi1gjv+vhGb1ba0AQtj\n" +
            "huRLzNnu0v4MCpSv8252JTGag7VEETaD9x7l1KdRETJ+jV8OQ9KeHqA2jMqHGQs+\n" +
            "820FCcsJkoGNnn1Z+RxJMl5C+3DKnC5TlLEMsnQSRCYe5uVPIGvWbO0wgIzQnQmZ\n" +
            "EZ2gv5yhi89GG7vBAnwr2EXDrZ7PXtmpmmeAOFESNOLsxTPGCdAAsXpn5pBkdzpU\n" +
            "69ayJtueNBaBORg4JsSRVSx3Tu1FmLS1tjrpkRPxOVrEITvv6IRp4OLuAy0oilt5\n" +
            "kDcc+mUVM1Nk8IdFzjX57pcUHUi6XUsZntbAl4kmxJkcYeQ4Cs7FkYQPy+d477WB\n" +
            "6WZo0QBCGPWlRqzUvILtFr0UmNORd1ewfelMiL1RbYIZHYMSW4Dyvwd+q4dO0djU\n" +
            "n+jND2ra4pTctjFwcUpp5W9xWeYxlPUrVDh6BNdjrRQ3+vHS2ReAUc/qaC8YK9AB\n" +
            "VZa9qAsbozDhITcxb8B+/sJ3OaNEUbxsWpCjqh3Wzx/IF0w109CN+VXPlID4jOMQ\n" +
            "w6fgg30wZKKlSfmvDwYMIYNV38Bjw2GM60LULP9M1J86UQJNLseldA==\n" +
            "-----END CERTIFICATE-----";

    /**
     * PEM text whose key fills index 0 of the array. The newline after each base64 row is part of
     * the string handed to CertificateUtils.getPublicKey.
     */
    private static final String FIRST_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFjDCCA3SgAwIBAgIJAKxXIhuGdyKsMA0GCSqGSIb3DQEBBQUAMGExCzAJBgNV\n" +
            "BAYTAlVTMQswCQYDVQQIEwJDQTEWMBQGA1UEBxMNU2FuIEZyYW5jaXNjbzETMBEG\n" +
            "A1UEChMKTGF5ZXIsIEluYzEYMBYGA1UEAxMPTGF5ZXIgU2VydmVyIENBMCAXDTE0\n" +
            "MTAwMTAxNDkyMloYDzIwNTQwOTIxMDE0OTIyWjBhMQswCQYDVQQGEwJVUzELMAkG\n" +
            "A1UECBMCQ0ExFjAUBgNVBAcTDVNhbiBGcmFuY2lzY28xEzARBgNVBAoTCkxheWVy\n" +
            "LCBJbmMxGDAWBgNVBAMTD0xheWVyIFNlcnZlciBDQTCCAiIwDQYJKoZIhvcNAQEB\n" +
            "BQADggIPADCCAgoCggIBAOmGjmG9RPrlxCaVh8uePYL/4AlPucbPxvmaTSNcUcIn\n" +
            "ES3TfFyucPHdlcKHJcQAF+2Wgw9EXwMIpMNRt6CRSK8/uB22h3dGY2MqFrptiXO2\n" +
            "vK5Cwb94I8tj2lvpcQ7yNBiuDAdx+QfWYaD7vtU29jqJnK4gntLzIgpM2BEWtT8h\n" +
            "ygSlgSv9sosGAVwvnR/d9QezQysy8IQPo8Ut9ELgsjHU0PAsn0o1ISu9FS8vzTJh\n" +
            "h98WInQXXnk1igMkaRRc34iiEO5cZyLAbqS0BhPmZhEm5ax3Af5X7QfMHaEWLvC4\n" +
            "J7aAT0GyEO0uNlRZtZL5aBWVSfLdQ+Feot7LzvUbcbtZaWbu5ZzDFuNUCoGQ58rx\n" +
            "+VnR5zt9N1pS80dlH9Vj8UzAaUawYe4n/E3VdKlF5+OrjH6aKw+22Qe5luNoLMhX\n" +
            "1Him57iwnQxNOcQqWnJlIOoBcBDSKEwPw/LATRW+//Z8Xt/9DA4ZDvo/XkFUiqxO\n" +
            "lYc2H3AAWAletOTdFS6QEvaAMZ/Dn+Mf8xf5vSeJNa9VnAEnlc74SdyflDZTHX0Q\n" +
            "UEWUhM9B6lzUDEt7k8TV/HWX9xRrPHItQjDoa4t6nEFm+wP/GW4SWSNKzxypE3ML\n" +
            "TKkgB6lwILCuUcuj0E+5o5k7xKIteSpoczrIdRhYYZay+G68wITcsINWgG+MlwFp\n" +
            "AgMBAAGjRTBDMBIGA1UdEwEB/wQIMAYBAf8CAQEwDgYDVR0PAQH/BAQDAgFGMB0G\n" +
            "A1UdDgQWBBTDptDM/3QKCSoZcbFEN/jKHbQa6TANBgkqhkiG9w0BAQUFAAOCAgEA\n" +
            "Cw9mM8CUykM9BJl1worC1iTnrJksDFAYC+6DgLMB7767Qwpu1rGKPymEcwhw+scF\n" +
            "GxDy51CnKyBvb+sN1UGkGkON/z0WpPhKYUI+0TiM36D6PJWFI3B/2RrNbt/CG4tH\n" +
            "l59ce7SWZ2ybw2PO+D5HUgaC6g+V5Qr1vDK5oFZ/pv5r+iIt32ylJeSoO+AbyspH\n" +
            "Hwg54DeuMi3xct9U3GOXtk50jGczKrveAh8918OU/oW5Y84NCwLpZcRXyNpMdrt4\n" +
            "NyyO02+fwRfN8VGilLeKxzpkLL+mGyvOn7dbeKuvm2L84G8PwbEoFFJsi5uHRaSr\n" +
            "LU1AkkSGYeadV4pqOnVIGxufqc3xnN6K0q1SxDGraVpjqi5tjDDDc3itdYGtruv+\n" +
            "Kh5LMoaVtf423o/O27yCuARGHgFUcQVGIz8aO+0W/B5rqkXJWNcdRQP003AYjG32\n" +
            "AJj5Fef3neKIdHyn+3gG17LRS4Brttqn3pxZGBlOpxsi8aLrNg5HazztG/QH90wK\n" +
            "QN4a4HmlWH1k7IQ9AkX0pE4KCRhrLAIlQZ3aV1H3RK+9rOfAqH3NeyoSEomHuSj+\n" +
            "0xrMMSF8HNm/CIP84uivLHlOmPJHmvca1p2GnzE8WHPB2suBPnkaPqFAU6X9q+QJ\n" +
            "Kh1I3sZaVZtBqivJ0lNOr/1sqFHgf7ML7bcq9+w/1WM=\n" +
            "-----END CERTIFICATE-----";

}
