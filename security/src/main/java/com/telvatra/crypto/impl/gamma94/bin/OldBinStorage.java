package com.telvatra.crypto.impl.gamma94.bin;

import com.telvatra.crypto.util.SecurityConstants;
import com.telvatra.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kz.gamma.gost94.asn1.ASN1Encodable;
import kz.gamma.gost94.asn1.ASN1InputStream;
import kz.gamma.gost94.asn1.ASN1OctetString;
import kz.gamma.gost94.asn1.ASN1Sequence;
import kz.gamma.gost94.asn1.ASN1Set;
import kz.gamma.gost94.asn1.DERGeneralizedTime;
import kz.gamma.gost94.asn1.DERObjectIdentifier;
import kz.gamma.gost94.asn1.DEROctetString;
import kz.gamma.gost94.asn1.DERSequence;
import kz.gamma.gost94.asn1.DERSet;
import kz.gamma.gost94.asn1.cryptopro.GammaObjectIndentifiers;
import kz.gamma.gost94.asn1.x509.SubjectPublicKeyInfo;
import kz.gamma.gost94.asn1.x509.X509CertificateStructure;
import kz.gamma.gost94.asn1.x509.X509Name;
import kz.gamma.gost94.jce.provider.GammaTechProvider;

/**
 * Хранилище ключей в BIN файле версии 1
 * 
 * Ключи хранятся в BIN файле, а сертификаты - в отдельных файлах LDAP узлов
 * в разделах MY, ROOT и CA рядом с BIN файлом
 */
public class OldBinStorage extends BinStorage {

    //Версия BIN файла
	public static final BigInteger VERSION = new BigInteger("1");
	/** Папка для пользовательских сертификатов */
	public static final String PERSONAL_PART_NAME = "MY";
	/** Папка для корневых сертификатов */
	public static final String ROOT_PART_NAME = "ROOT";
	/** Папка для CRL */
	private static final String CRL_PART_NAME = "CA";
	/** Поле в файле с пользовательскими сертификатами для записи пользовательских сертификатов */
	public static final String PERSONAL_CERTIFICATE_ATTRIBUTE	= "userCertificate";
	/** Поле в файле с корневыми сертификатами для записи корневых сертификатов */
	public static final String ROOT_CERTIFICATE_ATTRIBUTE = "CACertificate";
	/** Порядок полей в файле с сертификатами */
	private static final List<String> LDAP_FIELDS_ORDER = new ArrayList<String>(Arrays.asList(
			new String[] { "cn", "timeCreate", "timeModify", 
					PERSONAL_CERTIFICATE_ATTRIBUTE, ROOT_CERTIFICATE_ATTRIBUTE, "serialNumber",
					"validityFrom", "validityTo", "keyOID"}));
	/** Поля в файле с сертификатами, которые могут повторяться несколько раз (многозначные поля) */
	private static final Set<String> LDAP_MULTI_FIELDS = new HashSet<String>(Arrays.asList(
			new String[] { PERSONAL_CERTIFICATE_ATTRIBUTE, ROOT_CERTIFICATE_ATTRIBUTE, "serialNumber",
					"validityFrom", "validityTo", "keyOID"}));
	/** Строка с данными владельца */
	private String ownerPrincipal = null;

    @Override
	protected BigInteger getVersion() {
    	return VERSION;
    }

	@Override
	protected void load(ASN1Sequence keysSequence,
			String binFilePath,
			CertificateCallback callback) throws IOException,
			NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeySpecException, ParseException, CertificateException,
			InvalidKeyException, SignatureException {
		CallbackCache cache = CallbackCache.getInstance(callback);
		/* Получаем имена файлов с сертификатами */
		String parentDir = getParentDir(binFilePath);
		// Semicolons in the owner string from the MY owner file become commas. A trailing one is
		// dropped, giving a DN that can name the personal certificate file.
		ownerPrincipal = getOwnerPrincipal(parentDir, PERSONAL_PART_NAME);
		/* Читаем сертификаты.
		 * Здесь создается всего 1 экземпляр сертификата. Это нужно, чтобы не создавать большое 
		 * количество одинаковых сертификатов. Так происходит, потому что в разных ключах используются
		 * одинаковые корневые и весьма возможно, персональные сертификаты для разных ключей.
		 * После создания экземпляра кэширует его в массиве для использования при восстановлении ключей.
		 */
		ArrayList<X509CertificateStructure> personalCerts = readCertificates(parentDir, 
				PERSONAL_PART_NAME, 
				PERSONAL_CERTIFICATE_ATTRIBUTE, ownerPrincipal);
		// Roots are read from files named after each personal certificate's issuer. They can be
		// looked up only after the personal certificates are read.
		ArrayList<X509CertificateStructure> rootCerts = readRootCertificates(parentDir, 
				ROOT_PART_NAME, 
				ROOT_CERTIFICATE_ATTRIBUTE, personalCerts);
		ArrayList<X509Certificate> personalCertCache = new ArrayList<X509Certificate>();
		ArrayList<X509Certificate> rootCertCache = new ArrayList<X509Certificate>();
		// The cache lists are padded to the size of the structure lists. Index i in a cache list
		// holds the restored form of structure i, filled lazily by readKey.
		setArraySize(personalCertCache, personalCerts.size());
		setArraySize(rootCertCache, rootCerts.size());
		ArrayList<KeyEntry> entriesArray = new ArrayList<KeyEntry>();
		Enumeration<?> objectsEnum = keysSequence.getObjects();
		while (objectsEnum.hasMoreElements()) {
			ASN1Sequence keySequence = (ASN1Sequence) objectsEnum.nextElement();
			KeyEntry keyEntry = readKey(
					keySequence, 
					personalCerts, 
					rootCerts,
					personalCertCache,
					rootCertCache,
					cache, 
					ownerPrincipal);
			entriesArray.add(keyEntry);
		}
		KeyEntry[] entries = entriesArray.toArray(new KeyEntry[entriesArray.size()]);
		setEntries(entries);
	}

