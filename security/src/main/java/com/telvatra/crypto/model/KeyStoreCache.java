/*
 * Caches loaded KeyStoreDTO objects by file name in a synchronized map, so each single call locks
 * the map. Adding under an existing name replaces the old DTO, and looking up an unknown name
 * returns null.
 */
package com.telvatra.crypto.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KeyStoreCache {

    private Map<String, KeyStoreDTO> keyStoreDtoMap = Collections.synchronizedMap(new HashMap<String, KeyStoreDTO>());

    public void addKeyStore(String fileName, KeyStoreDTO keyStoreDTO){
        keyStoreDtoMap.put(fileName, keyStoreDTO);
    }

    public boolean isContainsKeyStore(String fileName){
        return keyStoreDtoMap.containsKey(fileName);
    }

    public KeyStoreDTO getKeyStore(String fileName){
        return keyStoreDtoMap.get(fileName);
    }

    public void removeKeyStore(String fileName){
        keyStoreDtoMap.remove(fileName);
    }

}
