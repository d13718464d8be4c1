/*
 * Mutable holder for one certificate's status taken from an OCSP response; fields start null and
 * are filled through setters, with no checks on how they combine.
 */
package com.telvatra.crypto.model;

import java.math.BigInteger;
import java.util.Date;

/**
 * Статус сертификата из ответа OCSP.
 */
public class CertificateStatus {

    /**
     * Serial number identifying which certificate the status refers to.
     */
    private BigInteger serialNumber;

    private String status;

    private Date revokedDate;

    private String revocationReason;

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getRevokedDate() {
        return revokedDate;
    }

    public void setRevokedDate(Date revokedDate) {
        this.revokedDate = revokedDate;
    }

    public String getRevocationReason() {
        return revocationReason;
    }

    public void setRevocationReason(String revocationReason) {
        this.revocationReason = revocationReason;
    }
}
