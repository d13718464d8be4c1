package com.telvatra.example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Properties;

import com.telvatra.crypto.CryptoFactory;
import com.telvatra.crypto.model.KeyStoreDTO;
import com.telvatra.crypto.model.KeyStoreEntry;
import com.telvatra.crypto.util.KeyStoreUtil;

/**
 * Signs an XML file with the key of a PKCS12 store, verifies the result and prints the signer.
 * Arguments: key store (.p12), its password, the XML file, the file to write the signed XML to.
 */
public class SignXmlExample {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("com.telvatra.crypto.provider", "KALKAN,GAMMA94");
        // init must run before any service getter, since each getter throws the not-initialized
        // CryptoException until it has.
        CryptoFactory.init(properties);

        KeyStoreDTO store = KeyStoreUtil.loadPKCS12KeyStore(args[0], args[1]);
        // Only entries that have a private key are considered; with none, get(0) fails before
        // anything is signed.
        KeyStoreEntry entry = store.findCertificatesWithPrivateKey().get(0);

        byte[] signed = CryptoFactory.getSignService().signXml(Files.readAllBytes(Paths.get(args[2])),
                entry.getCertificate(), entry.getPrivateKey(), "");
        Files.write(Paths.get(args[3]), signed);

        // Verification runs on the signed bytes in memory, not on a reread of the output file.
        boolean valid = CryptoFactory.getVerifyService().verifyXmlSignatureValue(signed);
        X509Certificate signer = CryptoFactory.getVerifyService().parseCertificateFromSignedXml(signed);
        System.out.println("Signature valid: " + valid);
        System.out.println("Signer: " + signer.getSubjectX500Principal().getName());
    }
}
