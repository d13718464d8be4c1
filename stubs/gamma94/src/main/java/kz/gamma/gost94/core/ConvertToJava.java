/*
 * Part of the GAMMA94 stand-in: reads the keys and certificates of a GAMMA94 binary key store
 * folder (MGD00001.bin with its MY, ROOT and CA node files).
 */
package kz.gamma.gost94.core;

import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ConvertToJava {

    private String storeDir;

    public static ConvertToJava getInstance() {
        return new ConvertToJava();
    }

    public void setMGDKeyStore(String dir) {
        this.storeDir = dir;
    }

    public PrivateKey getPrivateKey() {
        throw new UnsupportedOperationException("Reading " + storeDir + " is not written yet");
    }

    public PublicKey getPublicKey() {
        throw new UnsupportedOperationException("Reading " + storeDir + " is not written yet");
    }

    public X509Certificate getCertificate() throws CertificateException, NoSuchProviderException {
        throw new UnsupportedOperationException("Reading " + storeDir + " is not written yet");
    }

    public X509Certificate getCACertificate() throws CertificateException, NoSuchProviderException {
        throw new UnsupportedOperationException("Reading " + storeDir + " is not written yet");
    }
}
