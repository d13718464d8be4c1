/*
 * Part of the KALKAN stand-in for the smart-card token side: opens the token of a given kind that
 * sits in a javax.smartcardio card terminal (the JDK's default terminal factory).
 */
package kz.gov.pki.kalkan.pcsc;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import kz.gov.pki.kalkan.exception.KALKANCardException;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;

public enum TokenDispatcher {

    INSTANCE;

    public AKToken instantiateToken(String tokenType, String terminalName, String pin) throws KALKANCardException {
        try {
            CardTerminal terminal = TerminalFactory.getDefault().terminals().getTerminal(terminalName);
            if (terminal == null || !terminal.isCardPresent()) {
                throw new KALKANCardException("No card in terminal " + terminalName);
            }
            AKToken token = new AKToken(terminal.connect("*"));
            if (!tokenType.equals(token.getPublicPartInfo(AKToken.TOKEN_TYPE))) {
                token.close();
                throw new KALKANCardException("The card in " + terminalName + " is not a " + tokenType);
            }
            return token;
        } catch (CardException e) {
            throw new KALKANCardException(e.getMessage(), e);
        }
    }

    public void removeToken(AKToken token) {
        token.close();
    }
}
