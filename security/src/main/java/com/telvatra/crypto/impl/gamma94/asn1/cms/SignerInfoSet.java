/*
 * Holds the set of signer entries of a signed message. After parsing, headParseFinished collects
 * the parsed entries into an array that getItems returns. For signing, setInfo rebuilds the set
 * with one configured SignerInfo per certificate.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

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

import kz.gamma.gost94.asn1.DERObjectIdentifier;
import kz.gamma.gost94.asn1.oiw.OIWObjectIdentifiers;
import kz.gamma.gost94.asn1.pkcs.PKCSObjectIdentifiers;

public class SignerInfoSet extends ASN1StreamedSet {
	
	public SignerInfoSet() {
		super(new SignerInfo(), false);
	}
	
	@Override
	protected void headParseFinished() throws IOException {
		super.headParseFinished();
		// Until a parse finishes, and also after setInfo, items keeps its earlier value, which is
		// null for a new object.
		items = buildItems();	
	}
	
	private SignerInfo[] items = null;
	
	private SignerInfo[] buildItems() {
		SignerInfo[] res = new SignerInfo[list.size()];
		for (int i=0; i<res.length; ++i) {
			SetElement el = list.get(i);
			res[i] = (SignerInfo)el.encodable;
		}
		return res;
	}
	
	public SignerInfo[] getItems() {
		return items;
	}
	
	/**
	 * certs and keys are paired by index, so keys needs at least as many entries as certs; digests
	 * is looked up by the digest OID string and needs an entry for each algorithm used.
	 */
	public void setInfo(X509Certificate[] certs, PrivateKey[] keys, Map<String, DigestAlgorithmIdentifiers.DigestInfo> digests) throws 
			ASN1EncodeException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		list.clear();
		for (int i=0; i<certs.length; ++i) {			
			String publicKeyAlgorithm = certs[i].getPublicKey().getAlgorithm();
			DERObjectIdentifier digestId;
			DERObjectIdentifier signatureId;
			String sigAlgAlias;
			// GOST keys get the GOST 34.11 digest and 34.10 signature OIDs, and RSA keys get SHA-1
			// with rsaEncryption; any other algorithm aborts the loop, leaving the entries already
			// added in the list.
			if (KeyStoreUtil.isGOSTKeyAlgorithm(publicKeyAlgorithm)) {
				digestId = new DERObjectIdentifier(SecurityConstants.OID_GOST3411_DIGEST_ALG_GAMMA);
				signatureId = new DERObjectIdentifier(SecurityConstants.OID_GOST3410_SIG_ALG);
				sigAlgAlias = SecurityConstants.GOST3410;
			} else if (KeyStoreUtil.isRSAKeyAlgorithm(publicKeyAlgorithm)) {
				digestId = OIWObjectIdentifiers.idSHA1;
				signatureId = PKCSObjectIdentifiers.rsaEncryption;
				sigAlgAlias = SecurityConstants.RSA;
			} else {
				throw new ASN1EncodeException("unsupported public key algorithm");
			}
			SignerInfo signerInfo = new SignerInfo();
			DigestAlgorithmIdentifiers.DigestInfo digestInfo = digests.get(digestId.getId());
			signerInfo.setParams(certs[i], keys[i], digestId, signatureId, sigAlgAlias, digestInfo.digestLength, digestInfo.digestStream);
			SetElement el = new SetElement(signerInfo);
			list.add(el);
		}
	}
												
}