	@Override
	protected ASN1Encodable saveKeys(String binFileName) throws IOException {
		List<ASN1Encodable> keysList = new ArrayList<ASN1Encodable>();
		for (KeyEntry keyEntry : getEntries()) {
			ASN1Encodable keyEncodable = encodeKey(keyEntry);
			keysList.add(keyEncodable);
		}
		ASN1Encodable[] keysArray = keysList.toArray(new ASN1Encodable[keysList.size()]);
		return new DERSequence(keysArray);
	}

	/**
	 * Сохранить хранилище
	 * 
	 * @param binFilePath имя файла
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws IOException 
	 * @throws CertificateEncodingException 
	 */
	@Override
	public void save(String binFilePath) 
			throws NoSuchAlgorithmException, 
			NoSuchProviderException, 
			IOException,
			CertificateEncodingException  {
		File f = new File(binFilePath);
		// The BIN file is written whether it exists or not, and the certificate files are
		// updated on every save.
		saveBin(binFilePath);
		String parentDir = f.getParent();
		// Certificates are merged into the MY, ROOT and CA node files next to the BIN file.
		saveLdapEntries(parentDir);
		// Only after both steps succeed is the storage marked as unmodified. An exception leaves
		// the flag set.
		setModified(false);
	}
	
	/**
	 * Считать владельца хранилища
	 * 
	 * @return строка владельца
	 * @throws IOException 
	 * @throws CertificateEncodingException 
	 */
	private String getOwnerPrincipal() throws CertificateEncodingException, IOException {
		// The owner read at load time wins. Without it, the owner comes from the first key that
		// has a personal certificate, or stays null if none has one.
		String res = ownerPrincipal;
		if (res == null) {
			res = getOwnerPrincipalFromEntries();
		}
		return res;
	}
	
	/**
	 * Считать владельца хранилища из сертификата первого ключа, у которого есть сертификат
	 * 
	 * @return строка владельца
	 * @throws IOException 
	 * @throws CertificateEncodingException 
	 */
	private String getOwnerPrincipalFromEntries() throws CertificateEncodingException, IOException {
		for (KeyEntry entry : getEntries()) {
			// Index 0 of a chain is the personal certificate and index 1 is the root. This matches
			// the chain order built in readKey.
			X509CertificateStructure struct = entry.getCertificateStructure(0);
			if (struct != null) {
				return struct.getSubject().toString(true, X509Name.DefaultSymbols);
			}
		}
		return null;
	}

	private void saveLdapEntries(String parentDir) throws IOException, CertificateEncodingException {
		createDirs(parentDir);
		String ownerPrincipal = getOwnerPrincipal();
		// Without an owner no key has a personal certificate, so there are no node files to write.
		if (ownerPrincipal == null) {
			return;
		}
		String owner = getOwnerFromPrincipal(ownerPrincipal);
		// The index picks which chain element is written. It is 0 for personal certificates in MY
		// and 1 for roots in ROOT.
		saveLdapEntries(parentDir, owner, PERSONAL_PART_NAME, PERSONAL_CERTIFICATE_ATTRIBUTE, 0);
		saveLdapEntries(parentDir, owner, ROOT_PART_NAME, ROOT_CERTIFICATE_ATTRIBUTE, 1);
		// Index -1 yields no certificates, so the CA part receives only its owner start entry.
		saveLdapEntries(parentDir, owner, CRL_PART_NAME, null, -1);
	}

	/**
	 * Сохранить данные LDAP хранилища
	 * 
	 * @param partName имя раздела
	 * @param attrName имя поля для записи сертификатов
	 * @param index индекс в цепочке сертификатов
	 * 
	 * @throws CertificateEncodingException 
	 * @throws IOException 
	 */
	private void saveLdapEntries(String parentDir, String owner, String partName, String attrName, int index) 
			throws CertificateEncodingException, IOException {
		List<X509CertificateStructure> certs = getCertsStruct(index);
		Map<String, LdapAttributesList> entries = buildEntries(partName, attrName, certs, owner);
		appendEntries(parentDir + "/" + partName + "/", entries);
	}

