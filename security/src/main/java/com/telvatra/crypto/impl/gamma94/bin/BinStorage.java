/*
 * Reads and writes the key storage file as one DER SEQUENCE of three blocks: a version block (an
 * ENUMERATED version and the file name), a keys block whose content the subclasses define, and a
 * GOST R 34.11 digest over the first two blocks. The static load methods read the root, pick a
 * subclass by version and reject the file unless the digest matches. Only then do they hand the
 * keys block to the subclass. saveBin runs the reverse path: it takes the keys block from saveKeys
 * and recomputes the digest. Shared static helpers classify certificates by algorithm and key
 * usage, convert GOST keys to and from raw bytes, read certificate extensions, format times and
 * cache certificates fetched through a callback.
 */
package com.telvatra.crypto.impl.gamma94.bin;

import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.log.Logger;
import com.telvatra.utils.FileUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kz.gamma.gost94.asn1.ASN1Encodable;
import kz.gamma.gost94.asn1.ASN1InputStream;
import kz.gamma.gost94.asn1.ASN1Object;
import kz.gamma.gost94.asn1.ASN1OctetString;
import kz.gamma.gost94.asn1.ASN1Sequence;
import kz.gamma.gost94.asn1.DERBitString;
import kz.gamma.gost94.asn1.DEREnumerated;
import kz.gamma.gost94.asn1.DERGeneralizedTime;
import kz.gamma.gost94.asn1.DERObjectIdentifier;
import kz.gamma.gost94.asn1.DEROctetString;
import kz.gamma.gost94.asn1.DERPrintableString;
import kz.gamma.gost94.asn1.DERSequence;
import kz.gamma.gost94.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import kz.gamma.gost94.asn1.cryptopro.GammaObjectIndentifiers;
import kz.gamma.gost94.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gamma.gost94.asn1.pkcs.PrivateKeyInfo;
import kz.gamma.gost94.asn1.x509.AlgorithmIdentifier;
import kz.gamma.gost94.asn1.x509.AuthorityKeyIdentifier;
import kz.gamma.gost94.asn1.x509.SubjectKeyIdentifier;
import kz.gamma.gost94.asn1.x509.SubjectPublicKeyInfo;
import kz.gamma.gost94.asn1.x509.TBSCertificateStructure;
import kz.gamma.gost94.asn1.x509.X509CertificateStructure;
import kz.gamma.gost94.asn1.x509.X509Extension;
import kz.gamma.gost94.asn1.x509.X509Extensions;
import kz.gamma.gost94.core.GammaGOST3410PublicKey;
import kz.gamma.gost94.core.UtilCM;
import kz.gamma.gost94.jce.provider.GammaTechProvider;
import kz.gamma.gost94.jce.provider.JDKGOST3410PrivateKey;
import kz.gamma.gost94.jce.provider.JDKGOST3410PublicKey;
import kz.gamma.gost94.x509.extension.AuthorityKeyIdentifierStructure;
import kz.gamma.gost94.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Supports for reading/writing *.bin files
 */
@SuppressWarnings("deprecation")
public abstract class BinStorage {
    /**
     * Shared by all instances; in this class it is used only for debug messages when classifying
     * certificate public keys.
     */
    private static final Logger LOG = Logger.getLogger(BinStorage.class);

    /**
     * Suffix removed from the file name before it is stored in the version block; the match is
     * case-sensitive, so "key.BIN" keeps its suffix.
     */
    private static final String FILE_EXTENSION = ".bin";

    /**
     * Created lazily by getCertificateFactory on first use, then reused by every instance and
     * every later call.
     */
    private static CertificateFactory factory = null;

    /**
     * Result of getCertificateType. GOST_SIGN and GOST_EXCHANGE need a GOST R 34.10-94 signature
     * algorithm plus matching key usage and key algorithm. RSA means a sha1WithRSAEncryption
     * signature, and UNKNOWN covers every other case.
     */
    protected enum CertificateType {
        GOST_SIGN, GOST_EXCHANGE, RSA, UNKNOWN
    };

    /**
     * Key entries of this storage; null until setEntries is called, which only accepts arrays
     * whose entries' first certificates share one subject.
     */
    private KeyEntry[] entries = null;

    /**
     * Starts false for every new instance; within this class only setModified changes it and
     * getModified reports it.
     */
    private boolean modified = false;

    /**
     * Called by load(String, CertificateCallback) only after the version is recognized and the
     * digest over the version and keys blocks has matched, so the subclass parses checked data;
     * callback may be null.
     */
    protected abstract void load(ASN1Sequence keysSequence, String binFilePath, CertificateCallback callback)
            throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
            ParseException, CertificateException, InvalidKeyException, SignatureException;

    /**
     * Storage format version, written to the bin file and checked on load.
     * {@link OldBinStorage#VERSION} - old version.
     */
    protected abstract BigInteger getVersion();

