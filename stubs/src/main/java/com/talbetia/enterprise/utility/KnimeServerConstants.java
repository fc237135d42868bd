// Stand-in for the server's client library: shared constants (the authentication types).
package com.talbetia.enterprise.utility;

public final class KnimeServerConstants {

    private KnimeServerConstants() {
    }

    public enum AuthenticationType {
        Credentials, Token
    }
}