	/**
	 * Считать из всех ключей сертфикаты с индеком index не null
	 * 
	 * @param index индекс сертификата. 
	 * 
	 * @return List<X509CertificateStructure> список сертификатов
	 * @throws IOException 
	 * @throws CertificateEncodingException 
	 */
	private List<X509CertificateStructure> getCertsStruct(int index) throws CertificateEncodingException, IOException {
		// Returning null, rather than an empty list, is what buildEntries checks to skip the DN
		// node files.
		if (index == -1) {
			return null;
		}
		List<X509CertificateStructure> res = new ArrayList<X509CertificateStructure>();
		for (KeyEntry entry : getEntries()) {
			X509CertificateStructure struct = entry.getCertificateStructure(index);
			// Keys without a certificate at this position are skipped. A duplicate certificate
			// used by several keys is added once per key.
			if (struct != null) {
				res.add(struct);
			}
		}
		return res;
	}
	
	/**
	 * Считать 1 ключ из последовательности
	 * 
	 * @param keySequence последовательность описывающая ключ
	 * @param personalCerts массив пользовательских сертификатов
	 * @param rootCerts массив корневых сертификатов
	 * @param personalCertCache массив выходных пользовательских сертификатов
	 * @param rootCertCache массив выходных корневых сертификатов
	 * @param cache кэш сертификатов из libldap
	 * @param ownerPrincipal строка с именем владельца хранилища
	 * 
	 * @return KeyEntry описание ключа
	 * @throws IOException 
	 * @throws ParseException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws InvalidKeySpecException 
	 * @throws SignatureException 
	 * @throws InvalidKeyException 
	 * @throws CertificateException 
	 */
	private KeyEntry readKey(ASN1Sequence keySequence, 
			ArrayList<X509CertificateStructure> personalCerts, 
			ArrayList<X509CertificateStructure> rootCerts, 
			ArrayList<X509Certificate> personalCertCache,
			ArrayList<X509Certificate> rootCertCache,
			CallbackCache cache,
			String ownerPrincipal) 
			throws IOException, 
			ParseException, 
			NoSuchAlgorithmException, 
			NoSuchProviderException, 
			InvalidKeySpecException, 
			InvalidKeyException, 
			SignatureException, 
			CertificateException {
		// A key record is a sequence of OID, creation time, private key octets and public key
		// octets, in that order. encodeKey writes the same layout, so the two must change
		// together.
		DERObjectIdentifier objectId = (DERObjectIdentifier) keySequence.getObjectAt(0);
		// Only the GOST 34.10-94 GammaTech A key type is accepted. Any other OID aborts the whole
		// load, not just this key.
		if (!GammaObjectIndentifiers.gost3410_94_GammaTech_A.equals(objectId)) {
			throw new IOException("Unsupported keyObjectId=" + objectId.getId());
		}
		DERGeneralizedTime time = (DERGeneralizedTime) keySequence.getObjectAt(1);
		Date creationDate = parseTime(time);
		ASN1OctetString privateKeyOctetString = (ASN1OctetString) keySequence.getObjectAt(2);
		byte[] privateKeyOctets = privateKeyOctetString.getOctets();
		PrivateKey privateKey = parseGost3410PrivateKey(privateKeyOctets);
		ASN1OctetString publicKeyOctetString = (ASN1OctetString) keySequence.getObjectAt(3);
		byte[] publicKeyOctets = publicKeyOctetString.getOctets();
		SubjectPublicKeyInfo subjectPublicKey = parseGost3410PublicKey(publicKeyOctets);
		PublicKey publicKey = restorePublicKey(subjectPublicKey);

		// A test signature confirms that the stored private and public keys belong together. A
		// mismatched pair throws, and the load stops with no entries set.
		if (!checkKeys(privateKey, publicKey)) {
			throw new IOException("restored keys check failed");
		}
		
		int certIndex = -1;
		int rootCertIndex = -1;
		X509CertificateStructure rootCertStruct = null;
		X509CertificateStructure personalCertStruct = null;
		X509Certificate personalCert = null;
		X509Certificate rootCert = null;
		
		/* Ищем сертификат по открытому ключу для ключа */
		certIndex = find(personalCerts, subjectPublicKey);
		personalCertStruct = certIndex != -1 ? personalCerts.get(certIndex) : null;
		// A cache is passed only by the callback-driven load. The other load passes null, so it
		// never looks beyond the files it was given.
		if (personalCertStruct == null && cache != null) {
			/* Нет в локальном хранилище, но libldap пользован */
			ArrayList<X509CertificateStructure> personalCache = cache.getCertificates(ownerPrincipal, false);
			certIndex = find(personalCache, subjectPublicKey);
			if (certIndex != -1) {
				/* Сертификат для открытого ключа нашелся в кэше */
				personalCertStruct = personalCache.get(certIndex);
				/* Добавить в локальное хранилище */
				certIndex = personalCerts.size();
				// personalCerts and personalCertCache are grown together. The cache slot at an
				// index must always belong to the certificate at the same index.
				setArraySize(personalCerts, certIndex + 1);
				setArraySize(personalCertCache, certIndex + 1);
				personalCerts.set(certIndex, personalCertStruct);
				setModified(true);
			}
		}

		if (personalCertStruct != null) {
			/* Ищем корневой сертификат по KeyID для ключа */
			rootCertIndex = find(rootCerts, personalCertStruct);
			rootCertStruct = rootCertIndex != -1 ? rootCerts.get(rootCertIndex) : null;
			if (rootCertStruct == null && cache != null) {
				/* Нет в локальном хранилище, но libldap пользован */
				String dn = personalCertStruct.getIssuer().toString(true, X509Name.DefaultSymbols);
				ArrayList<X509CertificateStructure> rootCache = cache.getCertificates(dn, true);
				rootCertIndex = find(rootCache, personalCertStruct);
				if (rootCertIndex != -1) {
					/* Сертификат для открытого ключа нашелся в кэше */
					rootCertStruct = rootCache.get(rootCertIndex);
					/* Добавить в локальное хранилище */
					rootCertIndex = rootCerts.size();
					// Both root lists grow together to keep their indices aligned, as with the
					// personal lists.
					setArraySize(rootCerts, rootCertIndex + 1);
					setArraySize(rootCertCache, rootCertIndex + 1);
					rootCerts.set(rootCertIndex, rootCertStruct);
					setModified(true);
				}
			}
		}

		/* Восстанавливаем сертификаты по структурам сертификатов */
		if (personalCertStruct != null && personalCertCache.get(certIndex) == null) {
			personalCertCache.set(certIndex, restoreCertificate(personalCertStruct));
		}
		if (rootCertStruct != null && rootCertCache.get(rootCertIndex) == null) {
			rootCertCache.set(rootCertIndex, restoreCertificate(rootCertStruct));
		}
		
		/* Получаем сертификаты из массива или null, если сертификат не найден */
		personalCert = certIndex != -1 ? personalCertCache.get(certIndex) : null;
		rootCert = rootCertIndex != -1 ? rootCertCache.get(rootCertIndex) : null;

		/* Собираем цепочку сертификатов из найденных структур или сертификатов, в зависимости от того,
		 * какие из них были найдены
		 */
		X509CertificateStructure[] structChain;
		X509Certificate[] chain;
		// Without a personal certificate there is no chain at all, even if a root was found. A
		// root is only ever the second element after its personal certificate.
		if (personalCert == null) {
			structChain = null;
			chain = null;
		} else if (rootCert == null) {
			structChain = new X509CertificateStructure[] {personalCertStruct};
			chain = new X509Certificate[] {personalCert};
		} else {
			structChain = new X509CertificateStructure[] {personalCertStruct, rootCertStruct};
			chain = new X509Certificate[] {personalCert, rootCert};
		}
		
		return new KeyEntry(publicKey, privateKey, chain, structChain, creationDate, true);
	}

