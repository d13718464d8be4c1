/*
 * Checks that CryptoFactory.init rejects an empty config map and is still uninitialised
 * afterwards. It then initialises KALKAN and GAMMA94 with default configs and confirms both
 * registered JCA providers can generate keys, sign and verify.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.EnumMap;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

class CryptoFactoryTest {

    @Test
    void emptyConfigIsRefusedThenBothProvidersStartAndSign() throws Exception {
        // An EnumMap with no entries must fail with the security-config message ID instead of
        // starting without any provider.
        CryptoException refused = assertThrows(CryptoException.class,
                () -> CryptoFactory.init(new EnumMap<CryptoProvider, VerifyXmlConfig>(CryptoProvider.class), null));
        assertEquals(CryptoExceptionKeyHolder.MESSAGE_ID_SECURITY_CONF, refused.getMessage());
        // After the failed call the factory must not count as initialised, so the second init
        // below starts from a clean state.
        assertFalse(CryptoFactory.isInitialized());

        EnumMap<CryptoProvider, VerifyXmlConfig> config = new EnumMap<CryptoProvider, VerifyXmlConfig>(CryptoProvider.class);
        config.put(CryptoProvider.KALKAN, new VerifyXmlConfig());
        config.put(CryptoProvider.GAMMA94, new VerifyXmlConfig());
        CryptoFactory.init(config, null);

        // The registered names are the JCA provider names that roundTrip passes to getInstance.
        assertEquals(Set.of("KALKAN", "GAMMA94"), CryptoFactory.getRegisteredCryptoProviders());
        assertTrue(roundTrip("ECGOST3410", "ECGOST34310", "KALKAN"));
        assertTrue(roundTrip("GOST3410", "GOST3410", "GAMMA94"));
    }

    /**
     * Generates a key pair, signs four UTF-8 bytes and verifies them with a fresh Signature
     * object, all through the named provider. It returns the verify result, and any missing
     * algorithm throws.
     */
    private static boolean roundTrip(String keyAlgorithm, String signatureAlgorithm, String provider) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm, provider);
        generator.initialize(512);
        KeyPair pair = generator.generateKeyPair();
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance(signatureAlgorithm, provider);
        signer.initSign(pair.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance(signatureAlgorithm, provider);
        verifier.initVerify(pair.getPublic());
        verifier.update(data);
        return verifier.verify(signature);
    }
}
