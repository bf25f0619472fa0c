/*
 * Checked exception that the OpenID client throws for URI parse errors, request failures and
 * non-200 responses; each constructor passes its arguments unchanged to Exception.
 */
package nl.zenmedor.SSO;

public class OpenIDException extends Exception {
    private static final long serialVersionUID = 1L;

    public OpenIDException() {
        super();
    }
    public OpenIDException(String pMessage) {
        super(pMessage);
    }
    public OpenIDException(Throwable pCause) {
        super(pCause);
    }
    public OpenIDException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
    /**
     * The two flags switch off suppressed exceptions and stack-trace filling, as in Throwable.
     */
    public OpenIDException(String             pMessage,
                           Throwable          pCause,
                           boolean            pEnableSuppression,
                           boolean            pWritableStackTrace) {
        super(pMessage, pCause, pEnableSuppression, pWritableStackTrace);
    }

}
