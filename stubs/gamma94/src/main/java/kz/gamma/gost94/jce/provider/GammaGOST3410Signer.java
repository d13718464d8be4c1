/*
 * Part of the GAMMA94 stand-in: the GOST3410 and ECGOST3410 signatures, which also take keys that
 * another provider made (a certificate read by the JDK's X.509 factory, a KALKAN key): such a key
 * is read again from its encoding by this provider's key factory.
 */
package kz.gamma.gost94.jce.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.crypto.signers.GOST3410Signer;
import org.bouncycastle.jce.interfaces.ECKey;
import org.bouncycastle.jce.interfaces.GOST3410Key;
import org.bouncycastle.jce.provider.JDKGOST3410Signer;

public class GammaGOST3410Signer extends JDKGOST3410Signer {

    private final String keyAlgorithm;

    GammaGOST3410Signer(DSA signer, String keyAlgorithm) {
        super(new GOST3411Digest(), signer);
        this.keyAlgorithm = keyAlgorithm;
    }

    public static class GOST3410 extends GammaGOST3410Signer {
        public GOST3410() {
            super(new GOST3410Signer(), "GOST3410");
        }
    }

    public static class ECGOST3410 extends GammaGOST3410Signer {
        public ECGOST3410() {
            super(new ECGOST3410Signer(), "ECGOST3410");
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        super.engineInitVerify(isOwn(publicKey) ? publicKey : (PublicKey) translate(publicKey));
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        super.engineInitSign(isOwn(privateKey) ? privateKey : (PrivateKey) translate(privateKey));
    }

    private static boolean isOwn(Key key) {
        return key instanceof GOST3410Key || key instanceof ECKey;
    }

    private Key translate(Key key) throws InvalidKeyException {
        try {
            KeyFactory factory = KeyFactory.getInstance(keyAlgorithm, GammaTechProvider.PROVIDER_NAME);
            return key instanceof PublicKey ? factory.generatePublic(new X509EncodedKeySpec(key.getEncoded()))
                    : factory.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        } catch (Exception e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }
}
