// Stand-in for the host's API: authorization of a request failed.
package org.knime.core.util.auth;

public class CouldNotAuthorizeException extends Exception {

    private static final long serialVersionUID = 1L;

    public CouldNotAuthorizeException(final String message) {
        super(message);
    }

    public CouldNotAuthorizeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
