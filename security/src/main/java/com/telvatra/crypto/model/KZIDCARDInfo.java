package com.telvatra.crypto.model;

/**
 * Открытые данные удостоверения личности: ИИН и полное имя владельца.
 */
public class KZIDCARDInfo {

    /**
     * Both values are stored as given, null included, and cannot change later.
     */
    private final String iin;

    private final String fullName;

    public KZIDCARDInfo(String iin, String fullName) {
        this.iin = iin;
        this.fullName = fullName;
    }

    public String getIin() {
        return iin;
    }

    public String getFullName() {
        return fullName;
    }
}
