/*
 * Signs XML through the library's SignService and checks it with its VerifyService, using
 * certificates that TestPki issues per key kind. The tests cover signatures placed by XPath, a
 * user agreement and confirm code carried with the signature, default namespaces, leading comments
 * and expired signers. They also cover two signatures on one document, detached GAMMA94 signatures
 * of a stream, and an RSA-SHA256 signature made outside the library. init starts the library once
 * with default configuration for both providers, and every test then takes its services from
 * CryptoFactory.
 */
package com.telvatra.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.w3c.dom.Document;

import com.telvatra.crypto.api.SignService;
import com.telvatra.crypto.api.VerifyService;
import com.telvatra.crypto.config.VerifyXmlConfig;
import com.telvatra.crypto.model.SignatureInfoDto;
import com.telvatra.utils.XMLUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;
import com.telvatra.crypto.TestPki.Issued;
import com.telvatra.crypto.TestPki.Kind;

class XmlSignatureTest {

    private static final String XML = "<doc><a>1</a><b>два</b></doc>";

    @BeforeAll
    static void init() throws Exception {
        // Default configurations for both providers and a null LDAP delegate.
        TestPki.init(new VerifyXmlConfig(), new VerifyXmlConfig(), null);
    }

    @ParameterizedTest
    @EnumSource(Kind.class)
    void signsAndVerifiesAndRefusesAChangedDocument(Kind kind) throws Exception {
        // Each run gets a new root, named as the library knows it for the kind, and a user
        // certificate carrying the natural-person signing policy OID.
        Issued user = TestPki.user(kind, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        SignService signService = CryptoFactory.getSignService();
        VerifyService verifyService = CryptoFactory.getVerifyService();

        // An empty XPath puts the signature where verifyXmlSignatureValue finds it, unlike the
        // /doc/b path in signsIntoTheNodeGivenByXPath.
        byte[] signed = signService.signXml(XML.getBytes(StandardCharsets.UTF_8), user.certificate, user.key(), "");

        assertTrue(verifyService.isXmlSigned(signed));
        assertTrue(verifyService.verifyXmlSignatureValue(signed));
        // Both services must extract the same signer certificate from the signed bytes.
        assertEquals(user.certificate, verifyService.parseSignedXml(signed));
        assertEquals(user.certificate, signService.getCertificateFromXml(signed));

        // Alters the text of one signed element, so the signature value no longer matches.
        // parseSignedXml must then throw with a message starting with the signature key rather
        // than return a certificate.
        byte[] changed = new String(signed, StandardCharsets.UTF_8).replace("<a>1</a>", "<a>2</a>").getBytes(StandardCharsets.UTF_8);
        assertFalse(verifyService.verifyXmlSignatureValue(changed));
        CryptoException refused = assertThrows(CryptoException.class, () -> verifyService.parseSignedXml(changed));
        assertTrue(refused.getMessage().startsWith(CryptoExceptionKeyHolder.MESSAGE_ID_SIGNATURE));
    }

    @Test
    void signsIntoTheNodeGivenByXPath() throws Exception {
        Issued user = TestPki.user(Kind.ECGOST, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        SignService signService = CryptoFactory.getSignService();
        byte[] xml = XML.getBytes(StandardCharsets.UTF_8);

        // Both ways of signing into /doc/b must give the same placement and the same result.
        for (byte[] signed : new byte[][] {signService.signXml(xml, user.certificate, user.key(), "/doc/b"),
                signService.signXmlWithXPath(xml, user.certificate, user.key(), "/doc/b")}) {
            Document document = XMLUtils.readXml(signed, true);
            // The node found through the DS namespace context must be a child of b, which shows
            // the XPath was followed.
            assertEquals("b", XMLUtils.selectSingleNode(document, XMLUtils.createDSctx(document)).getParentNode().getNodeName());
            assertEquals(user.certificate, CryptoFactory.getVerifyService().parseSignedXml(signed));
            // no signature stands directly under the root element, so none is verified there
            assertFalse(CryptoFactory.getVerifyService().verifyXmlSignatureValue(signed));
        }
    }

    @Test
    void agreementAndCodeTravelWithTheSignature() throws Exception {
        // With a GOST94 signer, the agreement path runs under the GAMMA94 provider.
        Issued user = TestPki.user(Kind.GOST94, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        String agreement = "<user-agreement><rnn>600100200300</rnn><text>Согласен</text></user-agreement>";

        byte[] signed = CryptoFactory.getSignService().signXmlWithAgreement(XML.getBytes(StandardCharsets.UTF_8), user.certificate,
                user.key(), agreement, "4711");

        SignatureInfoDto info = CryptoFactory.getVerifyService().parseSignedXmlWithUserAgreement(signed);
        assertEquals(user.certificate, info.getCertificate());
        assertEquals(agreement, info.getUserAgreement());
        // The UIN is expected to come from the rnn element of the agreement, 600100200300.
        assertEquals("600100200300", info.getUserAgreementUin());
        assertTrue(new String(signed, StandardCharsets.UTF_8).contains("<confirmCode>4711</confirmCode>"));
        // A confirm code of a single space is refused with a CryptoException.
        assertThrows(CryptoException.class, () -> CryptoFactory.getSignService().signXmlWithAgreement(
                XML.getBytes(StandardCharsets.UTF_8), user.certificate, user.key(), agreement, " "));
    }

    @Test
    void aDocumentWithADefaultNamespaceGivesTheSignDateAndTheAgreement() throws Exception {
        byte[] invoice = "<invoice xmlns=\"urn:example:invoice\"><sum>100</sum></invoice>".getBytes(StandardCharsets.UTF_8);
        Issued user = TestPki.user(Kind.GOST94, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        // Valid from three days ago until one day ago, so it has expired. Signing with it still
        // succeeds, but parseSignedXml must reject the result.
        Issued expired = TestPki.user(TestPki.root(Kind.ECGOST, TestPki.KALKAN_ROOT), TestPki.USER,
                CertificatePolicy.NATURAL_PERSON_SIGN.getOid(), new Date(System.currentTimeMillis() - 3 * TestPki.DAY),
                new Date(System.currentTimeMillis() - TestPki.DAY));
        SignService signService = CryptoFactory.getSignService();
        VerifyService verifyService = CryptoFactory.getVerifyService();

        byte[] signed = signService.signXml(invoice, user.certificate, user.key(), "");
        assertEquals(user.certificate, verifyService.parseSignedXml(signed));
        // The sign date of the first signature must lie within a minute of now.
        assertTrue(Math.abs(verifyService.getCertificatesFromXml(signed)[0].getSignDate().getTime() - System.currentTimeMillis()) < 60_000);
        byte[] byExpired = signService.signXml(invoice, expired.certificate, expired.key(), "");
        assertThrows(CryptoException.class, () -> verifyService.parseSignedXml(byExpired));
        // The agreement's rnn must still be found when the signed root has a default namespace.
        byte[] agreed = signService.signXmlWithAgreement(invoice, user.certificate, user.key(),
                "<user-agreement><rnn>600100200300</rnn></user-agreement>", "4711");
        assertEquals("600100200300", verifyService.parseSignedXmlWithUserAgreement(agreed).getUserAgreementUin());
    }

    @Test
    void aDocumentThatStartsWithACommentIsSignedIntoItsRoot() throws Exception {
        Issued user = TestPki.user(Kind.RSA, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        // A comment before the root element must not keep the signature out of the root.
        byte[] order = ("<!-- order -->" + XML).getBytes(StandardCharsets.UTF_8);

        byte[] signed = CryptoFactory.getSignService().signXml(order, user.certificate, user.key(), "");

        assertEquals(user.certificate, CryptoFactory.getVerifyService().parseSignedXml(signed));
        // The signed document is signed once more. getContentFromSignedXml must then strip every
        // xmldsig Signature element, leaving none.
        Document content = XMLUtils.readXml(CryptoFactory.getSignService().getContentFromSignedXml(
                CryptoFactory.getSignService().signXml(signed, user.certificate, user.key(), "")), true);
        assertEquals(0, content.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").getLength());
    }

    @Test
    void aDocumentSignedTwiceGivesBothSignersAndItsContent() throws Exception {
        Issued first = TestPki.user(Kind.ECGOST, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        Issued second = TestPki.user(Kind.RSA, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        SignService signService = CryptoFactory.getSignService();
        // Must run before the setDefault calls below: with no default certificate set,
        // signXml(byte[]) throws with exactly this message key.
        CryptoException unset = assertThrows(CryptoException.class, () -> signService.signXml(XML.getBytes(StandardCharsets.UTF_8)));
        assertEquals(CryptoExceptionKeyHolder.MESSAGE_ID_DEFAULT_SIGN_CERT_NOT_SET, unset.getMessage());

        byte[] once = signService.signXml(XML.getBytes(StandardCharsets.UTF_8), first.certificate, first.key(), "");
        signService.setDefaultCertificate(second.certificate);
        signService.setDefaultPrivateKey(second.key());
        // The one-argument signXml uses the defaults just set and adds a second signature to the
        // already signed bytes.
        byte[] twice = signService.signXml(once);

        SignatureInfoDto[] signers = CryptoFactory.getVerifyService().getCertificatesFromXml(twice);
        // Signers are expected in signing order, with the later one's date within a minute of now.
        assertEquals(2, signers.length);
        assertEquals(first.certificate, signers[0].getCertificate());
        assertEquals(second.certificate, signers[1].getCertificate());
        assertTrue(Math.abs(signers[1].getSignDate().getTime() - System.currentTimeMillis()) < 60_000);
        Document content = XMLUtils.readXml(signService.getContentFromSignedXml(twice), true);
        // The content must keep the original text of b and hold no signatures.
        assertEquals("два", content.getElementsByTagName("b").item(0).getTextContent());
        assertEquals(0, content.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").getLength());
    }

    /** A detached GAMMA94 signature of data with the given digest, as another program writes it. */
    private static String detachedSignature(Issued user, byte[] digest) throws Exception {
        // The digest is written with the URL-safe Base64 alphabet, the signature value and
        // certificate with the standard one. SignedInfo has no transforms, and its raw UTF-8 text
        // as written is what GOST3410 under GAMMA94 signs.
        String signedInfo = "<ds:SignedInfo><ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\">"
                + "</ds:CanonicalizationMethod><ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311\">"
                + "</ds:SignatureMethod><ds:Reference URI=\"\"><ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#gost34311\">"
                + "</ds:DigestMethod><ds:DigestValue>" + new String(Base64.getUrlEncoder().encode(digest), StandardCharsets.US_ASCII)
                + "</ds:DigestValue></ds:Reference></ds:SignedInfo>";
        Signature signer = Signature.getInstance("GOST3410", "GAMMA94");
        signer.initSign(user.key());
        signer.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        return "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">" + signedInfo + "<ds:SignatureValue>"
                + Base64.getEncoder().encodeToString(signer.sign()) + "</ds:SignatureValue><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(user.certificate.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo>"
                + "</ds:Signature>";
    }

    @Test
    void verifiesAGamma94DetachedSignatureOfAStream() throws Exception {
        Issued user = TestPki.user(Kind.GOST94, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        byte[] data = "большой документ".getBytes(StandardCharsets.UTF_8);
        // The digest is read from a stream with the GAMMA94 digest OID and then embedded in the
        // hand-built SignedInfo.
        byte[] digest = CryptoFactory.getSignService().calculateDataDigest(new ByteArrayInputStream(data), "1.3.6.1.4.1.6801.1.2.1",
                CryptoProvider.GAMMA94);
        String signature = detachedSignature(user, digest);

        VerifyService verifyService = CryptoFactory.getVerifyService();
        assertTrue(verifyService.verifyXmlStream(new ByteArrayInputStream(data), signature.getBytes(StandardCharsets.UTF_8)));
        // The data is split after 7 bytes. Each Cyrillic letter takes 2 bytes in UTF-8, so the cut
        // falls inside the fourth letter, and the verifier must join both parts to reach the same
        // digest.
        InputStream inParts = new SequenceInputStream(new ByteArrayInputStream(data, 0, 7),
                new ByteArrayInputStream(data, 7, data.length - 7));
        assertTrue(verifyService.verifyXmlStream(inParts, signature.getBytes(StandardCharsets.UTF_8)));
        // Other data gives another digest, so verification must fail.
        assertFalse(verifyService.verifyXmlStream(new ByteArrayInputStream("другой".getBytes(StandardCharsets.UTF_8)),
                signature.getBytes(StandardCharsets.UTF_8)));
        // A second signer, under a different new root and with no policy, signs the same digest. A
        // document holding both signatures must verify.
        String twoSigners = "<signatures>" + signature + detachedSignature(TestPki.user(Kind.GOST94, null), digest) + "</signatures>";
        assertTrue(verifyService.verifyXmlStream(new ByteArrayInputStream(data), twoSigners.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void anRsaSha256SignatureVerifies() throws Exception {
        Issued user = TestPki.user(Kind.RSA, CertificatePolicy.NATURAL_PERSON_SIGN.getOid());
        Document document = XMLUtils.readXml(XML.getBytes(StandardCharsets.UTF_8), true);
        // Built directly with the Apache library, using RSA-SHA256 and a SHA-256 digest, to check
        // that the verifier accepts a signature not produced by SignService.
        XMLSignature signature = new XMLSignature(document, "", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        // The element must be in the document before signing, because the enveloped transform
        // removes it from the digested content.
        document.getDocumentElement().appendChild(signature.getElement());
        Transforms transforms = new Transforms(document);
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        signature.addDocument("", transforms, "http://www.w3.org/2001/04/xmlenc#sha256");
        signature.addKeyInfo(user.certificate);
        signature.sign(user.key());

        assertTrue(CryptoFactory.getVerifyService().verifyXmlSignatureValue(XMLUtils.xmlToByteArray(document)));
    }
}
