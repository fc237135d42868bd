// Stand-in for the host's API: a message shown in a dialog.
package org.knime.filehandling.core.defaultnodesettings.status;

public interface StatusMessage {

    enum MessageType {
        ERROR, WARNING, INFO
    }

    MessageType getType();

    String getMessage();
}
