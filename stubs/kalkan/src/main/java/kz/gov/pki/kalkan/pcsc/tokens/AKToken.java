/*
 * Part of the KALKAN stand-in for the smart-card token side: a token opened in a card terminal.
 * Its data items are read with a GET DATA command (CLA 00, INS CA) carrying the item's name; the
 * PIN is presented with VERIFY (CLA 00, INS 20).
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
        byte[] data = getData(name);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** The data item of the given name, or null when the token has none or keeps it behind the PIN. */
    public byte[] getData(String name) throws KALKANCardException {
        ResponseAPDU answer = transmit(0xCA, name);
        return answer.getSW() == 0x9000 ? answer.getData() : null;
    }

    /** Presents the PIN (VERIFY); true when the token accepts it. */
    public boolean login(String pin) throws KALKANCardException {
        return transmit(0x20, pin).getSW() == 0x9000;
    }

    private ResponseAPDU transmit(int instruction, String data) throws KALKANCardException {
        try {
            return card.getBasicChannel().transmit(new CommandAPDU(0x00, instruction, 0x00, 0x00, data.getBytes(StandardCharsets.UTF_8)));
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
