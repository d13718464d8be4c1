package com.telvatra.crypto.impl.kalkan;

import com.telvatra.crypto.impl.AbstractOcspService;
import com.telvatra.crypto.model.CertificateStatus;
import com.telvatra.log.Logger;
import com.telvatra.utils.exception.CryptoException;

import java.security.cert.X509Certificate;

public class OcspServiceImpl extends AbstractOcspService {

	private static final Logger LOG = Logger.getLogger(OcspServiceImpl.class);

	@Override
	public byte[] createOcspRequest(final X509Certificate cert, final String requestorName) throws CryptoException {
		return null;
	}

	@Override
	public X509Certificate parseResponse(final byte[] responseData) throws CryptoException {
		return null;
	}

	@Override
	public boolean hasKeyUsage(final X509Certificate cert) throws CryptoException {
		return false;
	}

	@Override
	public byte[] checkRevocation(final X509Certificate certificate) throws CryptoException {
		throw new CryptoException("ocsp not implemented yet");
	}

	@Override
	public CertificateStatus requestOCSP(final X509Certificate certificate, final String certexLdapUrl) throws CryptoException {
		throw new CryptoException("ocsp not implemented yet");
	}

}
