// Stand-in for the host's API: an execution was canceled.
package org.knime.core.node;

public class CanceledExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public CanceledExecutionException(final String message) {
        super(message);
    }
}
