/*
 * Part of the KALKAN stand-in for the smart-card token side: a token opened in a card terminal.
 * Its public data items are read with a GET DATA command (CLA 00, INS CA) carrying the item's name.
 */
package kz.gov.pki.kalkan.pcsc.tokens;

import java.nio.charset.StandardCharsets;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import kz.gov.pki.kalkan.exception.KALKANCardException;

public class AKToken {

    public static final String TOKEN_TYPE = "TOKEN_TYPE";

    private final Card card;

    public AKToken(Card card) {
        this.card = card;
    }

    public String getPublicPartInfo(String name) throws KALKANCardException {
        try {
            ResponseAPDU answer = card.getBasicChannel()
                    .transmit(new CommandAPDU(0x00, 0xCA, 0x00, 0x00, name.getBytes(StandardCharsets.UTF_8)));
            if (answer.getSW() != 0x9000) {
                return null;
            }
            return new String(answer.getData(), StandardCharsets.UTF_8);
        } catch (CardException e) {
            throw new KALKANCardException(e.getMessage(), e);
        }
    }

    public void close() {
        try {
            card.disconnect(false);
        } catch (CardException e) {
            // the card is gone already
        }
    }
}
