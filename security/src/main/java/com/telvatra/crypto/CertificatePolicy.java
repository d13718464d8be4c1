package com.telvatra.crypto;

/**
 * Перечисление с политикой сертификата.
 *
 */
public enum  CertificatePolicy {
    NCA("1.2.398.3.3.1.1"),//"Корневой сертификат НУЦ" - CN=ROOT
    JURIDICAL_PERSON_SIGN("1.2.398.3.3.2.1"),//"Сертификат открытого ключа для юридического лица" только для подписи - CN=SIGN, 1.2.398.3.3.2.1
    JURIDICAL_PERSON_AUTH("1.2.398.3.3.2.2"),//"Сертификат открытого ключа для юридического лица" только для аутентификации - CN=AUTH, 1.2.398.3.3.2.2
    NATURAL_PERSON_SIGN("1.2.398.3.3.2.3"),//"Сертификат открытого ключа для физического лица" только для подписи - CN=SIGN, 1.2.398.3.3.2.3
    NATURAL_PERSON_AUTH("1.2.398.3.3.2.4"),//"Сертификат открытого ключа для физического лица" только для аутентификации - CN=AUTH, 1.2.398.3.3.2.4
    JURIDICAL_PERSON_SSL("1.2.398.3.3.2.5"),//"Сертификат ключа SSL/TLS сервера для АИС" (юридическое лицо) - CN=mtls 1.2.398.3.3.2.5
    /**
     * This constant shares its OID with JURIDICAL_PERSON_SSL, so getByOid never returns it: the
     * earlier constant matches first.
     */
    NATURAL_PERSON_SSL("1.2.398.3.3.2.5");//"Сертификат ключа SSL/TLS сервера для АИС" (физическое лицо) - CN=mtls 1.2.398.3.3.2.5

    /**
     * The OID is fixed per constant and is the only key that getByOid compares.
     */
    CertificatePolicy(String oid) {
        this.oid = oid;
    }

    private String oid;

    public String getOid() {
        return oid;
    }

    /**
     * Получить значение по OID - иденитификатору.
     * @param oid значение OID
     * @return значение если найден, иначе null
     */
    public static CertificatePolicy getByOid(String oid) {
        // Scans in declaration order and the first match wins. A null or unknown OID gives null,
        // not an exception.
        for(CertificatePolicy policy:values()) {
            if(policy.oid.equals(oid)) {
                return policy;
            }
        }
        return null;
    }

}
