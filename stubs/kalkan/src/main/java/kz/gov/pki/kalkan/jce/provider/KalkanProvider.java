/*
 * Stand-in for the KALKAN crypto provider, which no registry serves. It carries the entries of the
 * BouncyCastle 1.46 provider (relocated into kz.gov.pki.kalkan by the build) under the name KALKAN,
 * plus the names and keys that the library asks KALKAN for and BouncyCastle lacks.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.lang.reflect.Field;
import java.security.Provider;
import java.util.Hashtable;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class KalkanProvider extends Provider {

    public static final String PROVIDER_NAME = "KALKAN";

    public KalkanProvider() {
        super(PROVIDER_NAME, 1.46, "KALKAN stand-in over relocated BouncyCastle 1.46");
        // BouncyCastle code that asks for its own provider name (PKCS10) is pointed at this one.
        BouncyCastleProvider.PROVIDER_NAME = PROVIDER_NAME;
        BouncyCastleProvider bc = new BouncyCastleProvider();
        putAll(bc);
        put("Signature.ECGOST34310", bc.getService("Signature", "ECGOST3410").getClassName());
        put("Alg.Alias.Signature.1.2.398.3.10.1.1.1.2", "ECGOST3410");
        put("Alg.Alias.Signature.1.3.6.1.4.1.6801.1.5.8", "ECGOST3410");
        put("Alg.Alias.KeyFactory.1.2.398.3.10.1.1.1.1", "ECGOST3410");
        put("Signature.RSA", bc.getService("Signature", "SHA1withRSA").getClassName());
        put("KeyPairGenerator.ECGOST3410", ECGOST3410KeyPairGenerator.class.getName());
        put("KeyStore.PKCS12", ECGOSTPKCS12KeyStore.class.getName());
        put("KeyStore.AKKaztokenStore", TokenKeyStore.Kaztoken.class.getName());
        put("KeyStore.AKKZIDCardStore", TokenKeyStore.KZIDCard.class.getName());
        put("KeyStore.AKEToken72KStore", TokenKeyStore.EToken72K.class.getName());
        put("KeyStore.AKJaCartaStore", TokenKeyStore.JaCarta.class.getName());
        registerPKCS10Name("ECGOST3410", CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001.getId());
        registerPKCS10Name("GOST3410", CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_94.getId());
    }

    /** Makes a signature name known to PKCS10CertificationRequest, whose table BC 1.46 keeps private. */
    @SuppressWarnings("unchecked")
    static void registerPKCS10Name(String name, String oid) {
        try {
            Field field = PKCS10CertificationRequest.class.getDeclaredField("algorithms");
            field.setAccessible(true);
            ((Hashtable<Object, Object>) field.get(null)).put(name, new org.bouncycastle.asn1.DERObjectIdentifier(oid));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
