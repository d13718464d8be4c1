package com.telvatra.crypto.impl.kalkan;

import com.telvatra.crypto.Storage;
import com.telvatra.crypto.model.KZIDCARDInfo;
import com.telvatra.crypto.util.TokenLoader;
import com.telvatra.log.Logger;
import com.telvatra.utils.StringUtils;
import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import kz.gov.pki.kalkan.exception.KALKANCardException;
import kz.gov.pki.kalkan.pcsc.TokenDispatcher;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;

/**
 * KalkanTokenLoader helps to use KAZToken devices presented better.
 */
@SuppressWarnings("restriction")
public class KalkanTokenLoader {

	private static final Logger LOG = Logger.getLogger(KalkanTokenLoader.class);

	/**
	 * Returns an names of available tokens
	 * 
	 * @return not null value. If tokens are absent return empty set. Otherwise
	 *         names of tokens.
	 * @throws CryptoException
	 *             - throws if a problems are occurred during read tokens.
	 */
	public static Set<String> load(String tokenType) throws CryptoException {
		// A null result from this lookup is rejected by the overload with
		// MESSAGE_ID_UNKNOWN_TOKEN_TYPE_ERROR.
		Storage storage = Storage.get(tokenType);

		return load(storage);
	}

	/**
	 * Returns an names of available tokens
	 * 
	 * @return not null value. If tokens are absent return empty set. Otherwise
	 *         names of tokens.
	 * @throws CryptoException
	 *             - throws if a problems are occurred during read tokens.
	 */
	public static Set<String> load(final Storage storage) throws CryptoException {
		if (storage == null) {
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_UNKNOWN_TOKEN_TYPE_ERROR);
		}

		try {
			// A set, so terminal names come back without duplicates and in no fixed order.
			Set<String> res = new HashSet<String>();

			final TerminalFactory factory = TerminalFactory.getDefault();
			final List<CardTerminal> terminals = factory.terminals().list();
			for (CardTerminal terminal : terminals) {
				String terminalName = terminal.getName();

				LOG.debug(terminalName + " is presented: " + terminal.isCardPresent());
				// Terminals without an inserted card are skipped for every storage type.
				if (terminal.isCardPresent()) {
					switch (storage) {
					case KAZTOKEN:
						// check a connection around the token
						if (isAvailableToken(storage, terminalName)) {
							res.add(terminalName);
						}
						break;
					case KZIDCARD:
						// KaztokenUI also a KZIDCARD stroge. Need to exclude
						// it.
						if (!terminalName.startsWith(TokenLoader.KAZTOKEN_PREFIX)) {
							// check a connection around the token
							if (isAvailableToken(storage, terminalName)) {

								// Note. The kalkan SDK will read a public info,
								// but we need it.
								if (checkKZIDCARDPublicPartInfo(terminalName)) {
									res.add(terminalName);
								}
							}
						}
						break;
					case ETOKEN_72K:
					case JACARTA:
						// KaztokenUI also a KZIDCARD stroge. Need to exclude
						// it.
						if (!terminalName.startsWith(TokenLoader.KAZTOKEN_PREFIX)) {
							// check a connection around the token
							if (isAvailableToken(storage, terminalName)) {
								res.add(terminalName);
							}
						}
						break;
					// Storage types not listed above always produce an empty set.
					default:
						break;
					}
				}
			}
			return res;
		} catch (Exception ex) {
			LOG.error("Failed to load tokens: " + ex.getMessage());
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_TOKENS_ARE_NOT_UNAVAILABLE_ERROR, ex, ex.getMessage());
		}
	}

	/**
	 * read the KZIDCARD public certificate info
	 * 
	 * @param terminalName
	 *            the terminal name
	 * @return the KZIDCARDInfo instance
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public static KZIDCARDInfo getKZIDCARDPublicPartInfo(final String terminalName) throws CryptoException {
		try {
			// The card is opened inside doPrivileged, so this code's own permissions apply instead
			// of those of its callers.
			KZIDCARDInfo res = AccessController.doPrivileged(new PrivilegedExceptionAction<KZIDCARDInfo>() {

				@Override
				public KZIDCARDInfo run() throws KALKANCardException {
					final AKToken token = TokenDispatcher.INSTANCE.instantiateToken(Storage.KZIDCARD.getName(), terminalName,
							TokenLoader.DEFAULT_TOKEN_PIN);
					try {
						String iin = token.getPublicPartInfo("IIN");
						String fullName = token.getPublicPartInfo("FULLNAME");
						return new KZIDCARDInfo(iin, fullName);
					} finally {
						// need to close, also when the card can not be read
						TokenDispatcher.INSTANCE.removeToken(token);
					}
				}
			});

			// NOT NULL rule
			if (StringUtils.isEmptyStringTrim(res.getIin())) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KZIDCARD_INCORRECT_PERSONALINFO_ERROR, "IIN");
			}
			if (StringUtils.isEmptyStringTrim(res.getFullName())) {
				throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KZIDCARD_INCORRECT_PERSONALINFO_ERROR, "FULLNAME");
			}

			return res;
		} catch (PrivilegedActionException e) {
			LOG.error("Failed to read personal info from KZIDCARD: " + e.getMessage());
			throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_KZIDCARD_INCORRECT_PERSONALINFO_ERROR, e, e.getMessage());
		}
	}

	/**
	 * Any CryptoException, including blank IIN or FULLNAME, hides the terminal from the KZIDCARD
	 * list instead of failing the scan.
	 */
	private static boolean checkKZIDCARDPublicPartInfo(final String terminalName) {
		try {
			getKZIDCARDPublicPartInfo(terminalName);
			return true;
		} catch (CryptoException ex) {
			return false;
		}
	}

	private static boolean isAvailableToken(final Storage storage, final String terminalName) throws PrivilegedActionException {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {

			@Override
			public Boolean run() {
				try {
					// The terminal is probed with the default PIN. A KALKANCardException on open
					// marks it as unavailable rather than as an error.
					AKToken token = TokenDispatcher.INSTANCE.instantiateToken(storage.getName(), terminalName, TokenLoader.DEFAULT_TOKEN_PIN);
					// need to close
					TokenDispatcher.INSTANCE.removeToken(token);

					return true;
				} catch (KALKANCardException e) {
					return false;
				}
			}
		}).booleanValue();
	}

}
