// Stand-in for the host's API: a key/value settings tree.
package org.knime.core.node.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.knime.core.node.InvalidSettingsException;

public abstract class Config implements ConfigRO, ConfigWO {

    private final String m_key;

    private final Map<String, Object> m_map = new LinkedHashMap<>();

    protected Config(final String key) {
        m_key = key;
    }

    protected <T> T get(final String key, final Class<T> type) throws InvalidSettingsException {
        if (!m_map.containsKey(key)) {
            throw new InvalidSettingsException("No key \"" + key + "\" in \"" + m_key + "\".");
        }
        final Object value = m_map.get(key);
        if (value != null && !type.isInstance(value)) {
            throw new InvalidSettingsException("Key \"" + key + "\" is no " + type.getSimpleName() + ".");
        }
        return type.cast(value);
    }

    private <T> T get(final String key, final Class<T> type, final T def) {
        try {
            return m_map.containsKey(key) ? get(key, type) : def;
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    protected <T> T put(final String key, final T value) {
        m_map.put(key, value);
        return value;
    }

    @Override
    public String getString(final String key) throws InvalidSettingsException {
        return get(key, String.class);
    }

    @Override
    public String getString(final String key, final String def) {
        return get(key, String.class, def);
    }

    @Override
    public int getInt(final String key) throws InvalidSettingsException {
        return get(key, Integer.class);
    }

    @Override
    public int getInt(final String key, final int def) {
        return get(key, Integer.class, def);
    }

    @Override
    public void addString(final String key, final String value) {
        put(key, value);
    }

    @Override
    public void addInt(final String key, final int value) {
        put(key, value);
    }
}
