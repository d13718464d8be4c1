/*
 * Holds one key pair with its certificate chain, creation time and active flag, and parses the
 * chain's certificates into X509CertificateStructure objects on demand. On first use,
 * getCertificateStructure fills a cache array the same length as the chain, parsing a
 * certificate's DER encoding only when its slot is empty. isExchange reads the public key
 * algorithm from the first structure. Index 0 of the chain is treated as the personal certificate
 * and index 1 as the root.
 */
package com.telvatra.crypto.impl.gamma94.bin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import kz.gamma.gost94.asn1.ASN1InputStream;
import kz.gamma.gost94.asn1.ASN1Sequence;
import kz.gamma.gost94.asn1.DERObjectIdentifier;
import kz.gamma.gost94.asn1.cryptopro.GammaObjectIndentifiers;
import kz.gamma.gost94.asn1.x509.X509CertificateStructure;

/**
 * Описатель экземпляра ключевой пары
 *
 */
public class KeyEntry {
	/** Открытый ключ */
    private PublicKey publicKey;
    /** Закрытый */
    private PrivateKey privateKey;
    /** Время создания */
    private Date creationDate;
    /** Является ли активной */
    private boolean active; 
    /** Цепочка сертификатов ключа */
    private X509Certificate[] chain;
    /** Встроенные структуры цепочки сертификатов */
    private X509CertificateStructure[] structChain;	
    
    /**
     * Конструктор, создающий активную ключевую пару с текущим временем создания
     * 
     * @param publicKey открытый ключ
     * @param privateKey закрытый ключ
     * @param chain сертификат
     */
    public KeyEntry(PublicKey publicKey, PrivateKey privateKey, X509Certificate[] chain) {
        this(publicKey, privateKey, chain, new Date(), true);
    }

    /**
     * 
     * @param publicKey открытый ключ
     * @param privateKey закрытый ключ
     * @param chain сертификат
     * @param creationDate время создания
     * @param active является активной
     */
    public KeyEntry(PublicKey publicKey, PrivateKey privateKey, X509Certificate[] chain, Date creationDate, boolean active) {
    	this(publicKey, privateKey, chain, null, creationDate, active);
    }
    
    public KeyEntry(PublicKey publicKey, PrivateKey privateKey, X509Certificate[] chain, X509CertificateStructure[] structChain, Date creationDate, boolean active) {
        setPublicKey(publicKey);
        setPrivateKey(privateKey);
        // setChain clears any cached structures, so setStructChain must come after it for a
        // supplied structChain to survive.
        setChain(chain);
        setStructChain(structChain);
        setCreationDate(creationDate);
        setActive(active);
    }

    private void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    private void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    private void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Replacing the chain drops cached structures, which would otherwise describe the old
     * certificates.
     */
    private void setChain(X509Certificate[] chain) {
    	this.chain = chain;
    	if (structChain != null) {
    		structChain = null;
    	}
    }

    public X509Certificate[] getChain() {
        return this.chain;
    }

    /**
     * Returns null for a missing chain or an index past its end instead of throwing.
     */
    private X509Certificate getCertificate(int index) {
    	if (this.chain != null && this.chain.length > index) {
    		return this.chain[index];
    	}
    	return null;
	}
    
    public X509Certificate getPersonalCertificate() {
    	return getCertificate(0);
    }
    
    public X509Certificate getRootCertificate() {
    	return getCertificate(1);
    }

    private void setStructChain(X509CertificateStructure[] structChain) {
    	this.structChain = structChain;
    }
    
    /**
     * When no structures were supplied, allocates an all-null array sized to the chain and keeps
     * it as the cache; the result stays null if there is no chain.
     */
    public X509CertificateStructure[] getStructChain() {
    	if (this.structChain == null && this.chain != null) {
    		this.structChain = new X509CertificateStructure[this.chain.length];
    	}
    	return this.structChain;
    }
    
    /**
     * Example: a two-certificate chain with no structChain gives a two-slot cache; the first call
     * with index 1 parses chain[1] and stores it, and later calls return the stored object.
     */
    public X509CertificateStructure getCertificateStructure(int index) throws CertificateEncodingException, IOException {
    	X509CertificateStructure res = null;
    	X509CertificateStructure[] structChain = getStructChain();
    	if (structChain != null && structChain.length > index) {
    		res = structChain[index];
    	}
    	if (res == null) {
    		X509Certificate cert = this.getCertificate(index);
    		res = getStruct(cert);
    		if (structChain != null && res != null) {
    			structChain[index] = res;
    		}
    	}
    	return res;    	
    }
    
    /**
     * Проверяет по сертификату, создан ли ключ для обмена (шифрования данных)
     * 
     * @return true, если алгоритм открытого ключа - ГОСТ Р 34.10-94 для обмена
     */
    public boolean isExchange() {
    	try {
			X509CertificateStructure struct = getCertificateStructure(0);
			DERObjectIdentifier publicKeyId = struct.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId(); 
			return GammaObjectIndentifiers.gostR3410_94_xch.equals(publicKeyId);
		} catch (CertificateEncodingException e) {
			return false;
		} catch (IOException e) {
			return false;
		}    	
    }
    
    /**
     * Reads the certificate's DER encoding as one ASN.1 sequence; a null certificate gives null.
     */
    private static X509CertificateStructure getStruct(X509Certificate cert) throws CertificateEncodingException, IOException {
    	if (cert == null) {
    		return null;
    	}
    	ByteArrayInputStream bis = new ByteArrayInputStream(cert.getEncoded());
		ASN1InputStream ais = new ASN1InputStream(bis);
		ASN1Sequence seq = (ASN1Sequence)ais.readObject(); 
		return new X509CertificateStructure(seq);
    }
}
