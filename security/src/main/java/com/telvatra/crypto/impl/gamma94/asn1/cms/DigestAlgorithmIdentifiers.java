/*
 * Represents a CMS SET OF digest algorithm identifiers and ties each listed algorithm to a running
 * message digest. When a message is parsed with checkSignature on, headParseFinished makes one
 * GAMMA94 digest per parsed identifier. It registers that digest's output stream with the parent
 * SignedData's multi-output stream, and getDigest later reads the result by OID. When a message is
 * built, setCerts picks one digest per distinct certificate key algorithm, and setIds replaces the
 * set and registers the streams. Both paths dereference parent.data.data, so parent must be set
 * before either runs.
 */
package com.telvatra.crypto.impl.gamma94.asn1.cms;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.asn1.ASN1EncodeException;
import com.telvatra.crypto.asn1.ASN1StreamedSet;
import com.telvatra.crypto.asn1.DigestOutputStream;
import com.telvatra.crypto.asn1.MultiOutputStream;
import com.telvatra.crypto.impl.gamma94.asn1.DERStreamedAlgorithmIdentifier;
import com.telvatra.crypto.util.SecurityConstants;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gamma.gost94.asn1.DERObjectIdentifier;
import kz.gamma.gost94.asn1.oiw.OIWObjectIdentifiers;

/**
 * SET OF DigestAlgorithmIdentifier
 */
public class DigestAlgorithmIdentifiers extends ASN1StreamedSet {
	/**
	 * Bundles a digest with the stream that feeds it; the same DigestInfo is kept as the set
	 * element's extension and in the map that setIds returns.
	 */
	public static class DigestInfo {
		public String id;
		public MessageDigest digest;
		public int digestLength;
		DigestOutputStream digestStream;

		public DigestInfo(String id) throws NoSuchAlgorithmException, NoSuchProviderException {
			this.id = id;

			String providerName = CryptoProvider.GAMMA94.name();
			this.digest = MessageDigest.getInstance(id, providerName);
			// Computes and discards a digest of no input, which leaves the fresh instance in its
			// reset state.
			this.digest.digest();
			this.digestLength = digest.getDigestLength();
			
			digestStream = new DigestOutputStream(digest);
		}
	}
	
	// backreference
	public SignedData parent;
	
	/**
	 * When false, parsing creates no digests and getDigest always returns null.
	 */
	public final boolean checkSignature;
	
	public DigestAlgorithmIdentifiers() {
		this(true);
	}
	
	public DigestAlgorithmIdentifiers(boolean checkSignature) {
		super(new DigestAlgorithmIdentifier(), false);
		this.checkSignature = checkSignature;
	}
	
	/**
	 * Casts every element to DERStreamedAlgorithmIdentifier; the order follows the parsed or set
	 * list.
	 */
	public DERStreamedAlgorithmIdentifier[] getItems() {
		DERStreamedAlgorithmIdentifier[] res = new DERStreamedAlgorithmIdentifier[list.size()];
		for (int i = 0; i < res.length; i++) {
			SetElement el = list.get(i);
			res[i] = (DERStreamedAlgorithmIdentifier) el.encodable;
		}
		return res;
	}
	
	@Override
	protected void headParseFinished() throws IOException {
		super.headParseFinished();

		if (checkSignature) {
			for (SetElement el : list) {
				DERStreamedAlgorithmIdentifier algId = (DERStreamedAlgorithmIdentifier) el.encodable;
				try {
					// The dotted OID string is used directly as the algorithm name for the
					// provider lookup; a missing algorithm or provider becomes an unchecked
					// RuntimeException that stops the parse.
					DigestInfo info = new DigestInfo(algId.getId().getId());
					MultiOutputStream ms = parent.data.data.multiOutputStream;
					ms.addStream(info.digestStream);
					// getDigest finds the digest through this extension, so it must be attached to
					// the same element.
					el.extension = info;
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException(e);
				} catch (NoSuchProviderException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Returns the value of the first element whose OID equals id, or null when checkSignature is
	 * off or no element matches.
	 */
	public byte[] getDigest(DERObjectIdentifier id) throws IOException {
		if (checkSignature) {
			for (SetElement el : list) {
				DERStreamedAlgorithmIdentifier alg = (DERStreamedAlgorithmIdentifier) el.encodable;
				if (id.equals(alg.getId())) {
					DigestInfo info = (DigestInfo) el.extension;
					DigestOutputStream os = info.digestStream;
					return os.getValue();
				}
			}
		}
		
		return null;
	}
	
	public Map<String, DigestInfo> setCerts(X509Certificate[] certs)
			throws NoSuchAlgorithmException, NoSuchProviderException, ASN1EncodeException {
		List<DERObjectIdentifier> ids = getDigestIds(certs);
		return setIds(ids);
	}

	/**
	 * A GOST 34.10 key maps to the GAMMA GOST 34.11 digest OID, an RSA key maps to SHA-1, and any
	 * other key throws. Duplicates are dropped in first-seen order, so two GOST certificates and
	 * one RSA certificate yield [GOST, SHA-1]. An empty array yields an empty list.
	 */
	private static List<DERObjectIdentifier> getDigestIds(X509Certificate[] certs) throws ASN1EncodeException {
		List<DERObjectIdentifier> res = new ArrayList<DERObjectIdentifier>();
		for (X509Certificate cert : certs) {
			String publicKeyAlgorithm = cert.getPublicKey().getAlgorithm();
			
			DERObjectIdentifier digestId;
			if (SecurityConstants.GOST3410.equals(publicKeyAlgorithm)) {
				digestId = new DERObjectIdentifier(SecurityConstants.OID_GOST3411_DIGEST_ALG_GAMMA);
			}
			else if (SecurityConstants.RSA.equals(publicKeyAlgorithm)) {
				digestId = OIWObjectIdentifiers.idSHA1;
			}
			else {
				throw new ASN1EncodeException("unsupported public key algorithm=" + publicKeyAlgorithm);
			}
			
			if (!res.contains(digestId)) {
				res.add(digestId);
			}
		}
		return res;
	}

	public Map<String, DigestInfo> setIds(List<DERObjectIdentifier> ids) throws NoSuchAlgorithmException, NoSuchProviderException {
		Map<String, DigestInfo> res = new HashMap<String, DigestAlgorithmIdentifiers.DigestInfo>();
		
		// Replaces whatever the set held before, parsed or set, with exactly the given ids.
		list.clear();
		for (DERObjectIdentifier id : ids) {
			DigestInfo info = new DigestInfo(id.getId());
			// Keyed by the dotted OID string, the same string that was passed to
			// MessageDigest.getInstance.
			res.put(info.id, info);
			
			DigestAlgorithmIdentifier algId = new DigestAlgorithmIdentifier(id);
			SetElement el = new SetElement(algId); 
			el.extension = info;
			list.add(el);

			MultiOutputStream ms = parent.data.data.multiOutputStream;
			ms.addStream(info.digestStream);
		}
		
		return res;
	}
}
