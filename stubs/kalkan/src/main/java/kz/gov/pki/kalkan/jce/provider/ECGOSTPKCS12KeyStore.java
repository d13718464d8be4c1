/*
 * Part of the KALKAN stand-in: the PKCS12 key store of BouncyCastle 1.46, which can not unwrap the
 * ECGOST private keys it writes; such a key is decrypted here and read by the key factory of its
 * algorithm.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.JDKPKCS12KeyStore;

public class ECGOSTPKCS12KeyStore extends JDKPKCS12KeyStore.BCPKCS12KeyStore {

    @Override
    protected PrivateKey unwrapKey(AlgorithmIdentifier algId, byte[] data, char[] password, boolean wrongPKCS12Zero)
            throws IOException {
        try {
            return super.unwrapKey(algId, data, password, wrongPKCS12Zero);
        } catch (IOException unwrapFailed) {
            try {
                String algorithm = algId.getObjectId().getId();
                PKCS12PBEParams params = new PKCS12PBEParams((ASN1Sequence) algId.getParameters());
                SecretKey key = SecretKeyFactory.getInstance(algorithm, KalkanProvider.PROVIDER_NAME)
                        .generateSecret(new PBEKeySpec(password));
                Cipher cipher = Cipher.getInstance(algorithm, KalkanProvider.PROVIDER_NAME);
                cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(params.getIV(), params.getIterations().intValue()));
                byte[] encoded = cipher.doFinal(data);
                String keyAlgorithm = new PrivateKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(encoded)).getAlgorithmId()
                        .getObjectId().getId();
                return KeyFactory.getInstance(keyAlgorithm, KalkanProvider.PROVIDER_NAME)
                        .generatePrivate(new PKCS8EncodedKeySpec(encoded));
            } catch (Exception e) {
                throw unwrapFailed;
            }
        }
    }
}