    /**
     * @return packed keys sequence - subclass responsibility
     */
    protected abstract ASN1Encodable saveKeys(String binFilePath) throws IOException;

    /**
     * Is this storage changed since load operation?
     *
     * @return {@code true} - if this storage param was changed after loading
     */
    public boolean getModified() {
        return modified;
    }

    /**
     * Set modification mark
     *
     * @param modified - {@code true} or {@code false}
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Ищет в *.bin данные для GOST сертификата подписи
     *
     * @return запись или NULL если её нет
     */
    public KeyEntry getSignEntry() throws CertificateEncodingException, IOException {
        // Walks the entries in array order and returns the first match, so with two signing
        // entries the earlier one wins.
        KeyEntry[] entries = getEntries();
        for (KeyEntry entry : entries) {
            X509Certificate[] chain = entry.getChain();
            // An entry with a null or empty chain is skipped before its certificate structure is
            // read.
            if (chain == null || chain.length < 1) {
                continue;
            }

            // Only the certificate structure at index 0 of the entry decides its type; the rest of
            // the chain is not inspected.
            X509CertificateStructure struct = entry.getCertificateStructure(0);
            CertificateType certType = getCertificateType(struct);
            if (certType == CertificateType.GOST_SIGN) {
                return entry;
            }
        }
        // Also reached when every entry holds an exchange, RSA or unknown certificate.
        return null;
    }

    /**
     * Loads gamma binfile<br>
     * Call {@link #load(String, CertificateCallback)} with null as second
     * parameter
     *
     * @return read instance of bin file
     * @throws ParseException
     */
    public static BinStorage load(String binFilePath)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
            CertificateException, SignatureException, IOException,
            ParseException {
        // A null callback means no certificates are fetched from outside the file.
        return load(binFilePath, null);
    }

