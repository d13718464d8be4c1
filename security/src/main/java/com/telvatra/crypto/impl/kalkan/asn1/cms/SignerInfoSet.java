/*
 * A streamed ASN.1 SET of SignerInfo elements, with one SignerInfo passed as the element template.
 * After parsing, headParseFinished copies the parsed elements into an array returned by getItems.
 * For signing, setInfo replaces the contents with one SignerInfo per certificate. It chooses
 * digest and signature identifiers from the certificate's public-key algorithm and hooks each
 * signer to the digest stream registered for that digest.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.asn1.ASN1EncodeException;
import com.telvatra.crypto.asn1.ASN1StreamedSet;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.crypto.util.SecurityConstants;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Map;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.oiw.OIWObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;

public class SignerInfoSet extends ASN1StreamedSet {
    /**
     * Null until headParseFinished runs; setInfo does not update it.
     */
    private SignerInfo items[] = null;

    public SignerInfoSet() {
        super(new SignerInfo(), false);
    }

    @Override
    protected void headParseFinished() throws IOException {
        super.headParseFinished();

        items = buildItems();
    }

    private SignerInfo[] buildItems(){
        SignerInfo[] res = new SignerInfo[list.size()];
        for (int i=0; i<res.length; i++){
            SetElement el = list.get(i);
            res[i] = (SignerInfo) el.encodable;
        }
        return res;
    }

    public SignerInfo[] getItems() {
        return items;
    }

    /**
     * certs and keys are parallel arrays, so keys[i] signs for certs[i]. digests is looked up by
     * the digest OID's dotted string, and a missing entry fails with a NullPointerException at
     * digestInfo. An empty certs array leaves an empty set. An unsupported key throws after
     * earlier signers were already added.
     */
    public void setInfo(X509Certificate[] certs, PrivateKey[] keys,
                        Map<String, DigestAlgorithmIdentifiers.DigestInfo> digests)
            throws ASN1EncodeException, NoSuchAlgorithmException, NoSuchProviderException,
                    InvalidKeyException, SignatureException {
        list.clear();

        for (int i=0; i<certs.length; i++){
            String publicKeyAlgorithm = certs[i].getPublicKey().getAlgorithm();
            final DERObjectIdentifier digestId, signatureId;
            final String sigAlgAlias;
            // ECGOST keys get GOST R 34.11 with GOST R 34.10-2001, and RSA keys get SHA-1 with
            // rsaEncryption.
            if (KeyStoreUtil.isECGOSTKeyAlgorithm(publicKeyAlgorithm)){
                digestId = CryptoProObjectIdentifiers.gostR3411;
                signatureId = CryptoProObjectIdentifiers.gostR3410_2001;
                sigAlgAlias = SecurityConstants.ECGOST34310;
            }else if (KeyStoreUtil.isRSAKeyAlgorithm(publicKeyAlgorithm)){
                digestId = OIWObjectIdentifiers.idSHA1;
                signatureId = PKCSObjectIdentifiers.rsaEncryption;
                sigAlgAlias = SecurityConstants.RSA;
            }else
                throw new ASN1EncodeException("unsupported public key algorithm");

            SignerInfo signerInfo = new SignerInfo();
            DigestAlgorithmIdentifiers.DigestInfo digestInfo = digests.get(digestId.getId());
            signerInfo.setParams(certs[i], keys[i], digestId, signatureId, sigAlgAlias,
                    digestInfo.digestLength, digestInfo.digestStream);
            SetElement el = new SetElement(signerInfo);
            list.add(el);
        }
    }
}
