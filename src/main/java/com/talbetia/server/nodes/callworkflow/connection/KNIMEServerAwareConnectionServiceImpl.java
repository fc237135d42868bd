package com.talbetia.server.nodes.callworkflow.connection;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.server.nodes.util.KnimeServerConnectionInformation;
import com.talbetia.server.nodes.util.KnimeServerConnectionInformationPortObjectSpec;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.time.Duration;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.util.auth.Authenticator;
import org.knime.filehandling.core.port.FileSystemPortObjectSpec;
import org.knime.workflowservices.connection.IServerConnection;
import org.knime.workflowservices.connection.KNIMEServerAwareConnectionService;

/**
 * The implementation of {@link KNIMEServerAwareConnectionService} that creates
 * {@link IServerConnection} instances depending on the availability of server authenticators.
 */
public final class KNIMEServerAwareConnectionServiceImpl implements KNIMEServerAwareConnectionService {

    @Override
    public Optional<IServerConnection> createKNIMEServerConnection(final PortObjectSpec spec, final WorkflowContext context)
        throws InvalidSettingsException {

        // Both values are read up front but only matter when no port spec matches.
        final Optional<Authenticator> serverAuthenticator = context.getServerAuthenticator();
        final Optional<URI> remoteRepositoryAddress = context.getRemoteRepositoryAddress();
        // Precedence is: file-system port, then legacy connection-info port, then running on a
        // server, then a temporary copy. A connected port always wins over the context. The Post43
        // constructor may throw InvalidSettingsException, which propagates.
        if (spec instanceof FileSystemPortObjectSpec) {
            return Optional.of(new Post43ServerConnection((FileSystemPortObjectSpec) spec));
        } else if (spec instanceof KnimeServerConnectionInformationPortObjectSpec) {
            final KnimeServerConnectionInformation info =
                ((KnimeServerConnectionInformationPortObjectSpec) spec).getConnectionInformation();
            return Optional.of(new Pre43ServerConnection(info));
        }  else if (remoteRepositoryAddress.isPresent() && serverAuthenticator.isPresent()) {
            //nothing connected and we are running on a server or executor itself:
            return Optional.of(new RuningOnServerItselfServerConnection(context));
        }  else if (context.isTemporaryCopy()) {
            return Optional.of(new TemporaryCopyServerConnection());
        }
        // no connection available
        return Optional.empty();
    }

    @Override
    public IServerConnection createKNIMEServerConnection(final String hostAndPort,
                    final String username, final String password,
                    final Duration connectTimeOut, final Duration readTimeout) {
        return new PlainServerConnection(username, password, hostAndPort, connectTimeOut, readTimeout);
    }

    /**
     * Attempt to handle the given exception occurred during the computation of the
     * server connection portObjectSpec. An return value of {@code Optional.empty()}
     * indicates that the exception was not handled and should result in a default
     * error message.
     *
     * @param cause
     *            the exception to be handled
     * @return an non-empty optional string if the error message could be extracted;
     *         empty if the exception was not recognized or not handled.
     */
    public Optional<String> handle(final Throwable cause) {
          // Returning empty tells the caller to use its default error message.
          final String message;
          if (cause instanceof WebApplicationException) {
              // we did get a response, but it was not the one we expected.
              final Response r = ((WebApplicationException)cause).getResponse();
              final int status = r.getStatus();
              // 401 and 404 get specific hints. Any other status is reported only by its number.
              if (status == 401) {
                  message = "No or wrong authentication data provided.";
              } else if (status == 404) {
                  message = "Looks like the server address is not correct.";
              } else {
                  message = "HTTP Status " + status;
              }
          } else if (cause instanceof SocketTimeoutException) {
              message = "It was not possible to establish a connection to the server. Please try again.";
          } else if (cause instanceof ExecutorException) {
              message = "A called workflow can only be executed on a server with version 4.7 or higher. " +
                  "Please make sure that your server installation is compatible and contains the required nodes (read node description).";
          } else if (cause instanceof InvalidPathException) {
              message = "Invalid path (probably trailing white spaces/characters)";
          } else if (cause instanceof CanceledExecutionException) {
              message = "Could not load workflow (please try again by resetting the path)";
          } else if (cause instanceof PermissionException) {
              // The exception's class name is stripped from its message so that only the server's
              // text remains.
              message = StringUtils.trim(StringUtils.remove(cause.getMessage(), PermissionException.class.getName()));
          } else if (cause instanceof NoSuchElementException || cause instanceof IOException) {
              message = StringUtils.trim(StringUtils.remove(cause.getMessage(), cause.getClass().getName()));
          } else {
              message = null;
          }
          return Optional.ofNullable(message);
     }
}
