/*
 * Part of the GAMMA94 stand-in: converts a GOST 34.10-94 public key between the key blob of the
 * binary key store (the key value y, least significant byte first) and a SubjectPublicKeyInfo
 * under GAMMA94's key identifier.
 */
package kz.gamma.gost94.core;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import kz.gamma.gost94.asn1.cryptopro.GammaObjectIndentifiers;

public class GammaGOST3410PublicKey {

    private byte[] keyBlob;

    public static GammaGOST3410PublicKey getInstance() {
        return new GammaGOST3410PublicKey();
    }

    public void setKeyDH(byte[] data) {
        this.keyBlob = data.clone();
    }

    public SubjectPublicKeyInfo getKeySubject() {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(GammaObjectIndentifiers.gostR3410_94,
                new GOST3410PublicKeyAlgParameters(GammaObjectIndentifiers.gostR3410_94, GammaObjectIndentifiers.gostR3411)
                        .getDERObject());
        return new SubjectPublicKeyInfo(algorithm, new DEROctetString(keyBlob));
    }

    public void setKeyBlob(SubjectPublicKeyInfo info) {
        try {
            this.keyBlob = ASN1OctetString.getInstance(ASN1Object.fromByteArray(info.getPublicKeyData().getBytes()))
                    .getOctets();
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a GOST 34.10-94 public key", e);
        }
    }

    public byte[] getKeyBlobByte() {
        return keyBlob;
    }
}