	/**
	 * Создать каталоги для записи сертификатов
	 * 
	 * @param parentDir каталог для создания
	 * @throws IOException 
	 */
	private static void createDirs(String parentDir) throws IOException {
		createDir(parentDir + "/" + PERSONAL_PART_NAME);
		createDir(parentDir + "/" + ROOT_PART_NAME);
		createDir(parentDir + "/" + CRL_PART_NAME);
	}
	
	/**
	 * Создать каталоги для записи сертификатов
	 * 
	 * @param dir каталог для создания
	 * @throws IOException 
	 */
	private static void createDir(String dir) throws IOException {
		File f = new File(dir);
		f.mkdirs();
	}

	/**
	 * Заполнить LDAP список общими парамерами для каждого узла (время создания и время последней модификации)
	 * 
	 * @param list список атрибутов LDAP
	 * @param timeStamp метка времени
	 * @param cn значение поля cn
	 */
	private void fillCommonAttributes(LdapAttributesList list, String timeStamp, String cn) {
		list.setString("cn", cn);
		list.setString("timeCreate", timeStamp);
		list.setString("timeModify", timeStamp);
	}

	/**
	 * Заполнить LDAP список парамерами для стартовой записи и владельцем хранилища
	 * 
	 * @param list список атрибутов LDAP
	 * @param timeStamp метка времени
	 * @param owner владелец хранилища
	 */
	private void fillStartEntry(LdapAttributesList list, String timeStamp, String owner) {
		fillCommonAttributes(list, timeStamp, "");
		list.setString("owner", owner);
	}

	/**
	 * Заполнить LDAP список парамерами для сертификатов
	 * 
	 * @param certAttr поле по для записи сертификата
	 * @param certs массив сертификатов
	 * @param list список атрибутов LDAP
	 * @throws IOException 
	 * @throws CertificateEncodingException 
	 */
	private void fillCertEntry(String certAttr,
			List<X509CertificateStructure> certs, 
			LdapAttributesList list) throws CertificateEncodingException, IOException {
		for (X509CertificateStructure cert : certs) {
			// The serial number is stored as the two's-complement bytes of its value.
			byte[] sn = cert.getSerialNumber().getValue().toByteArray();
			byte[] certData = cert.getEncoded();
			Date validityFromDate = cert.getStartDate().getDate();
			Date validityToDate = cert.getEndDate().getDate();
			String validityFrom = buildTime(validityFromDate);
			String validityTo = buildTime(validityToDate);
			String keyOid = cert.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId().getId();
			
			// Each certificate appends one value to every multi-valued field. Together they form
			// parallel lists with one position per certificate.
			list.append(certAttr, certData);
			list.append("serialNumber", sn);
			list.append("validityFrom", validityFrom);
			list.append("validityTo", validityTo);
			list.append("keyOID", keyOid);
		}
	}

