// Stand-in for the server's client library: the user may not access a server resource.
package com.talbetia.enterprise.utility;

public class PermissionException extends Exception {

    private static final long serialVersionUID = 1L;

    public PermissionException(final String message) {
        super(message);
    }
}
