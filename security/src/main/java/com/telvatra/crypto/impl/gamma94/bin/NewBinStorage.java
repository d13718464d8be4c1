/*
 * Declares storage format version 2 through getVersion, and makes each load and save override here
 * throw UnsupportedOperationException. As a result the class can report its version but cannot
 * read or write a key file.
 */
package com.telvatra.crypto.impl.gamma94.bin;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;

import kz.gamma.gost94.asn1.ASN1Encodable;
import kz.gamma.gost94.asn1.ASN1Sequence;
import kz.gamma.gost94.asn1.x509.X509CertificateStructure;

public class NewBinStorage extends BinStorage {

    /**
     * Версия файла хранилища
     */
	public static final BigInteger VERSION = new BigInteger("2");
	
	@Override
	protected BigInteger getVersion() {
		return VERSION;
	}
	
	@Override
	protected void load(ASN1Sequence keysSequence, String binFilePath, CertificateCallback callback)
			throws IOException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException, ParseException {
		// Throws at once regardless of its arguments, so no key or certificate data is read or
		// passed to the callback.
		throw new UnsupportedOperationException("NewBinStorage is stub");
	}
	
	@Override
	protected ASN1Encodable saveKeys(String binFilePath) {
		throw new UnsupportedOperationException("NewBinStorage is stub");
	}
	
	/**
	 * The public save throws the same exception as the protected hooks, without writing anything
	 * to the given path.
	 */
	@Override
	public void save(String binFilePath) throws NoSuchAlgorithmException,
			NoSuchProviderException, IOException, CertificateEncodingException {
		throw new UnsupportedOperationException("NewBinStorage is stub");
	}
	
	@Override
	protected void load(ASN1Sequence keysSequence,
			ArrayList<X509CertificateStructure> personalCertificates,
			ArrayList<X509CertificateStructure> rootCertificates)
			throws SignatureException, IOException, NoSuchProviderException,
			InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, ParseException, CertificateException {
		throw new UnsupportedOperationException("NewBinStorage is stub");
	}
}
