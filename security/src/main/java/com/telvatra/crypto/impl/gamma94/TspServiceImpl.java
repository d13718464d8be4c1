package com.telvatra.crypto.impl.gamma94;

import com.telvatra.crypto.api.TspService;
import com.telvatra.utils.exception.CryptoException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

public class TspServiceImpl implements TspService {

	@Override
	public void createAndSendSignedRequest(PrivateKey privKey, X509Certificate cert, byte[] buffer)
			throws CryptoException {
		// TODO
	}

	@Override
	public void createAndSendSignedRequest(String profile, String password, String sn, String buffer,
			String charsetName)
			throws CryptoException {
		// TODO
	}


	@Override
	public boolean checkTSPResponce(byte[] response, byte[] tspCert)
			throws CryptoException {

		return false; // TODO
	}


	@Override
	public Date getTspTime(byte[] response) throws CryptoException {
		// TODO: implement
		return null;
	}

	@Override
	public boolean checkTspData(byte[] response, String data, String charsetName) throws CryptoException {
		// TODO: implement
		return false;
	}
}
