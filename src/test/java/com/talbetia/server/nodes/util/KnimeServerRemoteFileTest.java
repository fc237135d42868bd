/*
 * Tests the remote-file handler for server repository items. Each file() call builds a RemoteFile
 * for a repository URL from the TestServer's connection information and opens it. All of those
 * connections go through one monitor, which each test closes at its end. The first test lists,
 * reads, creates, uploads, replaces and deletes items in the repository the server sets up. The
 * second checks how failures surface: an upload through write throws at once, while an upload
 * written only through its stream is reported by a later stream open or by the connection's close.
 */
package com.talbetia.server.nodes.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.server.nodes.TestServer;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.base.filehandling.remote.files.Connection;
import org.knime.base.filehandling.remote.files.ConnectionMonitor;
import org.knime.base.filehandling.remote.files.LocalRemoteFile;
import org.knime.base.filehandling.remote.files.RemoteFile;
import org.knime.base.filehandling.remote.files.RemoteFileHandler;
import org.knime.core.node.ExecutionContext;

class KnimeServerRemoteFileTest {

    @TempDir
    Path m_folder;

    /**
     * Shared by every RemoteFile a test opens, so one closeAll ends all their connections.
     */
    private final ConnectionMonitor<Connection> m_monitor = new ConnectionMonitor<>();

    @SuppressWarnings("unchecked")
    private RemoteFile<Connection> file(final TestServer server, final String password, final String path)
        throws Exception {
        final KnimeServerConnectionInformation info = server.connectionInformation(password);
        // Repository item paths are appended to the server's REST repository endpoint.
        final URI uri = new URI(server.address() + "/rest/v4/repository" + path);
        final RemoteFile<Connection> file =
            ((RemoteFileHandler<Connection>)info.getRemoteFileHandler()).createRemoteFile(uri, info, m_monitor);
        // Each file is opened before use, which registers its connection with the monitor.
        file.open();
        return file;
    }

    private static LocalRemoteFile source(final Path folder, final String text) throws Exception {
        // Each call overwrites the same source.txt, so a second upload sends the new text.
        final Path source = Files.writeString(folder.resolve("source.txt"), text);
        return new LocalRemoteFile(source.toFile());
    }

    @Test
    void listsDownloadsUploadsAndDeletesRepositoryItems() throws Exception {
        try (TestServer server = new TestServer(m_folder.resolve("repo"))) {
            final RemoteFile<Connection> group = file(server, TestServer.PASSWORD, "/group/");
            assertTrue(group.isDirectory());
            // Paths are cut to the repository part before comparing, and children come back in
            // this order.
            assertEquals("[/group/data.txt, /group/sub, /group/wf]", Arrays.toString(Arrays.stream(group.listFiles())
                .map(f -> f.getURI().getPath().replace("/knime/rest/v4/repository", "")).toArray()));

            final RemoteFile<Connection> data = file(server, TestServer.PASSWORD, "/group/data.txt");
            assertFalse(data.isDirectory());
            // 5 is the byte length of "hello".
            assertEquals(5, data.getSize());
            // Both times are compared at whole-second resolution by dividing the milliseconds by
            // 1000.
            assertEquals(Files.getLastModifiedTime(m_folder.resolve("repo/group/data.txt")).toMillis() / 1000,
                data.lastModified() / 1000);
            try (InputStream in = data.openInputStream()) {
                assertArrayEquals("hello".getBytes(), in.readAllBytes());
            }

            final RemoteFile<Connection> created = file(server, TestServer.PASSWORD, "/group/new");
            // mkDir returns true when it creates the folder.
            assertTrue(created.mkDir());
            final RemoteFile<Connection> upload = file(server, TestServer.PASSWORD, "/group/new/up.txt");
            upload.write(source(m_folder, "uploaded"), new ExecutionContext());
            assertEquals("uploaded", Files.readString(m_folder.resolve("repo/group/new/up.txt")));
            // Writing to an existing item replaces its content.
            upload.write(source(m_folder, "replaced"), new ExecutionContext());
            assertEquals("replaced", Files.readString(m_folder.resolve("repo/group/new/up.txt")));

            // The first delete succeeds, after which the item no longer exists and a second delete
            // returns false.
            assertTrue(file(server, TestServer.PASSWORD, "/group/new").delete());
            assertFalse(file(server, TestServer.PASSWORD, "/group/new").exists());
            assertFalse(file(server, TestServer.PASSWORD, "/group/new").delete());
            m_monitor.closeAll();
        }
    }

    @Test
    void failedRequestsAreReported() throws Exception {
        try (TestServer server = new TestServer(m_folder.resolve("repo"))) {
            // The target folder does not exist, so write throws at once with the server's 404 in
            // the message.
            final IllegalStateException upload = assertThrows(IllegalStateException.class,
                () -> file(server, TestServer.PASSWORD, "/missing/up.txt").write(source(m_folder, "x"),
                    new ExecutionContext()));
            assertTrue(upload.getMessage().endsWith("failed: 404 Not Found."), upload.getMessage());
            // an upload written through its stream alone is reported by the next upload, or else by the close
            final RemoteFile<Connection> lost = file(server, TestServer.PASSWORD, "/missing/lost.txt");
            lost.openOutputStream().close();
            assertTrue(assertThrows(IllegalStateException.class,
                () -> file(server, TestServer.PASSWORD, "/group/next.txt").openOutputStream()).getMessage()
                .endsWith("lost.txt:data' failed: 404."));
            // No other upload follows this failed one, so closing its connection is what reports
            // it.
            lost.openOutputStream().close();
            assertThrows(IllegalStateException.class, () -> lost.getConnection().close());
            m_monitor.closeAll();
            // A wrong password surfaces as PermissionException on the first request, here exists.
            assertThrows(PermissionException.class, () -> file(server, "wrong", "/group").exists());
        }
    }
}
