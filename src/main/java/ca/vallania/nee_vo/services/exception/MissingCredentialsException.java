package ca.vallania.nee_vo.services.exception;

/**
 * Thrown by the authenticated WebProxy calls when no login is stored.
 */
public class MissingCredentialsException extends Exception {

    public MissingCredentialsException() {
        super("No login stored");
    }
}
