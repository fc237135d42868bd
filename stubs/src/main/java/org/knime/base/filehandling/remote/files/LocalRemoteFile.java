// Stand-in for the host's API: a local file seen as a remote file, such as the source of an upload.
package org.knime.base.filehandling.remote.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class LocalRemoteFile extends RemoteFile<Connection> {

    private final File m_file;

    public LocalRemoteFile(final File file) {
        super(file.toURI(), null, null);
        m_file = file;
    }

    @Override
    protected boolean usesConnection() {
        return false;
    }

    @Override
    protected Connection createConnection() {
        return null;
    }

    @Override
    public String getType() {
        return "file";
    }

    @Override
    public boolean exists() {
        return m_file.exists();
    }

    @Override
    public boolean isDirectory() {
        return m_file.isDirectory();
    }

    @Override
    public InputStream openInputStream() throws Exception {
        return new FileInputStream(m_file);
    }

    @Override
    public OutputStream openOutputStream() throws Exception {
        return new FileOutputStream(m_file);
    }

    @Override
    public long getSize() {
        return m_file.length();
    }

    @Override
    public long lastModified() {
        return m_file.lastModified();
    }

    @Override
    public boolean delete() {
        return m_file.delete();
    }

    @Override
    public LocalRemoteFile[] listFiles() {
        final File[] files = m_file.listFiles();
        return files == null ? new LocalRemoteFile[0]
            : Arrays.stream(files).map(LocalRemoteFile::new).toArray(LocalRemoteFile[]::new);
    }

    @Override
    public boolean mkDir() {
        return m_file.mkdir();
    }
}
