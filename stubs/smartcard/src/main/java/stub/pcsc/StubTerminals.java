/*
 * Stand-in for smart-card readers with tokens, a device these machines lack. It is a
 * javax.smartcardio terminal factory of type StubPCSC, selected as the JDK selects one: the
 * provider stub.pcsc.StubTerminals.Provider in the JVM's security properties and the system
 * property javax.smartcardio.TerminalFactory.DefaultType=StubPCSC. Its terminals hold the tokens
 * that insert() gives them. A token answers two commands: VERIFY (00 20 00 00, data: the PIN) and
 * GET DATA (00 CA 00 00, data: the name of an item); items whose name starts with "KEY." are given
 * out only after the right PIN.
 */
package stub.pcsc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public final class StubTerminals extends TerminalFactorySpi {

    /** A token: its data items and its PIN. */
    private static final class Token {
        final Map<String, byte[]> items;
        final String pin;

        Token(Map<String, byte[]> items, String pin) {
            this.items = items;
            this.pin = pin;
        }
    }

    /** The readers, each with its token or without one (an empty Token). */
    private static final Map<String, Token> READERS = new ConcurrentHashMap<String, Token>();

    private static final Token NO_CARD = new Token(null, null);

    /** Puts a token with the given items and PIN into the reader, which is added when missing. */
    public static void insert(String terminal, Map<String, byte[]> items, String pin) {
        READERS.put(terminal, new Token(items, pin));
    }

    /** Adds a reader without a card, or takes the card out of it. */
    public static void empty(String terminal) {
        READERS.put(terminal, NO_CARD);
    }

    public static final class Provider extends java.security.Provider {
        private static final long serialVersionUID = 1L;

        public Provider() {
            super("StubPCSC", "1.0", "Smart-card reader stand-in");
            put("TerminalFactory.StubPCSC", StubTerminals.class.getName());
        }
    }

    public StubTerminals(Object params) {
    }

    @Override
    protected CardTerminals engineTerminals() {
        return new CardTerminals() {
            @Override
            public List<CardTerminal> list(State state) {
                List<CardTerminal> result = new ArrayList<CardTerminal>();
                for (String name : READERS.keySet()) {
                    result.add(new Terminal(name));
                }
                return result;
            }

            @Override
            public boolean waitForChange(long timeout) {
                return false;
            }
        };
    }

    private static final class Terminal extends CardTerminal {
        private final String name;

        Terminal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isCardPresent() {
            return READERS.getOrDefault(name, NO_CARD) != NO_CARD;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            Token token = READERS.get(name);
            if (token == null || token == NO_CARD) {
                throw new CardException("No card in " + name);
            }
            return new TokenCard(token);
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return isCardPresent();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return !isCardPresent();
        }
    }

    private static final class TokenCard extends Card {
        private final Token token;
        private boolean verified;

        TokenCard(Token token) {
            this.token = token;
        }

        ResponseAPDU process(CommandAPDU command) {
            String data = new String(command.getData(), StandardCharsets.UTF_8);
            if (command.getINS() == 0x20) {
                verified = data.equals(token.pin);
                return new ResponseAPDU(new byte[] {(byte) (verified ? 0x90 : 0x63), (byte) (verified ? 0x00 : 0xC0)});
            }
            byte[] item = command.getINS() == 0xCA ? token.items.get(data) : null;
            if (item == null || data.startsWith("KEY.") && !verified) {
                return new ResponseAPDU(new byte[] {0x6A, (byte) 0x88});
            }
            byte[] answer = Arrays.copyOf(item, item.length + 2);
            answer[item.length] = (byte) 0x90;
            return new ResponseAPDU(answer);
        }

        @Override
        public ATR getATR() {
            return new ATR(new byte[] {0x3B, 0x00});
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            Card card = this;
            return new CardChannel() {
                @Override
                public Card getCard() {
                    return card;
                }

                @Override
                public int getChannelNumber() {
                    return 0;
                }

                @Override
                public ResponseAPDU transmit(CommandAPDU command) {
                    return process(command);
                }

                @Override
                public int transmit(ByteBuffer command, ByteBuffer response) {
                    byte[] answer = process(new CommandAPDU(command)).getBytes();
                    response.put(answer);
                    return answer.length;
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Only the basic channel");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("No control commands");
        }

        @Override
        public void disconnect(boolean reset) {
        }
    }
}
