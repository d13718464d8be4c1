/*
 * Part of the GAMMA94 stand-in: the GOST3410 signature, which also verifies with a GOST 34.10-94
 * public key that another provider decoded (a certificate read by the JDK's X.509 factory).
 */
package kz.gamma.gost94.jce.provider;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.interfaces.GOST3410Key;
import org.bouncycastle.jce.provider.JDKGOST3410Signer;

public class GammaGOST3410Signer extends JDKGOST3410Signer.gost3410 {

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof GOST3410Key)) {
            try {
                publicKey = new GammaGOST3410KeyFactory().engineGeneratePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
            } catch (java.security.spec.InvalidKeySpecException e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
        }
        super.engineInitVerify(publicKey);
    }
}
