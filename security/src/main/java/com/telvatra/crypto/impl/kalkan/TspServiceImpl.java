package com.telvatra.crypto.impl.kalkan;

import com.telvatra.crypto.api.TspService;
import com.telvatra.utils.exception.CryptoException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

public class TspServiceImpl implements TspService {

	@Override
	public void createAndSendSignedRequest(final PrivateKey privKey, final X509Certificate cert, final byte[] buffer)
			throws CryptoException {
	}

	@Override
	public void createAndSendSignedRequest(final String profile, final String password, final String sn, final String buffer,
			final String charsetName) throws CryptoException {
	}

	@Override
	public boolean checkTSPResponce(final byte[] response, final byte[] tspCert) throws CryptoException {
		return false;
	}

	@Override
	public Date getTspTime(final byte[] response) throws CryptoException {
		return null;
	}

	@Override
	public boolean checkTspData(final byte[] response, final String data, final String charsetName) throws CryptoException {
		return false;
	}

}