	/** 
	 * Построить список записей для добавления в тегах и certs массив сертификатов для записи 
	 * 
	 * @param partName имя раздела
	 * @param certAttr поле по для записи сертификата
	 * @param certs сертификаты для записи
	 * @param owner владелец хранилища 
	 * @return Map<String, LdapAttributesList> карта с построенными записями
	 * @throws IOException 
	 * @throws CertificateEncodingException 
	 */
	private Map<String, LdapAttributesList> buildEntries(String partName, 
			String certAttr,
			List<X509CertificateStructure> certs, 
			String owner) throws CertificateEncodingException, IOException {
		Map<String, LdapAttributesList> res = new HashMap<String, LdapAttributesList>();
		String timeStamp = buildTime(new Date());
		// The start entry is keyed by "owner" and written to the file named after the part itself.
		// It is the file getOwner later reads back.
		LdapAttributesList startEntry = new LdapAttributesList("owner");
		fillStartEntry(startEntry, timeStamp, owner);
		res.put(partName, startEntry);
		String dn = null;
		// The node path comes from the subject of the first certificate only. All certificates in
		// the list are written into that one node.
		if (certs != null && certs.size() > 0) {
			dn = certs.get(0).getSubject().toString(true, X509Name.DefaultSymbols);
		}
		if (dn != null) {
			X509Name subject = new X509Name(dn);
			String cumulativeName = partName;
			LdapAttributesList currentEntry = null;
			// One file is produced per DN value, and each name extends the previous one. For
			// subject values A and B the files are part.A and part.A.B. Only the last, deepest
			// file receives the certificates.
			for (Object obj : subject.getValues()) {
				String cn = obj.toString();
				cumulativeName += "." + cn;
				currentEntry = new LdapAttributesList("cn");
				res.put(cumulativeName, currentEntry);
				fillCommonAttributes(currentEntry, timeStamp, cn);
			}
			if (currentEntry != null) {
				// The serial number becomes the key attribute of the leaf entry, so the merge can
				// tell certificates apart.
				currentEntry.setKeyAttr("serialNumber");
				fillCertEntry(certAttr, certs, currentEntry);
			}
		}
		return res;
	}

	/**
	 * Принять результаты сохранения ключей и записать LDAP поля 
	 * 
	 * @param dir база для создания файла
	 * @param list список значений LDAP полей
	 * @throws IOException 
	 */
	private static void appendEntries(String dir, Map<String, LdapAttributesList> list) throws IOException {
		// Every file is read, merged and rewritten, so values already on disk are kept. Entries
		// are processed in HashMap order, with no fixed sequence across files.
		for (Map.Entry<String,LdapAttributesList> entry : list.entrySet()) {
			String fileName = entry.getKey();
			String filePath = dir + fileName;
			LdapAttributesList appendAttrs = entry.getValue();
			LdapAttributesList existingAttrs = readAttributes(filePath);
			// The multi-valued field set is passed so the merge can treat those fields as
			// repeatable.
			existingAttrs.merge(appendAttrs, LDAP_MULTI_FIELDS);
			writeAttributes(filePath, existingAttrs, LDAP_FIELDS_ORDER);
		}
	}

	/**
	 * Кодировать ключ
	 * 
	 * @param keyEntry структура описывающая ключ
	 * @return ASN1Encodable последовательность ASN1 для ключа
	 */
	private ASN1Encodable encodeKey(KeyEntry keyEntry) {
		ASN1Encodable objectId = GammaObjectIndentifiers.gost3410_94_GammaTech_A.toASN1Object(); 
		ASN1Encodable creationDate = new DERGeneralizedTime(buildTime(keyEntry.getCreationDate())); 
		byte[] privateKeyEncoded = encodeGost3410PrivateKey(keyEntry.getPrivateKey());
		ASN1Encodable privateKeyOctetString = new DEROctetString(privateKeyEncoded);
		byte[] publicKeyEncoded = encodeGost3410PublicKey(keyEntry.getPublicKey());
		ASN1Encodable publicKeyOctetString = new DEROctetString(publicKeyEncoded);
		// The field order here must match the order readKey reads.
		ASN1Encodable keySequence = new DERSequence(
				new ASN1Encodable[] {objectId, creationDate, privateKeyOctetString, publicKeyOctetString});
		return keySequence;
	}

