// Stand-in for the host's API: writing a key/value settings tree.
package org.knime.core.node.config;

public interface ConfigWO {

    void addString(String key, String value);

    void addInt(String key, int value);
}
