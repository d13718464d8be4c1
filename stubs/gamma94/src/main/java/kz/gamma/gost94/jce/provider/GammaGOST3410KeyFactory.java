/*
 * Part of the GAMMA94 stand-in: a GOST3410 key factory that also takes keys under GAMMA94's own key
 * identifier (1.3.6.1.4.1.6801.1.2.2). Such keys are read as CryptoPro GOST 34.10-94 keys: the
 * parameter set, where BouncyCastle does not know it, is CryptoPro's A set.
 */
package kz.gamma.gost94.jce.provider;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST3410NamedParameters;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.JDKKeyFactory;

import kz.gamma.gost94.asn1.cryptopro.GammaObjectIndentifiers;

public class GammaGOST3410KeyFactory extends JDKKeyFactory.GOST3410 {

    @Override
    protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
        if (spec instanceof X509EncodedKeySpec) {
            try {
                SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
                        (org.bouncycastle.asn1.ASN1Sequence) ASN1Object.fromByteArray(((X509EncodedKeySpec) spec).getEncoded()));
                if (GammaObjectIndentifiers.gostR3410_94.equals(info.getAlgorithmId().getObjectId())) {
                    spec = new X509EncodedKeySpec(new SubjectPublicKeyInfo(
                            toCryptoPro(info.getAlgorithmId()), info.getPublicKeyData().getBytes()).getDEREncoded());
                }
            } catch (Exception e) {
                throw new InvalidKeySpecException(e.getMessage(), e);
            }
        }
        return super.engineGeneratePublic(spec);
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
        if (spec instanceof PKCS8EncodedKeySpec) {
            try {
                PrivateKeyInfo info = new PrivateKeyInfo(
                        (org.bouncycastle.asn1.ASN1Sequence) ASN1Object.fromByteArray(((PKCS8EncodedKeySpec) spec).getEncoded()));
                if (GammaObjectIndentifiers.gostR3410_94.equals(info.getAlgorithmId().getObjectId())) {
                    spec = new PKCS8EncodedKeySpec(new PrivateKeyInfo(
                            toCryptoPro(info.getAlgorithmId()), info.getPrivateKey()).getDEREncoded());
                }
            } catch (Exception e) {
                throw new InvalidKeySpecException(e.getMessage(), e);
            }
        }
        return super.engineGeneratePrivate(spec);
    }

    private static AlgorithmIdentifier toCryptoPro(AlgorithmIdentifier gamma) {
        GOST3410PublicKeyAlgParameters params = new GOST3410PublicKeyAlgParameters(
                (org.bouncycastle.asn1.ASN1Sequence) gamma.getParameters());
        DEREncodable paramSet = GOST3410NamedParameters.getByOID(params.getPublicKeyParamSet()) != null
                ? params.getPublicKeyParamSet() : CryptoProObjectIdentifiers.gostR3410_94_CryptoPro_A;
        return new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3410_94,
                new GOST3410PublicKeyAlgParameters((org.bouncycastle.asn1.DERObjectIdentifier) paramSet,
                        CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet));
    }
}
