// Stand-in for the host's API: suppresses java.net.Authenticator pop-ups on the current thread.
package org.knime.core.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public final class ThreadLocalHTTPAuthenticator extends Authenticator {

    private static final ThreadLocalHTTPAuthenticator INSTANCE = new ThreadLocalHTTPAuthenticator();

    private static final ThreadLocal<Boolean> SUPPRESSED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private static volatile Authenticator m_delegate;

    private ThreadLocalHTTPAuthenticator() {
    }

    public static AuthenticationCloseable suppressAuthenticationPopups() {
        synchronized (INSTANCE) {
            final Authenticator current = Authenticator.getDefault();
            if (current != INSTANCE) {
                m_delegate = current;
                Authenticator.setDefault(INSTANCE);
            }
        }
        final Boolean before = SUPPRESSED.get();
        SUPPRESSED.set(Boolean.TRUE);
        return () -> SUPPRESSED.set(before);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        final Authenticator d = m_delegate;
        if (SUPPRESSED.get() || d == null) {
            return null;
        }
        return d.requestPasswordAuthenticationInstance(getRequestingHost(), getRequestingSite(),
            getRequestingPort(), getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(),
            getRequestingURL(), getRequestorType());
    }

    public interface AuthenticationCloseable extends AutoCloseable {

        @Override
        void close();
    }
}
