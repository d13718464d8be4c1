/*
 * Stand-in for the GAMMA94 crypto provider, which no registry serves. It carries the entries of the
 * BouncyCastle 1.46 provider (relocated into kz.gamma.gost94 by the build) under the name GAMMA94,
 * plus the object identifiers and names that the library asks GAMMA94 for.
 */
package kz.gamma.gost94.jce.provider;

import java.lang.reflect.Field;
import java.security.Provider;
import java.util.Hashtable;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class GammaTechProvider extends Provider {

    public static final String PROVIDER_NAME = "GAMMA94";

    public GammaTechProvider() {
        super(PROVIDER_NAME, 1.46, "GAMMA94 stand-in over relocated BouncyCastle 1.46");
        // BouncyCastle code that asks for its own provider name (PKCS10) is pointed at this one.
        BouncyCastleProvider.PROVIDER_NAME = PROVIDER_NAME;
        BouncyCastleProvider bc = new BouncyCastleProvider();
        putAll(bc);
        put("Alg.Alias.MessageDigest.1.3.6.1.4.1.6801.1.2.1", "GOST3411");
        put("Alg.Alias.Signature.1.3.6.1.4.1.6801.1.2.2", "GOST3410");
        // the name that BouncyCastle's CMS verifier builds from the digest and signature OIDs
        put("Alg.Alias.Signature.1.3.6.1.4.1.6801.1.2.1WITH1.3.6.1.4.1.6801.1.2.2", "GOST3410");
        put("Signature.RSA", bc.getService("Signature", "SHA1withRSA").getClassName());
        put("KeyFactory.GOST3410", GammaGOST3410KeyFactory.class.getName());
        put("Signature.GOST3410", GammaGOST3410Signer.GOST3410.class.getName());
        put("Signature.ECGOST3410", GammaGOST3410Signer.ECGOST3410.class.getName());
        registerPKCS10Name("GOST3410", CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_94);
        registerPKCS10Name("ECGOST3410", CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001);
    }

    /** Makes a signature name known to PKCS10CertificationRequest, whose table BC 1.46 keeps private. */
    @SuppressWarnings("unchecked")
    static void registerPKCS10Name(String name, DERObjectIdentifier oid) {
        try {
            Field field = PKCS10CertificationRequest.class.getDeclaredField("algorithms");
            field.setAccessible(true);
            ((Hashtable<Object, Object>) field.get(null)).put(name, oid);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