    /**
     * Loads gamma binfile with third part certificates loading from callback
     * <br>
     * <b>Note: </b> base64 decoding not supported
     *
     * @param binFilePath
     *            - binfile path
     * @param callback
     *            - callback object for loading certificates from third part
     *            storages
     * @return read instance of bin file
     * @throws ParseException
     */
    public static BinStorage load(String binFilePath, CertificateCallback callback)
            throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
            ParseException, CertificateException, InvalidKeyException, SignatureException {
        BinStorage res = null;

        // A missing file is not an error here: the method returns null without reading anything,
        // so callers must check the result.
        File f = new File(binFilePath);
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(binFilePath);
            ASN1InputStream ais = new ASN1InputStream(fis);
            // The root is expected to be SEQUENCE { versionSeq, keysSeq, digestSeq }. A file of
            // another shape fails with ClassCastException or an index error rather than
            // IOException. The file is closed once the root is read.
            ASN1Sequence rootSequence;
            try {
                rootSequence = (ASN1Sequence) ais.readObject();
            } finally {
                ais.close();
            }
            // The version block is SEQUENCE { ENUMERATED version, PrintableString name }, as
            // written by saveBin; only the version is read, and the stored name is not compared
            // with the file path.
            ASN1Sequence versionSequence = (ASN1Sequence) rootSequence.getObjectAt(0);
            DEREnumerated versionEnumerated = (DEREnumerated) versionSequence.getObjectAt(0);
            BigInteger version = versionEnumerated.getValue();
            // The version selects the concrete subclass; a value matching neither
            // OldBinStorage.VERSION nor NewBinStorage.VERSION fails with IOException before the
            // keys are touched.
            if (OldBinStorage.VERSION.equals(version)) {
                res = new OldBinStorage();
            } else if (NewBinStorage.VERSION.equals(version)) {
                res = new NewBinStorage();
            } else {
                throw new IOException("Unsupported bin version=" + version);
            }
            ASN1Sequence keysSequence = (ASN1Sequence) rootSequence.getObjectAt(1);
            ASN1Sequence digestSequence = (ASN1Sequence) rootSequence.getObjectAt(2);
            // Only the GOST R 34.11 digest identifier is accepted, and it is checked before any
            // digest is computed.
            DERObjectIdentifier digestId = (DERObjectIdentifier) digestSequence.getObjectAt(0);
            if (!GammaObjectIndentifiers.gostR3411.equals(digestId)) {
                throw new IOException("Unsupported digest algorithm=" + digestId.getId());
            }
            ASN1OctetString digestVal = (ASN1OctetString) digestSequence.getObjectAt(1);
            // The digest is recomputed over the encodings of the version block followed by the
            // keys block, in that order, which are the same two inputs saveBin hashes.
            boolean digestCorrect = checkDigest(new byte[][] { versionSequence.getEncoded(), keysSequence.getEncoded() },
                    digestVal.getOctets());
            if (!digestCorrect) {
                throw new IOException("Digest check failed");
            }

            // Subclass parsing runs last, after every check on the root has passed.
            res.load(keysSequence, binFilePath, callback);
        }
        return res;
    }

    /**
     * Save keys info file with path new or existed file path
     *
     * @param binFilePath
     * @throws CertificateEncodingException
     * @throws IOException
     */
    public abstract void save(String binFilePath)
            throws NoSuchAlgorithmException, NoSuchProviderException, IOException, CertificateEncodingException;

    /**
     * Saves data to negotiated bin format
     *
     * @param binFilePath
     *            - path to binfile
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    protected final void saveBin(String binFilePath) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
        // The version comes from the subclass, so load later picks the same subclass for the saved
        // file.
        BigInteger version = getVersion();
        // Only the base name is stored, without directories or the .bin suffix; for
        // "/keys/user.bin" the stored name is "user".
        String name = extractFileName(binFilePath);
        ASN1Encodable versionEncodable = new DEREnumerated(version);
        ASN1Encodable nameEncodable = new DERPrintableString(name);
        ASN1Encodable versionSequence = new DERSequence(new ASN1Encodable[] { versionEncodable, nameEncodable });

        // The subclass builds the keys block before the digest is computed, because the digest
        // covers its encoding; saveKeys also receives the target path.
        ASN1Encodable keysSequence = saveKeys(binFilePath);

        ASN1Encodable digestId = new DERObjectIdentifier(GammaObjectIndentifiers.gostR3411.getId());
        // Same input order that load checks: version block bytes, then keys block bytes, hashed
        // with GOST R 34.11 through the Gamma provider.
        ASN1Encodable digestVal = new DEROctetString(
                calcDigest(new byte[][] { versionSequence.getEncoded(), keysSequence.getEncoded() }));
        ASN1Encodable digestSequence = new DERSequence(new ASN1Encodable[] { digestId, digestVal });

        ASN1Encodable rootSequence = new DERSequence(new ASN1Encodable[] { versionSequence, keysSequence, digestSequence });
        // The whole file is encoded in memory first, so a failure while building or encoding
        // happens before the target file is opened.
        byte[] data = rootSequence.getEncoded();

        OutputStream fos = null;
        try {
            // FileOutputStream truncates any existing file at this path before the write.
            fos = new FileOutputStream(binFilePath);
            fos.write(data);

        } finally {
            // Runs whether or not the write succeeded, so the stream is closed on both paths.
            FileUtils.safeClose(fos, "fos");
        }
    }

    /**
     * Определяет тип сертификата по алгоритму подписи, key usage и алгоритму
     * публичного ключа
     *
     * @param struct
     * @return тип сертификата
     * @throws IOException
     */
    protected static CertificateType getCertificateType(X509CertificateStructure struct) throws IOException {
        // Алгоритм подписи находится в Signature Algorithm

        DERObjectIdentifier signatureAlgorithm = struct.getSignatureAlgorithm().getObjectId();
        // Only certificates signed with GOST R 34.10-94 are split into signing and exchange; a
        // certificate on this branch needs a key usage extension, as getKeyUsage reads it
        // unconditionally.
        if (GammaObjectIndentifiers.gostR3410_94.equals(signatureAlgorithm)) {
            // getKeyUsage returns at least nine flags, so indexes 0 to 3 below are always in range
            // even when the encoded bit string is shorter.
            boolean[] keyUsage = getKeyUsage(struct);
            // в представлении clsID(0) = Подпись, clsID(1) поддержание
            // неотрекаемости, clsID(2) шифрование ключей, clsID(3) шифрование
            // данных
            boolean digitalSignature = keyUsage[0];
            boolean nonRepudiation = keyUsage[1];
            boolean keyEncipherment = keyUsage[2];
            boolean dataEncipherment = keyUsage[3];

            SubjectPublicKeyInfo publicKeyInfo = struct.getSubjectPublicKeyInfo();
            DERObjectIdentifier publicKeyId = publicKeyInfo.getAlgorithmId().getObjectId();
            boolean signPublicKey = GammaObjectIndentifiers.gostR3410_94.equals(publicKeyId);
            boolean exchangePublicKey = GammaObjectIndentifiers.gostR3410_94_xch.equals(publicKeyId);
            // Signing needs both digitalSignature and nonRepudiation plus a GOST R 34.10-94
            // signing key. For example, usage bits 1,1,0,0 with a gostR3410_94 key give GOST_SIGN,
            // while the same bits with an exchange key give UNKNOWN.
            if (digitalSignature && nonRepudiation && signPublicKey) {
                return CertificateType.GOST_SIGN;
            } else if ((keyEncipherment || dataEncipherment) && exchangePublicKey) {
                return CertificateType.GOST_EXCHANGE;
            }
            return CertificateType.UNKNOWN;
        } else if (PKCSObjectIdentifiers.sha1WithRSAEncryption.getId().equals(signatureAlgorithm.getId())) {
            return CertificateType.RSA;
        }

        return CertificateType.UNKNOWN;
    }

    /**
     * Возвращает разибитый кейюзаге на массив бит в виде бул значений.
     */
    protected static boolean[] getKeyUsage(X509CertificateStructure struct) throws IOException {
        DERBitString bitString = getKeyUsageBytes(struct);
        // Nine is the number of named X.509 key usage bits, so a short bit string is padded with
        // false up to that length.
        return convert(bitString, 9);
    }

    /**
     * Находит в сертификате Кей юзаге
     */
    protected static DERBitString getKeyUsageBytes(X509CertificateStructure struct) throws IOException {
        // Expects the extension to exist; its value is an OCTET STRING whose contents are the DER
        // BIT STRING decoded below.
        X509Extension ext = getExtension(struct, X509Extensions.KeyUsage);
        byte[] data = ext.getValue().getOctets();
        return (DERBitString) ASN1Object.fromByteArray(data);
    }

    /**
     * Метод производит преобразование данных (array of byte) в boolean массив
     *
     * @param str
     *            содержит исходные данные
     * @param minLen
     *            минимальная длина массива boolean
     * @return массив boolean сформированный из исходных данных. В случае если
     *         длинна массива преобразованных данных меньше значения входного
     *         параметра minLen, возвращается массив минимальной длины с
     *         соответствующим преобразованием.
     */
    protected static boolean[] convert(DERBitString str, int minLen) {
        byte[] data = str.getBytes();
        // The usable bit count is all bits minus the unused bits of the last byte: one byte with 5
        // pad bits gives 3.
        int len = (data.length * 8) - str.getPadBits();
        // Length is the larger of the bit count and minLen, so every flag past the real bits stays
        // false.
        boolean[] res = new boolean[(len >= minLen) ? len : minLen];

        for (int i = 0; i < len; i++) {
            // Bits are read most significant first within each byte. For byte 0xA0 with 5 pad bits
            // and minLen 9, the result starts true, false, true, and the remaining six flags are
            // false.
            res[i] = (data[i / 8] & (0x80 >>> (i % 8))) != 0;
        }

        return res;
    }

    /**
     * Находит в сертификате Extension
     *
     * @return выбранный Extension, если находит, иначе Null
     */
    protected static X509Extension getExtension(X509CertificateStructure struct, DERObjectIdentifier id) {

        TBSCertificateStructure cert = struct.getTBSCertificate();
        // Returns null rather than throwing when there is no TBS part or no extensions block.
        if (cert == null) {
            return null;
        }

        X509Extensions extEnum = cert.getExtensions();
        if (extEnum == null) {
            return null;
        }

        // Also null when the extensions block lacks the requested identifier.
        return extEnum.getExtension(id);
    }

    /**
     * Проверка дайджеста на валидность
     */
    protected static boolean checkDigest(byte[][] data, byte[] digest) throws NoSuchAlgorithmException, NoSuchProviderException {
        byte[] checkData = calcDigest(data);
        // Returns false when the lengths differ, so a truncated stored digest fails the check.
        return MessageDigest.isEqual(checkData, digest);
    }

    /**
     * Рассчет дайджеста
     */
    protected static byte[] calcDigest(byte[][] data) throws NoSuchAlgorithmException, NoSuchProviderException {
        // Chunks are fed in array order, so the result equals the digest of their concatenation;
        // each call uses its own MessageDigest.
        MessageDigest md = MessageDigest.getInstance(SecurityConstants.DIGEST_GOST3411, GammaTechProvider.PROVIDER_NAME);
        for (byte[] el : data) {
            md.update(el);
        }
        return md.digest();
    }

    /**
     * Стандартный расчет дайджеста
     */
    protected static byte[] calcDigest(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException {
        // Hashes the whole array with GOST R 34.11 through the Gamma provider.
        return calcDigest(data, 0, data.length, SecurityConstants.DIGEST_GOST3411);
    }

    /**
     * Стандартный расчет дайджеста
     */
    protected static byte[] calcDigest(byte[] data, int offset, int len, String algorithm)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // Throws NoSuchProviderException if the Gamma provider is not registered, and
        // NoSuchAlgorithmException if it lacks the named algorithm.
        MessageDigest md = MessageDigest.getInstance(algorithm, GammaTechProvider.PROVIDER_NAME);
        md.update(data, offset, len);
        return md.digest();
    }

    /**
     * Возвращает имя файла по полному пути к файлу Извлекает имя файла из пути
     *
     * @param path
     * @return String
     */
    private String extractFileName(String path) {
        File f = new File(path);
        // File.getName drops the directory part of the path.
        String fileName = f.getName();
        if (fileName.endsWith(FILE_EXTENSION)) {
            fileName = fileName.substring(0, fileName.length() - FILE_EXTENSION.length());
        }
        return fileName;
    }

    /**
     * Список ключевых записей
     */
    public KeyEntry[] getEntries() {
        // Returns the stored array itself, not a copy; it is null before setEntries is called.
        return entries;
    }

    /**
     * Устанавливает список ключевых записей
     */
    public void setEntries(KeyEntry[] entries) throws CertificateException {
        // The check runs first, so a rejected array leaves the previous entries in place.
        checkEqualSubject(entries);
        this.entries = entries;
    }

    /**
     * Сравнивает Subject в переданных KeyEntry
     * Если Subject разнятся кидает CertificateException
     *
     * @param entries
     * @throws CertificateException
     */
    private void checkEqualSubject(KeyEntry[] entries) throws CertificateException {
        // The first entry with a non-empty chain sets the reference subject; each later one must
        // match it exactly.
        String commonSubject = null;
        for (KeyEntry entry : entries) {
            X509Certificate[] chain = entry.getChain();
            if (chain == null || chain.length < 1) {
                continue;
            }

            X509Certificate cert = chain[0];
            // Subjects are compared as exact strings from getName, so names that differ only in
            // how they are written count as different.
            String certSubject = cert.getSubjectX500Principal().getName();

            if (commonSubject == null) {
                commonSubject = certSubject;
            } else if (!commonSubject.equals(certSubject)) {
                // Entries with no chain never take part, so an array holding only chainless
                // entries always passes.
                throw new CertificateException("Subjects differ. " + commonSubject + " not equal to " + certSubject);
            }
        }
    }

    /**
     * Функция преобразующая DERGeneralizedTime в значение типа date
     *
     * @param time
     *            - дата типа DERGeneralizedTime
     * @return дата типа date
     * @throws ParseException
     */
    public static Date parseTime(DERGeneralizedTime time) throws ParseException {
        // Delegates to the string form, so both paths share the same pattern and GMT zone.
        return parseTime(time.getTimeString());
    }

    /**
     * Функция преобразующая строку в формате yyyyMMddHHmmss'Z' в значение типа
     * date
     *
     * @param timeString
     *            - строка даты
     * @return дата
     * @throws ParseException
     */
    public static Date parseTime(String timeString) throws ParseException {
        // A new formatter is made per call, because SimpleDateFormat keeps mutable state. The
        // trailing Z is matched as a literal character, and the zone is fixed to GMT rather than
        // read from the string.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // A string that lacks the literal Z where the pattern expects it throws ParseException.
        return format.parse(timeString);
    }

    /**
     * Преобразование даты типа date в строку
     *
     * @param date
     *            - дата типа date
     * @return строковое представление даты
     */
    public static String buildTime(Date date) {
        // Produces the same pattern that parseTime reads, so output parses back to the same
        // second; milliseconds are dropped.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    protected static CertificateFactory getCertificateFactory() throws CertificateException, NoSuchProviderException {
        // Created once and kept in the static field for all later calls.
        if (factory == null) {
            factory = CertificateFactory.getInstance(SecurityConstants.X509_CERTIFICATE, GammaTechProvider.PROVIDER_NAME);
        }
        return factory;

    }

    protected static X509Certificate readCertificate(byte[] data) throws CertificateException, NoSuchProviderException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        // Uses the shared X.509 factory from the Gamma provider; the cast holds because the
        // factory is for X.509.
        return (X509Certificate) getCertificateFactory().generateCertificate(bis);
    }

    public static X509CertificateStructure readCertificateStructure(byte[] data) throws IOException {
        // The bytes must decode to a SEQUENCE, otherwise the cast throws ClassCastException.
        ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(data);
        return new X509CertificateStructure(seq);
    }

    /**
     * Построение массива X509Certificate[] из X509CertificateStructure[]
     *
     * @param structChain
     * @return
     * @throws CertificateException
     * @throws NoSuchProviderException
     */
    protected static X509Certificate[] restoreCertificates(X509CertificateStructure[] structChain)
            throws CertificateException, NoSuchProviderException {
        // A null chain stays null instead of becoming an empty array.
        if (structChain == null) {
            return null;
        }
        X509Certificate[] res = new X509Certificate[structChain.length];
        for (int i = 0; i < structChain.length; i++) {
            // Null elements map to null through restoreCertificate; order and length are kept.
            res[i] = restoreCertificate(structChain[i]);
        }
        return res;
    }

    /**
     * Построения X509Certificate из X509CertificateStructure
     *
     * @param struct
     * @return
     * @throws CertificateException
     * @throws NoSuchProviderException
     */
    protected static X509Certificate restoreCertificate(X509CertificateStructure struct)
            throws CertificateException, NoSuchProviderException {
        if (struct == null) {
            return null;
        }
        // Round-trips the structure through its DER encoding to get a provider certificate object.
        return readCertificate(struct.getDEREncoded());
    }

    protected static PrivateKey parseGost3410PrivateKey(byte[] data)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // Wraps the raw key bytes in a PKCS#8 PrivateKeyInfo whose algorithm is gostR3410_94, with
        // parameters naming the GOST R 34.10-94 and GOST R 34.11 identifiers. The provider's
        // KeyFactory can then parse it.
        PrivateKeyInfo info = new PrivateKeyInfo(
                new AlgorithmIdentifier(GammaObjectIndentifiers.gostR3410_94,
                        new GOST3410PublicKeyAlgParameters(
                                new DERObjectIdentifier(GammaObjectIndentifiers.gostR3410_94.toString()),
                                new DERObjectIdentifier(GammaObjectIndentifiers.gostR3411.toString())).getDERObject()),
                new DEROctetString(data));
        byte[] privateKeyEncoded = info.getDEREncoded();
        PKCS8EncodedKeySpec paramKeySpec = new PKCS8EncodedKeySpec(privateKeyEncoded);
        KeyFactory keyFactory = KeyFactory.getInstance(SecurityConstants.GOST3410, GammaTechProvider.PROVIDER_NAME);
        return keyFactory.generatePrivate(paramKeySpec);
    }

    /**
     * Строит SubjectPublicKeyInfo из данных публичного ключа GOST
     *
     * @param data
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    protected static SubjectPublicKeyInfo parseGost3410PublicKey(byte[] data)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // The library converter turns the raw bytes into a SubjectPublicKeyInfo; restorePublicKey
        // can turn that into a PublicKey.
        GammaGOST3410PublicKey conv = GammaGOST3410PublicKey.getInstance();
        conv.setKeyDH(data);
        return conv.getKeySubject();
    }

    protected static PublicKey restorePublicKey(SubjectPublicKeyInfo info)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        byte[] publicKeyEncoded = info.getDEREncoded();
        // A DER SubjectPublicKeyInfo is the X.509 encoding that X509EncodedKeySpec expects.
        X509EncodedKeySpec paramKeySpec = new X509EncodedKeySpec(publicKeyEncoded);
        KeyFactory keyFactory = KeyFactory.getInstance(SecurityConstants.GOST3410, GammaTechProvider.PROVIDER_NAME);
        return keyFactory.generatePublic(paramKeySpec);
    }

    /**
     * Кодирует priv ключ GOST в байтовый массив будь x в не прямом
     * представлении
     *
     * @param key
     * @return
     */
    protected static byte[] encodeGost3410PrivateKey(PrivateKey key) {
        // Only keys of the provider's GOST R 34.10-94 class are accepted; any other PrivateKey
        // fails the cast.
        JDKGOST3410PrivateKey k = (JDKGOST3410PrivateKey) key;
        // Only the secret value x is encoded; algorithm parameters are not part of the output.
        BigInteger x = k.getX();
        return getInverseEncoded(x);
    }

    protected static byte[] encodeGost3410PublicKey(PublicKey key) {
        // Same as the private key case, for the public value y; other PublicKey classes fail the
        // cast.
        JDKGOST3410PublicKey k = (JDKGOST3410PublicKey) key;
        BigInteger y = k.getY();
        return getInverseEncoded(y);
    }

    protected static byte[] getInverseEncoded(BigInteger val) {
        byte[] res = val.toByteArray();
        // toByteArray adds a leading zero byte when the top bit of the magnitude is set, and that
        // byte is skipped so only magnitude bytes are copied. For 0x80 the array is {0x00, 0x80},
        // and one byte, 0x80, is copied.
        if (res[0] == 0x00) {
            res = UtilCM.inverseCopyByte(res, 1, res.length - 1);
        } else {
            // With no leading zero byte the whole array is copied; 0x7F gives a single byte.
            res = UtilCM.inverseCopyByte(res, 0, res.length);
        }
        return res;
    }

    protected static byte[] getAuthorityKeyId(X509Certificate cert) throws IOException {
        // getExtensionValue returns the DER OCTET STRING wrapping the extension value, which the
        // structure class parses; the extension must be present.
        byte[] extValue = cert.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());
        AuthorityKeyIdentifierStructure keyId = new AuthorityKeyIdentifierStructure(extValue);
        return keyId.getKeyIdentifier();
    }

    protected static byte[] getAuthorityKeyId(X509CertificateStructure cert) throws IOException {
        // Reads the same identifier from the parsed structure; it needs a TBS part whose
        // extensions contain the authority key identifier.
        TBSCertificateStructure tbsCert = cert.getTBSCertificate();
        X509Extensions extensions = tbsCert.getExtensions();
        X509Extension extension = extensions.getExtension(X509Extensions.AuthorityKeyIdentifier);
        AuthorityKeyIdentifier keyId = AuthorityKeyIdentifier.getInstance(extension);
        return keyId.getKeyIdentifier();
    }

    protected static BigInteger getCertKeyId(X509Certificate cert) throws IOException {

        byte[] data = cert.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
        SubjectKeyIdentifierStructure id = new SubjectKeyIdentifierStructure(data);
        byte[] keyIdData = id.getKeyIdentifier();
        // The identifier bytes are read as a signed two's complement number, so a first byte of
        // 0x80 or above gives a negative value. An empty identifier makes BigInteger throw
        // NumberFormatException.
        return new BigInteger(keyIdData);
    }

    protected static BigInteger getCertKeyId(X509CertificateStructure cert) throws IOException {
        TBSCertificateStructure tbsCert = cert.getTBSCertificate();
        X509Extensions extensions = tbsCert.getExtensions();
        X509Extension extension = extensions.getExtension(X509Extensions.SubjectKeyIdentifier);
        SubjectKeyIdentifier keyId = SubjectKeyIdentifier.getInstance(extension);
        byte[] keyIdData = keyId.getKeyIdentifier();
        // Same signed conversion as the X509Certificate overload.
        return new BigInteger(keyIdData);
    }

    /**
     * Поиск ключа для сравнений с из сертификата
     */
    protected static byte[] extractCompareSequenceFromCert(X509CertificateStructure struct) {
        GammaGOST3410PublicKey pk = GammaGOST3410PublicKey.getInstance();
        SubjectPublicKeyInfo keyInfo = struct.getSubjectPublicKeyInfo();
        // Signing and exchange GOST keys only log here and continue; an algorithm other than the
        // three listed also continues to the key blob.
        if (GammaObjectIndentifiers.gostR3410_94.equals(keyInfo.getAlgorithmId().getObjectId())) {
            LOG.debug("This is GOST certificates structure");
        } else if (GammaObjectIndentifiers.gostR3410_94_xch.equals(keyInfo.getAlgorithmId().getObjectId())) {
            LOG.debug("This is EXCHANGE certificate structure");
        } else if (PKCSObjectIdentifiers.rsaEncryption.equals(keyInfo.getAlgorithmId().getObjectId())) {
            // RSA keys yield null, so callers must treat null as having no comparable key.
            LOG.debug("This is RSA certificate structure, skipping it because in *.bin file couldn't be RSA keys");
            return null;
        }
        pk.setKeyBlob(keyInfo);
        return pk.getKeyBlobByte();
    }

    /**
     * Извлечение последовательности для сравнения из биновского публичного
     * ключа
     *
     * @param info
     */
    protected static byte[] extractCompareSequenceFromBin(SubjectPublicKeyInfo info) throws IOException {
        // The public key BIT STRING contents must themselves be a DER OCTET STRING, whose octets
        // are the comparison bytes; other content fails the cast.
        DERBitString bitString = info.getPublicKeyData();
        byte[] encoded = bitString.getBytes();
        DEROctetString octetString = (DEROctetString) ASN1Object.fromByteArray(encoded);
        return octetString.getOctets();
    }

    /**
     * Если размер массива меньше аргумента - он доувеличивается
     *
     * @param list
     *            - исходный массив данных
     * @param size
     *            - желаемый размер массива
     */
    protected static void setArraySize(java.util.ArrayList<?> list, int size) {
        int currentSize = list.size();
        // Only grows the list: with size 2 and target 5, three nulls are appended, while a target
        // of 2 or less changes nothing.
        int delta = size - currentSize;
        if (delta > 0) {
            list.ensureCapacity(size);
            for (int i = 0; i < delta; i++) {
                // Null placeholders let later set(i, ...) calls stay within range.
                list.add(null);
            }
        }
    }

    /**
     * Interface for third part certificates reading.
     */
    public interface CertificateCallback {

        /**
         * Интерфейс для загрузки данных для построения цепочки сертификатов
         *
         * @param issuer
         *            - строка Subject изнутри хранилища / поле Issuer изнутри
         *            сертификата
         * @param rootStorage
         *            - если true, то поиск в корневом хранилище
         * @return список сертификатов
         */
        List<byte[]> loadCertificates(String issuer, boolean rootStorage) throws IOException;
    }

    /**
     * Кэширует сертификаты, загруженные через callback, по DN
     */
    protected static class CallbackCache {
        /**
         * Never null, because getInstance returns null instead of building a cache without a
         * callback.
         */
        CertificateCallback callback;
        /**
         * Keyed by DN only, so a later lookup of the same DN with a different rootStorage flag
         * returns the list cached by the first call.
         */
        Map<String, ArrayList<X509CertificateStructure>> cache = new HashMap<String, ArrayList<X509CertificateStructure>>();

        public static CallbackCache getInstance(CertificateCallback callback) {
            if (callback == null) {
                return null;
            }
            return new CallbackCache(callback);
        }

        private CallbackCache(CertificateCallback callback) {
            this.callback = callback;
        }

        public ArrayList<X509CertificateStructure> getCertificates(String dn, boolean rootStorage) throws IOException {
            // The cached list itself is returned, so callers share it with the cache.
            ArrayList<X509CertificateStructure> res = cache.get(dn);
            if (res == null) {
                // Called only on a cache miss; if parsing any returned certificate fails, nothing
                // is cached and the next call asks the callback again.
                List<byte[]> data = callback.loadCertificates(dn, rootStorage);
                res = new ArrayList<X509CertificateStructure>();
                setArraySize(res, data.size());
                for (int i = 0; i < data.size(); i++) {
                    res.set(i, readCertificateStructure(data.get(i)));
                }
                cache.put(dn, res);
            }
            return res;
        }
    }

    /**
     * Getting certificates structures from binary data
     *
     * @param data
     * @return
     */
    public static ArrayList<X509CertificateStructure> getCertificates(List<byte[]> data) throws IOException {
        ArrayList<X509CertificateStructure> res = new ArrayList<X509CertificateStructure>();
        // Pre-filled with nulls so each parsed structure lands at the same index as its source
        // bytes; an empty input list gives an empty result.
        setArraySize(res, data.size());
        for (int i = 0; i < data.size(); i++) {
            res.set(i, readCertificateStructure(data.get(i)));
        }
        return res;
    }

    /**
     * Loads gamma binfile with third part certificates provided
     *
     * @param binFilePath
     *            - binfile path
     * @param personalCertificates
     *            - personal certificates
     * @param rootCertificates
     *            - root certificates
     * @return read instance of bin file
     * @throws CryptoException
     * @throws SignatureException
     * @throws ParseException
     */
    public static BinStorage load(String binFilePath, List<X509CertificateStructure> personalCertificates,
            List<X509CertificateStructure> rootCertificates)
            throws IOException, CryptoException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException,
            InvalidKeyException, InvalidKeySpecException, ParseException, CertificateException {
        BinStorage binStorage = null;

        File f = new File(binFilePath);
        // As in the callback overload, a missing file makes the method return null.
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(binFilePath);
            ASN1InputStream ais = new ASN1InputStream(fis);
            ASN1Sequence rootSequence;
            try {
                rootSequence = (ASN1Sequence) ais.readObject();
            } finally {
                ais.close();
            }
            ASN1Sequence versionSequence = (ASN1Sequence) rootSequence.getObjectAt(0);
            DEREnumerated versionEnumerated = (DEREnumerated) versionSequence.getObjectAt(0);
            BigInteger version = versionEnumerated.getValue();
            // Only the old format is accepted on this path; files with NewBinStorage.VERSION are
            // rejected with CryptoException.
            if (!OldBinStorage.VERSION.equals(version)) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_BIN_STORAGE,
                        "Unsupported binstorage version = " + version
                );
            }

            binStorage = new OldBinStorage();

            ASN1Sequence keysSequence = (ASN1Sequence) rootSequence.getObjectAt(1);
            ASN1Sequence digestSequence = (ASN1Sequence) rootSequence.getObjectAt(2);
            DERObjectIdentifier digestId = (DERObjectIdentifier) digestSequence.getObjectAt(0);
            if (!GammaObjectIndentifiers.gostR3411.equals(digestId)) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_BIN_STORAGE,
                    "Unsupported digest algorithm=" + digestId.getId()
                );
            }
            ASN1OctetString digestVal = (ASN1OctetString) digestSequence.getObjectAt(1);
            // Same digest check as the callback overload, over the version block bytes followed by
            // the keys block bytes.
            boolean digestCorrect = checkDigest(new byte[][] { versionSequence.getEncoded(), keysSequence.getEncoded() },
                    digestVal.getOctets());
            if (!digestCorrect) {
                throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_BIN_STORAGE,
                        "Digest check failed" + version
                );
            }

            // The lists are cast to ArrayList, so callers must pass ArrayList instances or a
            // ClassCastException follows.
            binStorage.load(keysSequence, (ArrayList<X509CertificateStructure>) personalCertificates,
                    (ArrayList<X509CertificateStructure>) rootCertificates);
        }
        return binStorage;
    }

    /**
     * Called by the list-based load after its checks pass; on that path the instance is always an
     * OldBinStorage.
     */
    protected abstract void load(ASN1Sequence keysSequence, ArrayList<X509CertificateStructure> personalCertificates,
            ArrayList<X509CertificateStructure> rootCertificates) throws SignatureException, IOException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException  , ParseException, CertificateException;

}
