// Stand-in for the host's API: retries of calls that a server answered with a 5xx error.
package org.knime.workflowservices.connection.util;

import java.util.concurrent.Callable;

public final class BackoffPolicy {

    public static final BackoffPolicy DEFAULT_BACKOFF_POLICY = new BackoffPolicy(100, 2, 3);

    private final long m_baseDelayMillis;

    private final long m_multiplier;

    private final int m_retries;

    public BackoffPolicy(final long baseDelayMillis, final long multiplier, final int retries) {
        m_baseDelayMillis = baseDelayMillis;
        m_multiplier = multiplier;
        m_retries = retries;
    }

    /** Retries a call that throws HTTP5xxException after base * multiplier^attempt ms. */
    public static <T> T doWithBackoff(final BackoffPolicy policy, final Callable<T> call) throws Exception {
        long delay = policy.m_baseDelayMillis;
        for (int attempt = 0;; attempt++) {
            try {
                return call.call();
            } catch (HTTP5xxException e) {
                if (attempt >= policy.m_retries) {
                    throw e;
                }
                Thread.sleep(delay);
                delay *= policy.m_multiplier;
            }
        }
    }

    public static class HTTP5xxException extends Exception {

        private static final long serialVersionUID = 1L;

        public HTTP5xxException(final Throwable cause) {
            super(cause);
        }
    }
}
