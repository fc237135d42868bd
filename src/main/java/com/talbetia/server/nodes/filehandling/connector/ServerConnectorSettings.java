/*
 * Keeps the settings of a node that reaches a server's file system over REST, and turns them into
 * the connection's configuration. Four plain models (URL, working directory and two timeouts in
 * seconds) are saved, validated and loaded together through m_baseModels. The user/password
 * settings are handled on their own: in the dialog the authentication panels save and load them,
 * and in the model m_userPasswordSettings does. configureInModel holds every check of the URL, the
 * working directory and the user, while createRestFSConnectionConfig checks nothing itself, so a
 * malformed URL makes its URI.create throw IllegalArgumentException. The location spec in the
 * config is built from the URL's host, which ties the dialog and the node output to the same file
 * system.
 */
package com.talbetia.server.nodes.filehandling.connector;

import com.talbetia.enterprise.client.filehandling.rest.RestFSConnectionConfig;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.util.CheckUtils;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.filehandling.core.connections.DefaultFSLocationSpec;
import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.base.auth.AuthType;
import org.knime.filehandling.core.connections.base.auth.StandardAuthTypes;
import org.knime.filehandling.core.connections.base.auth.UserPasswordAuthProviderPanel;
import org.knime.filehandling.core.connections.base.auth.UserPasswordAuthProviderSettings;

/**
 * Settings of the server connector node: server URL, working directory, timeouts in seconds and user/password
 * authentication.
 */
final class ServerConnectorSettings {

    /** Only the part before the first ':' is checked by the call workflow connections. */
    private static final String FS_SPECIFIER = "knime-server";

    /**
     * Category of every location spec that createFSLocationSpec builds, placed next to the
     * specifier made from FS_SPECIFIER and the host.
     */
    private static final String FS_CATEGORY = "CONNECTED";

    /**
     * Starting value of both timeouts, in seconds; getConnectionTimeout and getReadTimeout turn it
     * into a Duration of 30 seconds.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    /**
     * Empty by default, so configureInModel refuses the node until a URL is entered.
     */
    private final SettingsModelString m_serverURL = new SettingsModelString("server-url", "");

    /**
     * Defaults to the root "/", which already passes the non-blank check in configureInModel.
     */
    private final SettingsModelString m_workingDir = new SettingsModelString("working-directory", "/");

    /**
     * Bounded to 0..Integer.MAX_VALUE seconds, so validation and loading refuse a negative value,
     * and any value in range fits Duration.ofSeconds without overflow.
     */
    private final SettingsModelIntegerBounded m_connectionTimeout =
        new SettingsModelIntegerBounded("connection-timeout", DEFAULT_TIMEOUT_SECONDS, 0, Integer.MAX_VALUE);

    private final SettingsModelIntegerBounded m_readTimeout =
        new SettingsModelIntegerBounded("read-timeout", DEFAULT_TIMEOUT_SECONDS, 0, Integer.MAX_VALUE);

    /** The settings saved, validated and loaded alike, besides the authentication. */
    private final List<SettingsModel> m_baseModels =
        List.of(m_serverURL, m_workingDir, m_connectionTimeout, m_readTimeout);

    /**
     * Kept out of m_baseModels because it has its own save, load and validate methods, and because
     * the dialog stores authentication through the panels instead.
     */
    private final UserPasswordAuthProviderSettings m_userPasswordSettings =
        new UserPasswordAuthProviderSettings(StandardAuthTypes.USER_PASSWORD);

    String getServerURL() {
        return m_serverURL.getStringValue();
    }

    void setServerURL(final String serverURL) {
        m_serverURL.setStringValue(serverURL);
    }

    String getWorkingDir() {
        return m_workingDir.getStringValue();
    }

    void setWorkingDir(final String workingDir) {
        m_workingDir.setStringValue(workingDir);
    }

    /**
     * Hands out the model itself, not its value, so any change made through it changes these
     * settings and the durations derived from them.
     */
    SettingsModelIntegerBounded getConnectionTimeoutModel() {
        return m_connectionTimeout;
    }

    SettingsModelIntegerBounded getReadTimeoutModel() {
        return m_readTimeout;
    }

    /**
     * Seconds become a Duration: 30 gives 30 seconds and 0 gives a zero Duration.
     */
    Duration getConnectionTimeout() {
        return Duration.ofSeconds(m_connectionTimeout.getIntValue());
    }

    Duration getReadTimeout() {
        return Duration.ofSeconds(m_readTimeout.getIntValue());
    }

    UserPasswordAuthProviderSettings getUserPasswordAuthProviderSettings() {
        return m_userPasswordSettings;
    }

    void saveSettingsInDialog(final NodeSettingsWO settings,
        final Map<AuthType, UserPasswordAuthProviderPanel> authPanels) throws InvalidSettingsException {
        // Base models are written first, then each panel writes its own authentication keys into
        // the same settings; m_userPasswordSettings is not read here, so the panels' state is what
        // gets stored.
        saveBaseSettings(settings);
        for (final UserPasswordAuthProviderPanel panel : authPanels.values()) {
            panel.saveSettingsTo(settings);
        }
    }