	/**
	 * Найти сертификат с данным открытом ключом
	 * 
	 * @param personalCerts массив пользовательских сертификатов (входной)
	 * @param subjectPublicKey открытый ключ сертификату которого ищется
	 * @return номер сертификата в массиве personalCerts, -1 - если сертификат не найден
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeySpecException 
	 * @throws IOException 
	 * @throws CertificateException 
	 */
	public int find(ArrayList<X509CertificateStructure> personalCerts, 
			SubjectPublicKeyInfo subjectPublicKey) throws NoSuchAlgorithmException, 
	        NoSuchProviderException, 
	        InvalidKeySpecException, 
	        CertificateException, 
	        IOException {
		// The key from the BIN file and each certificate's key are reduced to comparable byte
		// sequences. The first exact byte match wins.
		byte[] checkData = extractCompareSequenceFromBin(subjectPublicKey);
	
		byte[] data;
		for (int i=0; i < personalCerts.size(); i++) {
			data = extractCompareSequenceFromCert(personalCerts.get(i));
			if (Arrays.equals(checkData, data)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Найти корневой сертификат по идентификатору ключа издателя сертификата
	 * 
	 * @param rootCerts массив корневых сертификатов
	 * @param cert сертификат, для которого ищется корневой
	 * @return номер сертификата в массиве rootCerts, -1 - если корневой сертификат не найден
	 * @throws IOException 
	 */
	public static int find(ArrayList<X509CertificateStructure> rootCerts, 
			X509CertificateStructure cert) throws IOException {
		if (cert == null) {
			return -1;
		}
		byte[] authorityIdBytes = getAuthorityKeyId(cert);
		// Both key ids are compared as BigInteger values rather than as raw bytes.
		BigInteger authorityId = new BigInteger(authorityIdBytes);
		BigInteger rootKeyId;
		for (int i=0; i< rootCerts.size(); i++) {
			rootKeyId = getCertKeyId(rootCerts.get(i));
			if (authorityId.equals(rootKeyId)) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Получить папку, содержащую файл
	 * 
	 * @param binFileName имя bin файла
	 * 
	 * @return папка, содержащую файл
	 */
	private static String getParentDir(String binFileName) {
		File binFile = new File(binFileName);
		return binFile.getParent();
	}

	/**
	 * Считать сертификаты из указанного каталога
	 * 
	 * @param dir корневой каталог 
	 * @param partName имя раздела, например MY, ROOT, CA 
	 * @param fieldName имя поля, из которого нужно считать сертификаты 
	 * @throws IOException 
	 * @throws NoSuchProviderException 
	 * @throws CertificateException 
	 */
	public static ArrayList<X509CertificateStructure> readCertificates(String dir, String partName, String fieldName, String dn) throws CertificateException, NoSuchProviderException, IOException {
		// A null DN, meaning no owner file, yields an empty list: the keys load without certificates.
		if (dn == null) {
			return new ArrayList<X509CertificateStructure>();
		}
		String certsFileName = buildCertificatesFileName(dir, partName, dn);
		return getCerts(certsFileName, fieldName);
	}

	/**
	 * Считать корневые сертификаты из указанного каталога
	 * 
	 * @param dir корневой каталог 
	 * @param partName имя раздела, например MY, ROOT, CA 
	 * @param fieldName имя поля, из которого нужно считать сертификаты 
	 * @throws IOException 
	 * @throws NoSuchProviderException 
	 * @throws CertificateException 
	 */
	public static ArrayList<X509CertificateStructure> readRootCertificates(String dir, String partName, String fieldName, List<X509CertificateStructure> personalCerts) throws CertificateException, NoSuchProviderException, IOException {
		if (personalCerts == null) {
			return null;
		}
		ArrayList<X509CertificateStructure> list = new ArrayList<X509CertificateStructure>();
		// The roots of all personal certificates are collected into one list. A root already
		// present is not added again.
		for (X509CertificateStructure personal : personalCerts) {
			String dn = personal.getIssuer().toString(true, X509Name.DefaultSymbols);
			String certsFileName = buildCertificatesFileName(dir, partName, dn);
			ArrayList<X509CertificateStructure> newCerts = getCerts(certsFileName, fieldName);
			for (X509CertificateStructure newCert : newCerts) {
				if (list.contains(newCert)) {
					continue;
				}
				list.add(newCert);
			}
		}
		return list;
	}
	
	/**
	 * Считать строку с данными владельца
	 * 
	 * @param dir корневой каталог
	 * @param partName имя раздела
	 * @return строка владельца
	 * @throws IOException 
	 */
	public static String getOwnerPrincipal(String dir, String partName) throws IOException {
		String dn = getOwner(dir, partName);
		if (dn != null) {
			// This reverses getOwnerFromPrincipal. For example, "CN=A;O=B;" becomes "CN=A,O=B".
			dn = dn.replace(";", ",");
			if (dn.endsWith(",")) {
				dn = dn.substring(0, dn.length() - 1);
			}
		}
		return dn;
	}

	/**
	 * Считать данные о владельце хранилища
	 * 
	 * @param dir корневая папка
	 * @param partName часть хранилища
	 * @return строка владельца
	 * @throws IOException 
	 */
	private static String getOwner(String dir, String partName) throws IOException {
		String fileName = buildOwnerFileName(dir, partName);
		File f = new File(fileName);
		// A missing owner file means no owner, rather than an error.
		if (!f.exists()) {
			return null;
		}		
		LdapAttributesList attrs = readAttributes(fileName);
		return attrs.getOwner();
	}

	/**
	 * Сформировать строку владельца хранилища из имени сертификата
	 * 
	 * @param principal имя сертификата
	 * @return строка с данными владельца
	 */
	private static String getOwnerFromPrincipal(String principal) {
		String name = principal;
		// The owner is stored with semicolons and a trailing one. For example, "CN=A,O=B" is saved
		// as "CN=A;O=B;".
		name = name.replace(",", ";");
		name = name + ";";
		return name;
	}

	/**
	 * Считать сертификаты из указанного файла
	 * 
	 * @param fileName полное имя файла с данными об одном LDAP узле
	 * @param fieldName имя поля, из которого нужно считать сертификаты 
	 * @return ArrayList<X509CertificateStructure> массив считанных сертификатов
	 * @throws IOException 
	 * @throws NoSuchProviderException 
	 * @throws CertificateException 
	 */
    private static ArrayList<X509CertificateStructure> getCerts(String fileName, String fieldName) throws IOException, CertificateException, NoSuchProviderException {
    	ArrayList<X509CertificateStructure> res = new ArrayList<X509CertificateStructure>();
		File f = new File(fileName);
		// A missing certificate file yields an empty list, so a key without stored certificates
		// loads without one.
		if (f.exists()) {
			LdapAttributesList attrs = readAttributes(fileName);
			List<byte[]> dataList = attrs.getList(fieldName);
			// The list is padded first so each decoded certificate can be set at its own index.
			setArraySize(res, dataList.size());
			for (int i=0; i< dataList.size(); i++) {
				byte[] data = dataList.get(i);
				X509CertificateStructure cert = readCertificateStructure(data);
				res.set(i, cert);
			}
		}
		return res;
	}

	/**
	 * Считать данные из указанного файла
	 * 
	 * @param fileName полное имя файла с данными об одном LDAP узле
	 * @return LdapAttributesList многомерный список значений поле для этого файла
	 * @throws IOException 
	 */
    private static LdapAttributesList readAttributes(String fileName) throws IOException {
		Map<String,List<byte[]>> map = new HashMap<String, List<byte[]>>();
		File f = new File(fileName);
		// A missing file gives an empty attribute list. appendEntries can then create new node
		// files through the same read-merge-write path.
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(fileName);
			try {
		        ASN1InputStream ais = new ASN1InputStream(fis);
		        // The file holds one DER sequence of field sequences. Each one is a name octet
		        // string in ASCII followed by a set of octet-string values.
		        ASN1Sequence rootSequence = (ASN1Sequence) ais.readObject();
				Enumeration<?> rootEnum = rootSequence.getObjects();
				while (rootEnum.hasMoreElements()) {
			        ASN1Sequence fieldSequence = (ASN1Sequence) rootEnum.nextElement();
					ASN1OctetString fieldNameOctetString = (ASN1OctetString) fieldSequence.getObjectAt(0);
					byte[] fieldNameOctets = fieldNameOctetString.getOctets();
					String fieldName = new String(fieldNameOctets, "ASCII");
					ASN1Set valuesSet = (ASN1Set) fieldSequence.getObjectAt(1);
					List<byte[]> valuesList = new ArrayList<byte[]>();
					Enumeration<?> valuesEnum = valuesSet.getObjects();
					while (valuesEnum.hasMoreElements()) {
						ASN1OctetString valueOctetString = (ASN1OctetString) valuesEnum.nextElement();
						byte[] valueOctets = valueOctetString.getOctets();
						valuesList.add(valueOctets);
					}
					// A repeated field name would replace the earlier values for that name.
					map.put(fieldName, valuesList);
				}
			} finally {
				fis.close();
			}
		}
		return new LdapAttributesList(map, null);
	}


	private static void writeAttributes(String fileName, LdapAttributesList list, List<String> attrsOrder) throws IOException {
		// Fields are written in the fixed LDAP order first, then any other fields present.
		List<String> fullOrder = buildFullOrder(attrsOrder, list);
		List<ASN1Encodable> fieldsList = new ArrayList<ASN1Encodable>(); 
		for (String fieldName : fullOrder) {
			// Field names are written as ASCII, matching how readAttributes decodes them.
			byte[] fieldNameEncoded = fieldName.getBytes("ASCII");
			ASN1Encodable fieldNameOctetString = new DEROctetString(fieldNameEncoded);
			List<byte[]> values = list.getList(fieldName); 
			ASN1Encodable[] valuesList = new ASN1Encodable[values.size()];
			for (int i=0; i<values.size(); i++) {
				valuesList[i] = new DEROctetString(values.get(i));
			}
			ASN1Encodable valuesSet = new DERSet(valuesList);
			ASN1Sequence fieldSequence = new DERSequence(new ASN1Encodable[] {fieldNameOctetString, valuesSet});
			fieldsList.add(fieldSequence);
		}
		ASN1Encodable[] fields = fieldsList.toArray(new ASN1Encodable[fieldsList.size()]);
		ASN1Sequence rootSequence = new DERSequence(fields);
		byte[] data = rootSequence.getDEREncoded();
		OutputStream fos = null;
		try {
			// The file is overwritten whole with the merged content.
			fos = new FileOutputStream(fileName);
			fos.write(data);
		} finally {
			FileUtils.safeClose(fos, "fos");
		}
	}

	/**
	 * @param order порядок полей, который надо использовать
	 * @param list Хранимые в файле поля, пока что не значения, но имена, должны быть неупорядоченные
	 * @return полный порядок полей для данного файла 
	 */
	private static List<String> buildFullOrder(List<String> order, LdapAttributesList list) {
		List<String> res = new ArrayList<String>();
		Map<String, List<byte[]>> map = list.getMap();
		// The listed fields come first in their fixed order, and only those present are written.
		// The remaining fields follow in map iteration order.
		for (String attr : order) {
			if (map.containsKey(attr)) {
				res.add(attr);
			}
		}
		for (Map.Entry<String, List<byte[]>> entry : map.entrySet()) {
			String attr = entry.getKey();
			if (!order.contains(attr)) {
				res.add(attr);
			}
		}
		return res;
	}

	/**
	 * Сформировать путь и имя файла с пользовательскими или корневыми сертификатами
	 * 
	 * @param dir папка для создания файла
	 * @param partName часть хранилища
	 * @param dn отличительное имя сертификата 
	 * @return путь к файлу с сертификатами
	 */
	private static String buildCertificatesFileName(String dir, String partName, String dn) {
		StringBuilder sb = new StringBuilder();
		sb.append(dir);
		sb.append("/");
		sb.append(partName);
		sb.append("/");
		sb.append(partName);
		// The file name is the part name, repeated inside the part folder, followed by each DN
		// value joined with dots. For example, dir/MY/MY.A.B for values A and B.
		X509Name name = new X509Name(dn);
		for (Object obj : name.getValues()) {
			String val = obj.toString();
			sb.append(".");
			sb.append(val);
		}
		return sb.toString();
	}

	/**
	 * Сформировать путь и имя файла с данными владельца хранилища
	 * 
	 * @param dir папка для создания файла
	 * @param partName часть хранилища
	 * @return путь к файлу с данными владельца хранилища
	 */
	private static String buildOwnerFileName(String dir, String partName) {
		StringBuilder sb = new StringBuilder();
		sb.append(dir);
		sb.append("/");
		sb.append(partName);
		sb.append("/");
		sb.append(partName);
		return sb.toString();
	}
	
	/**
	 * Проверить комплект ключей подписью тестового сообщения
	 * 
	 * @param priv закрытый ключ
	 * @param pub открытый ключ
	 * @return boolean результат проверки: true - если подпись проверена, иначе false. 
	 * @throws NoSuchAlgorithmException 
	 * @throws SignatureException 
	 * @throws NoSuchProviderException 
	 * @throws InvalidKeyException 
	 */
	private static boolean checkKeys (PrivateKey priv, PublicKey pub) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
		// A fixed message is signed and verified. Any signing failure surfaces as an exception,
		// not as false.
		String testMessage = "HelloWorld";
		byte[] data = testMessage.getBytes();
		byte[] signature = signData(priv, data);
		return verifySignature(pub, data, signature);
	}

	/**
	 * Подписать массив байт закрытым ключом
	 * 
	 * @param priv закрытый ключ
	 * @param data массив байт для подписи
	 * @return byte[] массив байт с подписью
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws InvalidKeyException 
	 * @throws SignatureException 
	 */
	private static byte[] signData(PrivateKey priv, byte[] data) 
	        throws NoSuchAlgorithmException, 
	        NoSuchProviderException, 
	        InvalidKeyException, 
	        SignatureException {
		Signature sign;
		byte[] res;

		// Signing and verification both use the GOST3410 algorithm from the GammaTech provider, so
		// that provider must be registered.
		sign = Signature.getInstance(SecurityConstants.GOST3410, GammaTechProvider.PROVIDER_NAME);
		sign.initSign(priv);
		sign.update(data);
		res = sign.sign();

		return res;
	}

	/**
	 * Проверить подпись
	 * 
	 * @param pub открытый ключ
	 * @param data массив байт подписанных сообщением сообщения
	 * @param signature массив байт с подписью
	 * @return boolean результат проверки: true - если подпись проверена, иначе false. 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws InvalidKeyException 
	 * @throws SignatureException 
	 */
	private static boolean verifySignature(PublicKey pub, byte[] data, byte[] signature) 
			throws NoSuchAlgorithmException, 
			NoSuchProviderException, 
			InvalidKeyException, 
			SignatureException { 
		Signature sign;
		boolean res;

		sign = Signature.getInstance(SecurityConstants.GOST3410, GammaTechProvider.PROVIDER_NAME);
		
		sign.initVerify(pub);
		sign.update(data);

		res = sign.verify(signature);
		
		return res;
	}

	/**
	 * This load uses certificates that were already supplied instead of reading node files. A null
	 * cache means certificates are never fetched from elsewhere.
	 */
	@Override
	protected void load(ASN1Sequence keysSequence,
			ArrayList<X509CertificateStructure> personalCertificates,
			ArrayList<X509CertificateStructure> rootCertificates)
			throws SignatureException, IOException, NoSuchProviderException,
			InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, ParseException, CertificateException {
		/* Нет нужды искать сертификаты - они уже здесь
		 */
		ArrayList<X509Certificate> personalCertCache = new ArrayList<X509Certificate>();
		ArrayList<X509Certificate> rootCertCache = new ArrayList<X509Certificate>();
		// The caches are padded to the supplied list sizes, keeping the index alignment readKey
		// relies on.
		setArraySize(personalCertCache, personalCertificates.size());
		setArraySize(rootCertCache, rootCertificates.size());
		ArrayList<KeyEntry> entriesArray = new ArrayList<KeyEntry>();
		Enumeration<?> objectsEnum = keysSequence.getObjects();
		while (objectsEnum.hasMoreElements()) {
			ASN1Sequence keySequence = (ASN1Sequence) objectsEnum.nextElement();
			KeyEntry keyEntry = readKey(
					keySequence, 
					personalCertificates, 
					rootCertificates,
					personalCertCache,
					rootCertCache,
					null, 
					ownerPrincipal);
			entriesArray.add(keyEntry);
		}
		KeyEntry[] entries = entriesArray.toArray(new KeyEntry[0]);
		setEntries(entries);
	}
}
