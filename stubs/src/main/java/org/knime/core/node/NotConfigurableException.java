// Stand-in for the host's API: a dialog cannot be opened with the given input.
package org.knime.core.node;

public class NotConfigurableException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotConfigurableException(final String message) {
        super(message);
    }
}
