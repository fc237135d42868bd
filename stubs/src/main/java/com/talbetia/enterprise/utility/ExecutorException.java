// Stand-in for the server's client library: the server has no executor able to run a job.
package com.talbetia.enterprise.utility;

public class ExecutorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExecutorException(final String message) {
        super(message);
    }
}