    void loadSettingsInDialog(final NodeSettingsRO settings, final PortObjectSpec[] specs,
        final Map<AuthType, UserPasswordAuthProviderPanel> authPanels) throws NotConfigurableException {
        try {
            // Loading stops at the first model whose key is missing or invalid, so that model and
            // the ones after it in m_baseModels keep their current values, while the earlier ones
            // take the loaded values.
            loadBaseSettings(settings);
        } catch (InvalidSettingsException e) {
            // a node without saved settings shows the defaults
        }
        // The panels still load when the base settings failed, because the exception above is
        // swallowed.
        for (final UserPasswordAuthProviderPanel panel : authPanels.values()) {
            panel.loadSettingsFrom(settings, specs);
        }
    }

    void saveSettingsInModel(final NodeSettingsWO settings) {
        saveBaseSettings(settings);
        // Unlike the dialog path, authentication is written from m_userPasswordSettings rather
        // than from panels.
        m_userPasswordSettings.saveSettingsForModel(settings);
    }

    void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Each model checks the incoming settings without changing its value; the first failure
        // throws, and the authentication is then not checked.
        for (final SettingsModel model : m_baseModels) {
            model.validateSettings(settings);
        }
        m_userPasswordSettings.validateSettings(settings);
    }

    void loadValidatedSettingsInModel(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Loads in the same order as validation; if the authentication load throws, the base
        // models have already taken the new values.
        loadBaseSettings(settings);
        m_userPasswordSettings.loadSettingsForModel(settings);
    }

    private void saveBaseSettings(final NodeSettingsWO settings) {
        for (final SettingsModel model : m_baseModels) {
            model.saveSettingsTo(settings);
        }
    }

    private void loadBaseSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        for (final SettingsModel model : m_baseModels) {
            model.loadSettingsFrom(settings);
        }
    }

    /**
     * Checks what the node needs to connect: an http or https URL with a host, a working directory and a user.
     */
    void configureInModel(final PortObjectSpec[] inSpecs, final CredentialsProvider credentialsProvider)
        throws InvalidSettingsException {
        final String url = getServerURL();
        // Checks run in order and only the first failing one is reported, so a blank URL never
        // reaches the parsing below.
        CheckUtils.checkSetting(StringUtils.isNotBlank(url), "Please specify the URL of the server.");
        final URI uri;
        try {
            // new URI throws URISyntaxException for malformed text such as text containing a
            // space; it is wrapped so the message shows the URL and the parser's reason.
            uri = new URI(url);
        } catch (Exception e) {
            throw new InvalidSettingsException("Invalid server URL \"" + url + "\": " + e.getMessage(), e);
        }
        // A URL without a scheme fails here because getScheme gives null; so does host:8080, which
        // parses with "host" as its scheme.
        CheckUtils.checkSetting("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()),
            "The server URL \"%s\" must start with http:// or https://.", url);
        // getHost is null when the URL has no authority or its host name is not valid, for example
        // one with an underscore, so such URLs fail here even though they parsed.
        CheckUtils.checkSetting(StringUtils.isNotBlank(uri.getHost()), "The server URL \"%s\" has no host.", url);
        CheckUtils.checkSetting(StringUtils.isNotBlank(getWorkingDir()), "Please specify a working directory.");
        // The user is resolved with credentialsProvider::get as lookup, as in
        // createRestFSConnectionConfig, so a user that passes here is the one put into the config.
        CheckUtils.checkSetting(StringUtils.isNotBlank(m_userPasswordSettings.getUser(credentialsProvider::get)),
            "Please specify a user name.");
    }

    /**
     * Creates the configuration of the connection to the server from these settings.
     */
    RestFSConnectionConfig createRestFSConnectionConfig(final CredentialsProvider credentialsProvider) {
        // Uses the applied URL and working directory.
        return createRestFSConnectionConfig(getServerURL(), getWorkingDir(), credentialsProvider);
    }

    /**
     * Creates the configuration of the connection to the server at the given URL and working directory, with the
     * authentication and timeouts of these settings. The dialog passes its current, unapplied values.
     */
    RestFSConnectionConfig createRestFSConnectionConfig(final String url, final String workingDir,
        final CredentialsProvider credentialsProvider) {
        final RestFSConnectionConfig config = new RestFSConnectionConfig(workingDir);
        // Nothing here checks scheme or host, so values passed from the dialog reach this without
        // configureInModel's checks.
        config.setRepositoryUrl(URI.create(url));
        config.setIsHubRepository(false);
        // User and password are resolved on each call, so the config carries the values current
        // when it is built.
        config.setUsername(m_userPasswordSettings.getUser(credentialsProvider::get));
        config.setPassword(m_userPasswordSettings.getPassword(credentialsProvider::get));
        // Timeouts always come from these settings, even when the URL and working directory are
        // passed in.
        config.setConnectionTimeout(getConnectionTimeout());
        config.setReadTimeout(getReadTimeout());
        // The location spec is derived from the URL, so the dialog and the node output describe
        // the same file system.
        config.setFsLocationSpec(createFSLocationSpec(url));
        return config;
    }

    /**
     * @param url the server URL
     * @return the location spec of the server's file system, whose specifier begins with "knime-server"
     */
    static FSLocationSpec createFSLocationSpec(final String url) {
        // Only the host goes into the specifier: a URL with host srv, port 8443 and path /ctx
        // gives knime-server:srv, so URLs that differ only in scheme, port or path get the same
        // category and specifier.
        return new DefaultFSLocationSpec(FS_CATEGORY, FS_SPECIFIER + ":" + URI.create(url).getHost());
    }
}
