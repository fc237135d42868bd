// Stand-in for the host's API: a working-directory field with a "Browse..." button that connects to the file system.
package org.knime.filehandling.core.connections.base.ui;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.filehandling.core.connections.FSConnection;

public final class WorkingDirectoryChooser extends JPanel {

    private static final long serialVersionUID = 1L;

    @FunctionalInterface
    public interface FSConnectionSupplier {
        FSConnection get() throws IOException;
    }

    private final JTextField m_field = new JTextField(30);

    private final transient FSConnectionSupplier m_connectionSupplier;

    private final transient Consumer<ExecutionException> m_errorConsumer;

    public WorkingDirectoryChooser(final String historyId, final FSConnectionSupplier connectionSupplier,
        final Consumer<ExecutionException> errorConsumer) {
        super(new BorderLayout(5, 0));
        m_connectionSupplier = connectionSupplier;
        m_errorConsumer = errorConsumer;
        final JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> browse());
        add(new JLabel("Working directory:"), BorderLayout.WEST);
        add(m_field, BorderLayout.CENTER);
        add(browse, BorderLayout.EAST);
    }

    /**
     * Unlike the host's chooser, which opens a dialog for picking a directory on the connected
     * file system, this stub only opens the connection and closes it again, passing any failure to
     * the error consumer.
     */
    private void browse() {
        try {
            m_connectionSupplier.get().close();
        } catch (Exception e) {
            m_errorConsumer.accept(new ExecutionException(e));
        }
    }

    public String getSelectedWorkingDirectory() {
        return m_field.getText().trim();
    }

    public void setSelectedWorkingDirectory(final String dir) {
        m_field.setText(dir);
    }
}
