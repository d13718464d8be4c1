/*
 * Runs the shared certificate-store round trip against a new, empty-password NSS SQLite database
 * that certutil creates in the temp folder.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FirefoxProfileTest extends CertificateStoreTest {

    @Test
    void installsListsAndDeletesInAFirefoxProfile() throws Exception {
        Path profile = Files.createDirectories(folder.resolve("profile"));
        Process certutil = new ProcessBuilder("certutil", "-N", "-d", "sql:" + profile, "--empty-password").inheritIO().start();
        // A non-zero exit means certutil did not create the profile.
        assertEquals(0, certutil.waitFor());
        roundTrip(profile.toString());
    }
}
