/*
 * Mutable holder describing one signature: the signer certificate and signing date, plus an
 * optional document public key, an Apache Santuario XMLSignature and two user-agreement strings.
 * The two-argument constructor sets only the certificate and date; the other fields stay null
 * until their setters run. Nothing is validated or copied.
 */
package com.telvatra.crypto.model;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.xml.security.signature.XMLSignature;

public class SignatureInfoDto {
    private X509Certificate certificate;
    private Date signDate;

    private PublicKey docKey;
    private XMLSignature signature;
    private String userAgreement;
    private String userAgreementUin;

    /**
     * Leaves every field null, for callers that fill the object through setters.
     */
    public SignatureInfoDto(){}

    public SignatureInfoDto(X509Certificate certificate, Date signDate) {
        this.certificate = certificate;
        this.signDate = signDate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * Returns the stored Date object itself, so a caller changing it also changes this holder.
     */
    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public PublicKey getDocKey() {
        return docKey;
    }

    public void setDocKey(PublicKey docKey) {
        this.docKey = docKey;
    }

    public XMLSignature getSignature() {
        return signature;
    }

    public void setSignature(XMLSignature signature) {
        this.signature = signature;
    }

    public String getUserAgreement() {
        return userAgreement;
    }

    public void setUserAgreement(String userAgreement) {
        this.userAgreement = userAgreement;
    }

    public String getUserAgreementUin() {
        return userAgreementUin;
    }

    public void setUserAgreementUin(String userAgreementUin) {
        this.userAgreementUin = userAgreementUin;
    }
}
