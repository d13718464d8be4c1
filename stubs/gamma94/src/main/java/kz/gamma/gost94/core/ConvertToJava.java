/*
 * Part of the GAMMA94 stand-in: reads the first key and its certificates from a GAMMA94 binary key
 * store folder. MGD00001.bin holds the keys (a sequence of version, keys and digest; each key a
 * sequence of key type, creation time, private key and public key, both least significant byte
 * first); the node files MY/MY and ROOT/ROOT.<names> hold the owner and the certificates, each a
 * sequence of (attribute name, set of values).
 */
package kz.gamma.gost94.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

import kz.gamma.gost94.asn1.cryptopro.GammaObjectIndentifiers;
import kz.gamma.gost94.jce.provider.GammaTechProvider;

public class ConvertToJava {

    private String storeDir;

    public static ConvertToJava getInstance() {
        return new ConvertToJava();
    }

    public void setMGDKeyStore(String dir) {
        this.storeDir = dir;
    }

    public PrivateKey getPrivateKey() {
        try {
            PrivateKeyInfo info = new PrivateKeyInfo(new AlgorithmIdentifier(GammaObjectIndentifiers.gostR3410_94,
                    new GOST3410PublicKeyAlgParameters(GammaObjectIndentifiers.gostR3410_94, GammaObjectIndentifiers.gostR3411)
                            .getDERObject()), new DEROctetString(keyPart(2)));
            return keyFactory().generatePrivate(new PKCS8EncodedKeySpec(info.getDEREncoded()));
        } catch (Exception e) {
            throw new IllegalStateException("Can not read the private key of " + storeDir, e);
        }
    }

    public PublicKey getPublicKey() {
        try {
            GammaGOST3410PublicKey key = GammaGOST3410PublicKey.getInstance();
            key.setKeyDH(keyPart(3));
            return keyFactory().generatePublic(new X509EncodedKeySpec(key.getKeySubject().getDEREncoded()));
        } catch (Exception e) {
            throw new IllegalStateException("Can not read the public key of " + storeDir, e);
        }
    }

    /** The certificate of the key that getPrivateKey and getPublicKey read. */
    public X509Certificate getCertificate() throws CertificateException, NoSuchProviderException {
        // the owner is the name of the store's user, its parts ended by ';'
        String owner = new String(attribute(new File(new File(storeDir, "MY"), "MY"), "owner").get(0), StandardCharsets.US_ASCII);
        try {
            byte[] keyBlob = keyPart(3);
            for (X509Certificate cert : certificates("MY", new X509Name(owner.replaceAll(";$", "").replace(';', ',')).getValues(),
                    "userCertificate")) {
                GammaGOST3410PublicKey key = GammaGOST3410PublicKey.getInstance();
                key.setKeyBlob(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded())).getSubjectPublicKeyInfo());
                if (Arrays.equals(keyBlob, key.getKeyBlobByte())) {
                    return cert;
                }
            }
        } catch (IOException e) {
            throw new CertificateException("Can not read the key of " + storeDir, e);
        }
        throw new CertificateException("No certificate of the first key in " + storeDir);
    }

    public X509Certificate getCACertificate() throws CertificateException, NoSuchProviderException {
        Vector<?> issuer = X509Name.getInstance(getCertificate().getIssuerX500Principal().getEncoded()).getValues();
        Vector<Object> names = new Vector<Object>();
        for (int i = issuer.size() - 1; i >= 0; i--) {
            names.add(issuer.get(i));
        }
        return certificates("ROOT", names, "CACertificate").get(0);
    }

    private List<X509Certificate> certificates(String part, Vector<?> names, String attribute)
            throws CertificateException, NoSuchProviderException {
        StringBuilder fileName = new StringBuilder(part);
        for (Object name : names) {
            fileName.append('.').append(name);
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME);
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        for (byte[] data : attribute(new File(new File(storeDir, part), fileName.toString()), attribute)) {
            result.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data)));
        }
        return result;
    }

    /** The values of the attribute in a node file. */
    private static List<byte[]> attribute(File file, String name) throws CertificateException {
        try {
            Enumeration<?> fields = ((ASN1Sequence) ASN1Object.fromByteArray(Files.readAllBytes(file.toPath()))).getObjects();
            while (fields.hasMoreElements()) {
                ASN1Sequence field = (ASN1Sequence) fields.nextElement();
                if (name.equals(new String(((ASN1OctetString) field.getObjectAt(0)).getOctets(), StandardCharsets.US_ASCII))) {
                    List<byte[]> values = new ArrayList<byte[]>();
                    for (Enumeration<?> e = ((ASN1Set) field.getObjectAt(1)).getObjects(); e.hasMoreElements();) {
                        values.add(((ASN1OctetString) e.nextElement()).getOctets());
                    }
                    return values;
                }
            }
        } catch (IOException e) {
            throw new CertificateException("Can not read " + file, e);
        }
        throw new CertificateException("No " + name + " in " + file);
    }

    /** The given part of the first key in MGD00001.bin. */
    private byte[] keyPart(int index) throws IOException {
        ASN1Sequence root = (ASN1Sequence) ASN1Object.fromByteArray(Files.readAllBytes(new File(storeDir, "MGD00001.bin").toPath()));
        ASN1Sequence key = (ASN1Sequence) ((ASN1Sequence) root.getObjectAt(1)).getObjectAt(0);
        return ((ASN1OctetString) key.getObjectAt(index)).getOctets();
    }

    private static KeyFactory keyFactory() throws Exception {
        return KeyFactory.getInstance("GOST3410", GammaTechProvider.PROVIDER_NAME);
    }
}
