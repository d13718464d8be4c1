package com.telvatra.crypto;

/**
 * Тип хранилища.
 *
 */
@Deprecated
public enum Storage {

    /**
     * The second argument marks hardware token stores. JKS, JCEKS and PKCS12 are file-based.
     */
    KAZTOKEN("AKKaztokenStore", true),
    KZIDCARD("AKKZIDCardStore", true),
    ETOKEN_72K("AKEToken72KStore", true),
    JACARTA("AKJaCartaStore", true),
    JKS("JKS", false),
    JCEKS("JCEKS", false),
    PKCS12("PKCS12", false);

    private final String name;
    private final boolean token;

    Storage(String name, boolean token) {
        this.name = name;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public boolean isToken() {
        return token;
    }

    /**
     * Получение типа хранилища по имени типа
     * @param storageName имя типа хранилища (имя или наименование)
     * @return тип хранилища сертификата ключа формирования электронной цифровой подписи
     */
    public static Storage get(String storageName) {
        for (Storage storage : values()) {
            // Accepts either the constant name or the store name, case-sensitively. "KAZTOKEN" and
            // "AKKaztokenStore" both give KAZTOKEN. A null name gives null.
            if (storage.name().equals(storageName) || storage.getName().equals(storageName)) {
                return storage;
            }
        }
        return null;
    }
}
