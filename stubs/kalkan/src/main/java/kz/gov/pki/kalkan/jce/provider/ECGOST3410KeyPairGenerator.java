/*
 * Part of the KALKAN stand-in: an ECGOST3410 key pair generator that also takes a key size
 * (512 bits, as the library asks), answered with the CryptoPro A named curve.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.jce.provider.asymmetric.ec.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

public class ECGOST3410KeyPairGenerator extends KeyPairGeneratorSpi {

    private final KeyPairGenerator.ECGOST3410 engine = new KeyPairGenerator.ECGOST3410();

    @Override
    public void initialize(int keysize, SecureRandom random) {
        try {
            engine.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"), random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        engine.initialize(params, random);
    }

    @Override
    public KeyPair generateKeyPair() {
        return engine.generateKeyPair();
    }
}
