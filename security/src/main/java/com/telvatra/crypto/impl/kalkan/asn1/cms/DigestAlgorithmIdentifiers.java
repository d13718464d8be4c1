/*
 * Holds the SET of digest algorithm identifiers in SignedData and ties each one to a running
 * digest of the content. When signing, setCerts picks one digest per distinct key type and setIds
 * rebuilds the set, hooking each digest into the content's MultiOutputStream. When parsing with
 * checking enabled, headParseFinished does the same for the parsed identifiers. Each element's
 * extension holds its DigestInfo, which getDigest reads later. parent must be set before either
 * path runs, and SignedData's constructor sets it.
 */
package com.telvatra.crypto.impl.kalkan.asn1.cms;

import com.telvatra.crypto.CryptoProvider;
import com.telvatra.crypto.asn1.ASN1EncodeException;
import com.telvatra.crypto.asn1.ASN1StreamedSet;
import com.telvatra.crypto.asn1.DigestOutputStream;
import com.telvatra.crypto.asn1.MultiOutputStream;
import com.telvatra.crypto.impl.kalkan.asn1.DERStreamedAlgorithmIdentifier;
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

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.oiw.OIWObjectIdentifiers;

public class DigestAlgorithmIdentifiers extends ASN1StreamedSet {
	/**
	 * Back-reference used only to reach the content's MultiOutputStream.
	 */
	public SignedData parent;
	public final boolean checkSignature;

	public DigestAlgorithmIdentifiers() {
		this(true);
	}

	public DigestAlgorithmIdentifiers(boolean checkSignature) {
		super(new DigestAlgorithmIdentifier(), false);
		this.checkSignature = checkSignature;
	}

	public DERStreamedAlgorithmIdentifier[] getItems() {
		DERStreamedAlgorithmIdentifier[] res = new DERStreamedAlgorithmIdentifier[list
				.size()];
		for (int i = 0; i < res.length; i++) {
			SetElement el = list.get(i);
			res[i] = (DERStreamedAlgorithmIdentifier) el.encodable;
		}
		return res;
	}

	/**
	 * In SignedData this set comes before the content element, so the streams are attached before
	 * any content bytes reach the MultiOutputStream. Checked provider exceptions are wrapped
	 * because this override declares only IOException.
	 */
	@Override
	protected void headParseFinished() throws IOException {
		super.headParseFinished();
		if (checkSignature) {
			for (SetElement el : list) {
				DERStreamedAlgorithmIdentifier algId = (DERStreamedAlgorithmIdentifier) el.encodable;
				try {
					DigestInfo info = new DigestInfo(algId.getId().getId());
					MultiOutputStream ms = parent.data.data.multiOutputStream;
					ms.addStream(info.digestStream);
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
	 * Returns the finished digest of the first element whose OID equals id. It returns null when
	 * checking is off or when no element matches.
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
			throws NoSuchAlgorithmException, NoSuchProviderException,
			ASN1EncodeException {
		List<DERObjectIdentifier> ids = getDigestIds(certs);
		return setIds(ids);
	}

	/**
	 * Maps each certificate's key algorithm to a digest: the GOST 34.10 names and OIDs to GOST R
	 * 34.11, and RSA to SHA-1; any other algorithm throws. Duplicates are dropped in first-seen
	 * order, so certificates [RSA, GOST, RSA] give [SHA-1, GOST R 34.11]. An empty array gives an
	 * empty list.
	 */
	private static List<DERObjectIdentifier> getDigestIds(
			X509Certificate[] certs) throws ASN1EncodeException {
		List<DERObjectIdentifier> res = new ArrayList<DERObjectIdentifier>();
		for (X509Certificate cert : certs) {
			String publicKeyAlgorithm = cert.getPublicKey().getAlgorithm();
			DERObjectIdentifier digestId;
			if (SecurityConstants.ECGOST34310.equals(publicKeyAlgorithm)
					|| SecurityConstants.ECGOST3410.equals(publicKeyAlgorithm)
					|| SecurityConstants.OID_ECGOST3410_PUBLIC_KEY_ALG.equals(publicKeyAlgorithm)
					|| SecurityConstants.OID_ECGOST3410_PUBLIC_KEY_ALG_WITH_PARAMS_1.equals(publicKeyAlgorithm)
					|| SecurityConstants.OID_ECGOST3410_PUBLIC_KEY_ALG_WITH_PARAMS_0.equals(publicKeyAlgorithm))
				digestId = CryptoProObjectIdentifiers.gostR3411;
			else if (SecurityConstants.RSA.equals(publicKeyAlgorithm))
				digestId = OIWObjectIdentifiers.idSHA1;
			else
				throw new ASN1EncodeException(
						"unsupported public key algorithm=" + publicKeyAlgorithm);
			if (!res.contains(digestId))
				res.add(digestId);
		}
		return res;
	}

	/**
	 * Replaces any existing elements. The returned map is keyed by the dotted OID string, and each
	 * new digest stream is added to the content's MultiOutputStream, so every byte of content is
	 * hashed by every listed algorithm.
	 */
	public Map<String, DigestInfo> setIds(List<DERObjectIdentifier> ids)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		Map<String, DigestInfo> res = new HashMap<String, DigestInfo>();
		list.clear();
		for (DERObjectIdentifier id : ids) {
			DigestInfo info = new DigestInfo(id.getId());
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

	/**
	 * Bundles a digest from the provider named by CryptoProvider.KALKAN with its length and a
	 * stream that feeds written bytes into it.
	 */
	public static class DigestInfo {
		public String id;
		public MessageDigest digest;
		public int digestLength;
		DigestOutputStream digestStream;;

		public DigestInfo(String id) throws NoSuchAlgorithmException,
				NoSuchProviderException {
			this.id = id;
			String providerName = CryptoProvider.KALKAN.name();
			digest = MessageDigest.getInstance(id, providerName);
			digest.digest(); // init engine
			digestLength = digest.getDigestLength();
			digestStream = new DigestOutputStream(digest);
		}
	}
}
