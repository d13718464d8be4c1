/*
 * Runs the inherited round trip against the Windows certificate store, then reads the root back
 * through SunMSCAPI.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;

import com.telvatra.crypto.util.CertUtil;

class WindowsStoreTest extends CertificateStoreTest {

    @Test
    void installsListsAndDeletesInTheWindowsStore() throws Exception {
        // Removes store files left by earlier runs so the round trip starts empty; a missing file
        // is no error.
        for (String store : new String[] {"MY.store", "ROOT.store"}) {
            Files.deleteIfExists(Path.of(System.getProperty("stub.mscapi.dir"), store));
        }
        roundTrip(null);
        KeyStore roots = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
        roots.load(null, null);
        assertEquals(root.certificate, roots.getCertificate(CertUtil.getAlias(root.certificate)));
    }
}
