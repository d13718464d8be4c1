package com.telvatra.crypto;

import com.telvatra.crypto.util.KeyStoreUtil;

/**
 * Тип хранилища.
 *
 */
public class StorageType {

    private String name;
    private boolean token;
    /**
     * Instances come from the configuration read by KeyStoreUtil, not from a fixed list.
     */
    public StorageType(String name, boolean token){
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
     * @param name имя типа хранилища (имя или наименование)
     * @return тип хранилища сертификата ключа формирования электронной цифровой подписи
     */
    public static StorageType get(String name) {
        // Configuration is read again on every call, and the match ignores case. The first match
        // wins, and a null or unknown name returns null.
        for (StorageType storageType : KeyStoreUtil.readStorageTypesFromConfig()) {
            if (storageType.getName().equalsIgnoreCase(name)) {
                return storageType;
            }
        }
        return null;
    }
}
