// Stand-in for the host's API: named credentials.
package org.knime.core.node.workflow;

public interface ICredentials {

    String getName();

    String getLogin();

    String getPassword();
}
