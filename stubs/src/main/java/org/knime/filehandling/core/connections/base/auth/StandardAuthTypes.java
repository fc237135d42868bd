// Stand-in for the host's API: the common kinds of authentication.
package org.knime.filehandling.core.connections.base.auth;

public final class StandardAuthTypes {

    public static final AuthType USER_PASSWORD = new AuthType("user_pwd", "Username & password");

    private StandardAuthTypes() {
    }
}
