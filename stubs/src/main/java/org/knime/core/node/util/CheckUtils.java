// Stand-in for the host's API: argument, state and settings checks.
package org.knime.core.node.util;

import java.util.Objects;

import org.knime.core.node.InvalidSettingsException;

public final class CheckUtils {

    private CheckUtils() {
    }

    private static String format(final String template, final Object... args) {
        return args == null || args.length == 0 ? template : String.format(template, args);
    }

    public static void checkArgument(final boolean b, final String template, final Object... args) {
        if (!b) {
            throw new IllegalArgumentException(format(template, args));
        }
    }

    public static void checkState(final boolean b, final String template, final Object... args) {
        if (!b) {
            throw new IllegalStateException(format(template, args));
        }
    }

    public static <T> T checkNotNull(final T obj, final String template, final Object... args) {
        return Objects.requireNonNull(obj, () -> format(template, args));
    }

    public static void checkSetting(final boolean b, final String template, final Object... args)
        throws InvalidSettingsException {
        if (!b) {
            throw new InvalidSettingsException(format(template, args));
        }
    }
}
