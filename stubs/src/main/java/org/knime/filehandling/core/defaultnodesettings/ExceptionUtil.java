// Stand-in for the host's API: error messages of exceptions.
package org.knime.filehandling.core.defaultnodesettings;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static String getDeepestErrorMessage(final Throwable t, final boolean appendType) {
        Throwable deepest = t;
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c.getMessage() != null && !c.getMessage().isBlank()) {
                deepest = c;
            }
        }
        final String type = deepest.getClass().getSimpleName();
        return deepest.getMessage() == null ? type : deepest.getMessage() + (appendType ? " (" + type + ")" : "");
    }
}
