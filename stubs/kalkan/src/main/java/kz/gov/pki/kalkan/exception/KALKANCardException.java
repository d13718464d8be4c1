/*
 * Part of the KALKAN stand-in: the checked error of the smart-card token side.
 */
package kz.gov.pki.kalkan.exception;

public class KALKANCardException extends Exception {

    private static final long serialVersionUID = 1L;

    public KALKANCardException(String message) {
        super(message);
    }

    public KALKANCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
