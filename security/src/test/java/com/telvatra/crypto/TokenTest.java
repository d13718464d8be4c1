/*
 * Exercises token discovery, ID card reading and key store opening against stub smart-card readers
 * registered in init. Four readers are set up: a KAZTOKEN holding one ECGOST user's certificate
 * and key under alias user, an ID card with an IIN, an ID card without one, and an empty reader.
 * init also limits the supported storages and starts the library before any test runs. The tests
 * only read that shared state.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.model.KZIDCARDInfo;
import com.telvatra.crypto.model.KeyStoreEntry;
import com.telvatra.crypto.util.KeyStoreUtil;
import com.telvatra.crypto.util.TokenLoader;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import stub.pcsc.StubTerminals;

class TokenTest {

    /**
     * Reader names. The tests look each reader up by this exact text.
     */
    private static final String KAZTOKEN = "DigiFlow LLP. KAZTOKEN 0";
    private static final String ID_CARD = "ACS CCID USB Reader 0";
    private static final String ID_CARD_WITHOUT_IIN = "ACS CCID USB Reader 1";
    private static final String EMPTY_READER = "ACS CCID USB Reader 2";

    private static Issued user;

    @BeforeAll
    static void init() throws Exception {
        user = TestPki.user(TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT), TestPki.USER, null);
        // The token stores the certificate and the encoded private key under alias user. The last
        // argument, 1234, is the password the key test later opens it with.
        StubTerminals.insert(KAZTOKEN, Map.of("TOKEN_TYPE", bytes(Storage.KAZTOKEN.getName()), "ALIASES", bytes("user"),
                "CERT.user", user.certificate.getEncoded(), "KEY.user", user.key().getEncoded()), "1234");
        StubTerminals.insert(ID_CARD, Map.of("TOKEN_TYPE", bytes(Storage.KZIDCARD.getName()), "IIN", bytes("123456789012"),
                "FULLNAME", bytes("ТЕСТОВ ТЕСТ ТЕСТОВИЧ")), "1111");
        // Typed as an ID card but with no IIN object. It is expected neither among the listed ID
        // card readers nor readable.
        StubTerminals.insert(ID_CARD_WITHOUT_IIN, Map.of("TOKEN_TYPE", bytes(Storage.KZIDCARD.getName()),
                "FULLNAME", bytes("БЕЗ ИИН")), "1111");
        StubTerminals.empty(EMPTY_READER);
        // ETOKEN_72K is configured but has no reader, and KZIDCARD has readers but is not
        // configured. listsTheReadersOfEachTokenKind therefore expects only PKCS12 and KAZTOKEN,
        // in this order, as plugged in.
        VerifyXmlConfig.setSupportedStorages(List.of("PKCS12", Storage.KAZTOKEN.getName(), Storage.ETOKEN_72K.getName()));
        TestPki.init(new VerifyXmlConfig(), new VerifyXmlConfig(), null);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void listsTheReadersOfEachTokenKind() throws Exception {
        assertEquals(Set.of(KAZTOKEN), TokenLoader.load(Storage.KAZTOKEN));
        assertEquals(Set.of(ID_CARD), TokenLoader.load(Storage.KZIDCARD));
        // A known kind with no reader gives an empty set, while an unknown name throws.
        assertEquals(Set.of(), TokenLoader.load(Storage.JACARTA.getName()));
        assertEquals(List.of("PKCS12", Storage.KAZTOKEN.getName()),
                KeyStoreUtil.getPluggedinStorageTypes().stream().map(StorageType::getName).collect(Collectors.toList()));
        assertThrows(CryptoException.class, () -> TokenLoader.load("NOT A TOKEN"));
    }

    @Test
    void readsTheIdCardAndRefusesOneWithoutIinOrWithoutCard() throws Exception {
        KZIDCARDInfo info = TokenLoader.getKZIDCARDPublicPartInfo(ID_CARD);
        assertEquals("123456789012", info.getIin());
        assertEquals("ТЕСТОВ ТЕСТ ТЕСТОВИЧ", info.getFullName());
        // A card missing its IIN and a reader with no card fail alike, with the same message key
        // at the start.
        for (String reader : new String[] {ID_CARD_WITHOUT_IIN, EMPTY_READER}) {
            CryptoException refused = assertThrows(CryptoException.class, () -> TokenLoader.getKZIDCARDPublicPartInfo(reader));
            assertTrue(refused.getMessage().startsWith(CryptoExceptionKeyHolder.MESSAGE_ID_KZIDCARD_INCORRECT_PERSONALINFO_ERROR));
        }
    }

    @Test
    void opensTheKeysOfATokenAndSignsWithThem() throws Exception {
        KeyStoreEntry entry = KeyStoreUtil.loadTokenKeyStore(Storage.KAZTOKEN, KAZTOKEN, "1234", "KALKAN").findEntryByAlias("user");
        assertEquals(user.certificate, entry.getCertificate());
        // checkKeyPair confirms that the key read back matches the certificate's public key. A
        // wrong password, 0000 instead of 1234, must throw.
        assertTrue(KeyStoreUtil.checkKeyPair(CertificateType.GOST, user.certificate.getPublicKey(), entry.getPrivateKey(), CryptoProvider.KALKAN));
        assertThrows(CryptoException.class, () -> KeyStoreUtil.openKeyStore(Storage.KAZTOKEN, KAZTOKEN, "0000", "KALKAN"));
    }
}
