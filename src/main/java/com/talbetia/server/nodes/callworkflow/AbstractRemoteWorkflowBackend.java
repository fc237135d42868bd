package com.talbetia.server.nodes.callworkflow;

import static org.apache.commons.lang3.ObjectUtils.isEmpty;
import static org.apache.commons.lang3.ObjectUtils.isNotEmpty;
import static org.knime.core.node.NodeLogger.getLogger;

import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.client.AbstractClient;
import com.talbetia.enterprise.utility.NodeMsg.MsgType;
import com.talbetia.server.nodes.callworkflow.HttpSupport.ConfigLookup;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.AttachmentBuilder;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.util.CheckUtils;
import org.knime.core.util.URIUtil;
import org.knime.core.util.auth.CouldNotAuthorizeException;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.workflowservices.IWorkflowBackend;
import org.knime.workflowservices.connection.IServerConnection.FailingJobRetentionPolicy;
import org.knime.workflowservices.connection.IServerConnection.SuccessfulJobRetentionPolicy;
import org.knime.workflowservices.connection.util.BackoffPolicy;

/**
 * Base implementation of a {@link IWorkflowBackend} for remote workflows, i.e. workflows that are deployed on a
 * KNIME Server and executed there as jobs.
 *
 */
public abstract class AbstractRemoteWorkflowBackend implements IWorkflowBackend {

	/**
	 * A builder interface for different implementations of {@link AbstractRemoteWorkflowBackend}
	 * 
	 *
	 * @param <T> type of remote workflow backend that should be created
	 * @param <B> type of builder that should be returned as to allow chaining method calls
	 */
	protected static abstract class AbstractBuilder<T extends AbstractRemoteWorkflowBackend, B extends AbstractBuilder<T, B>> {
		
		/**
		 * Whether the workflow is invoked synchronously; if false, the job is executed asynchronously and its state
		 * is polled until it is no longer executing
		 */
		private boolean m_synchronousInvocation = true;

		/** Policy for handling retry attempts of the calls to the server */
		private BackoffPolicy m_backoffPolicy = BackoffPolicy.DEFAULT_BACKOFF_POLICY;

		/**
		 * Used to decide if existing failing jobs should be deleted
		 */
		private FailingJobRetentionPolicy m_failingJobRetentionPolicy = FailingJobRetentionPolicy.DELETE_FAILING_JOBS;
		/**
		 * Used to decide if existing successful jobs should be deleted
		 */
		private SuccessfulJobRetentionPolicy m_successfulJobRetentionPolicy = SuccessfulJobRetentionPolicy.DELETE_SUCCESSFUL_JOBS;
		
		/**
		 * Used to decide the credentials to be used by this remote workflow backend.
		 */
		protected RestAuthenticator m_authenticator;

		/**
		 * Config lookup used to create the web client of the backend
		 */
		protected ConfigLookup m_configLookup;

		/**
		 * Path to the workflow to be loaded
		 */
		private String m_workflowPath;
		
		/**
		 * @return an instance of type {@code T} that has been build according to the passed-in configuration
		 */
		public abstract T build();

		/**
		 * Sets the job invocation style. Set it to false if you plan to execute very long jobs
		 * @param synchronousInvocation whether the job is invoked synchronously
		 * @return this
		 */
		public B synchronousInvocation(final boolean synchronousInvocation) {
			this.m_synchronousInvocation = synchronousInvocation;
			// This unchecked cast holds only while each concrete builder declares itself as B.
			return (B) this;
		}

		/**
		 * Set the used authenticator.
		 *
		 * @param authenticator the authenticator to use with this backend, or {@code null} if no contextual
		 *            authentication should be used.
		 * @return this builder for chaining.
		 */
		public B authenticator(final RestAuthenticator authenticator) {
			this.m_authenticator = authenticator;
			return (B) this;
		}
		
		/**
		 * Sets the backoff policy used by this remote workflow backend.
		 */
		public B backoffPolicy(final BackoffPolicy backoffPolicy) {
			this.m_backoffPolicy = backoffPolicy;
			return (B) this;
		}

		/**
		 * Sets the FailingJobRetentionPolicy for this backend.
		 * 
		 * @param failingPolicy policy to be set
		 * @return this builder for chaining.
		 */
		public B failingJobRetentionPolicy(final FailingJobRetentionPolicy failingPolicy) {
			this.m_failingJobRetentionPolicy = failingPolicy;
			return (B) this;
		}

		/**
		 * Sets the SuccessfulJobRetentionPolicy for this backend
		 * 
		 * @param successfulPolicy policy to be set
		 * @return this builder for chaining.
		 */
		public B successfulJobRetentionPolicy(final SuccessfulJobRetentionPolicy successfulPolicy) {
			this.m_successfulJobRetentionPolicy = successfulPolicy;
			return (B) this;
		}

		/**
		 * @param configLookup the configLookup to set
		 * @return this builder for chaining.
		 */
		public B configLookup(final ConfigLookup configLookup) {
			this.m_configLookup = configLookup;
			return (B) this;
		}

		/**
		 * Sets the path to the workflow whose service is to be invoked
		 *
		 * @param workflowPath workflow path point to the workflow
		 * @return this builder to allow chaining
		 */
		public B workflowPath(final String workflowPath) {
			this.m_workflowPath = workflowPath;
			return (B) this;
		}
	}
	
	/*
	 * Pairs of (elapsed time limit, delay) in milliseconds for polling the current state of the job
	 */
	private static final long[][] WAIT_MAP = new long[][] { { 1000, 100 }, { 30000, 500 }, { 2 * 60000, 1000 }, { 60 * 60000, 5000 },
			{ Long.MAX_VALUE, 20000 } };

	private static final String JOBS_LOCATION = "/v4/jobs/{jobId}";

	private static final String REPORT_LOCATION = "v4/jobs/{uuid}/report";

	/**
	 * Appended after the job path to address one output resource of that job.
	 */
	private static final String RESOURCE_LOCATION = "/output-resources/{resourceId}";

	private static final Duration TIMEOUT_SECONDS = Duration.ofSeconds(605);
	/**
	 * WebClient pointing to the sever specified by the connection
	 */
	private final WebClient m_webClient;

	/**
	 * The RestAuthenticator used to decide which credentials should be added to the webCLient request.
	 */
	private final RestAuthenticator m_authenticator;

	/**
	 * The ConfigLookup used to create the web client of this backend
	 */
	private final ConfigLookup m_configLookup;

	/**
	 * Used to decide wether the workflow should be executed in a synchronize or asynchronous way
	 */
	private final boolean m_synchronousInvocation;

	/**
	 * Used to decide if existing failing jobs should be deleted
	 */
	private final FailingJobRetentionPolicy m_failingJobRetentionPolicy;

	/**
	 * Used to decide if existing successful jobs should be deleted
	 */
	private final SuccessfulJobRetentionPolicy m_successfulJobRetentionPolicy;

	/**
	 * Backoff policy used for the calls to the server
	 */
	private final BackoffPolicy m_backoffPolicy;

	/**
	 * the path to the workflow 
	 */
	private final String m_workflowPath;

	/**
	 * Response from the open api fetch call
	 */
	private JsonObject m_openApiResponse;

	/**
	 * The current job
	 */
	private WorkflowJob m_currentJob;

	AbstractRemoteWorkflowBackend(final AbstractBuilder<?, ?> builder) {
		// The web client is created once and shared by every request of this backend.
		this.m_webClient = HttpSupport.createClient(builder.m_configLookup);
		this.m_authenticator = builder.m_authenticator;
		this.m_configLookup = builder.m_configLookup;
		this.m_workflowPath = builder.m_workflowPath;
		this.m_synchronousInvocation = builder.m_synchronousInvocation;
		this.m_failingJobRetentionPolicy = builder.m_failingJobRetentionPolicy;
		this.m_successfulJobRetentionPolicy = builder.m_successfulJobRetentionPolicy;
		this.m_backoffPolicy = builder.m_backoffPolicy;
	}

	@Override
	public void loadWorkflow() throws Exception {
		// Creates the job only once. Later calls reuse the existing job until close deletes it.
		if (isEmpty(m_currentJob)) {
			// The job is created by posting an empty JSON object.
			m_currentJob = HttpSupport.call(() -> createLoadJobClient().post("{}"),
					response -> response.readEntity(WorkflowJob.class), m_backoffPolicy);
			getLogger(getClass())
					.info(String.format("Successfully created the job %s", m_currentJob.getId()));
		}
	}
	
	@Override
	public Map<String, ExternalNodeData> getInputNodes() {
		try {
			// LinkedHashMap keeps the order in which the job reports its input parameters.
			Map<String, ExternalNodeData> input = new LinkedHashMap<>();
			getCurrentJob().getInputParameters().forEach(
					(k, v) -> input.put(k, ExternalNodeData.builder(k).jsonValue(v).build()));
			return input;
		} catch (Exception e) {
			// Checked exceptions are wrapped because the interface method declares none.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Map<String, JsonValue> getOutputValues() { return getCurrentJob().getOutputValues(); }

	@Override
	public Map<String, ResourceContentType> getInputResourceDescription() throws InvalidSettingsException {
		// The OpenAPI spec is fetched once and shared with getOutputResourceDescription. If the
		// fetch fails, the field stays null and the next call tries again.
		if (m_openApiResponse == null) {
			try {
				m_openApiResponse = HttpSupport
						.call(() -> createFetchOpenApiClient().get(), OpenApiUtil::asJsonObject, m_backoffPolicy);
			} catch (Exception e) {
				throw new InvalidSettingsException(e.getMessage(), e);
			}
		}
		try {
			return OpenApiUtil.extractInputResources(m_openApiResponse, getExecutionEndpoint());
		} catch (IllegalArgumentException | JsonException | NoSuchElementException e) {
			throw new InvalidSettingsException(e.getMessage(), e);
		}
	}

	@Override
	public Map<String, ResourceContentType> getOutputResourceDescription() throws InvalidSettingsException {
		if (m_openApiResponse == null) {
			try {
				m_openApiResponse = HttpSupport
						.call(() -> createFetchOpenApiClient().get(), OpenApiUtil::asJsonObject, m_backoffPolicy);
			} catch (Exception e) {
				throw new InvalidSettingsException(e.getMessage(), e);
			}
		}
		try {
			return OpenApiUtil.extractOutputResources(m_openApiResponse, getExecutionEndpoint());
		} catch (IllegalArgumentException | JsonException | NoSuchElementException e) {
			throw new InvalidSettingsException(e.getMessage(), e);
		}
	}	

	@Override
	public void updateWorkflow(final Map<String, ExternalNodeData> input) throws Exception {

		// Only inputs carrying a JSON value are sent; the server's response is ignored.
		final WorkflowJob updatedJob = WorkflowJob.builder(getCurrentJob())
				.setInputParameters(extractJsonInputs(input)).build();

		getLogger(getClass())
				.debug(String.format("Updating the job %s with the input parameters %s", updatedJob.getId(), input));

		HttpSupport.call(() -> {
			return getWebClient()
					.resetQuery()
					.back(true)
					.path(JOBS_LOCATION, updatedJob.getId())
					.put(updatedJob);
		}, response -> null, m_backoffPolicy);
	}

	@Override
	public WorkflowState execute(final Map<String, ExternalNodeData> input)
			throws Exception {
		try {
			// Inputs without a JSON value are dropped from the request body.
			final Map<String, JsonValue> jsonBody = extractJsonInputs(input);

			return getWorkflowState(executeJob(jsonBody, MediaType.APPLICATION_JSON));
		} catch (Exception ex) {
			getLogger(getClass())
					.error(String.format("Error when executing the job %s. Error message is: %s",
							m_currentJob.getId(), ex.getMessage()));
			// Rethrows the root cause so callers see the underlying error rather than the wrappers
			// added around the HTTP call.
			throw (Exception) ExceptionUtils.getRootCause(ex);
		}
	}
	@Override
	public WorkflowState executeAsWorkflowService(final Map<String, ExternalNodeData> input) throws Exception {
		try {
			final MultipartBody multipartBody = buildMultipart(input);
			WorkflowJob workflowJob;
			// Empty input yields no multipart body; the job is then executed with an empty JSON
			// body instead.
			if (multipartBody != null) {
				workflowJob = executeJob(multipartBody, MediaType.MULTIPART_FORM_DATA);
			} else {
				workflowJob = executeJob(new HashMap<String, JsonValue>(), MediaType.APPLICATION_JSON);
			}
			return getWorkflowState(workflowJob);
		} catch (Exception ex) {
			getLogger(getClass())
					.error(String.format("Error when executing the job %s. Error message is: %s",
							m_currentJob.getId(), ex.getMessage()));
			throw (Exception) ExceptionUtils.getRootCause(ex);
		}
	}

	private WorkflowJob executeJob(final Object body, final String contentType)
			throws Exception{
			getLogger(getClass())
					.debug(String.format("Executing the job %s with %s request body", getCurrentJob().getId(),
							contentType));
		try {
			return HttpSupport.call(() -> {
				WebClient client = getWebClient();
				// The receive timeout is set on the shared client, so it also applies to every
				// later request made through it.
				AbstractClient.setReceiveTimeout(client,  TIMEOUT_SECONDS);
				// back(true) resets the shared client to its base address and resetQuery drops
				// earlier query parameters, so the job path is not appended to a previous
				// request's path. The async flag is the inverse of the synchronous setting.
				return client.resetQuery().back(true).type(contentType)
						.path(JOBS_LOCATION, getCurrentJob().getId())
						.query("async", !m_synchronousInvocation).post(body);
			}, response -> response.readEntity(WorkflowJob.class), m_backoffPolicy);
		} catch (Exception e) {
			// Only the direct cause is checked for a timeout. On a timeout the job is cancelled
			// before the error is reported, so it does not keep running on the server.
			Throwable cause = e.getCause();
			if (cause instanceof SocketTimeoutException) {
				cancelJob();
				throw new InvalidSettingsException("Invoking the workflow timed out. Try changing the "
						+ " invocation settings to 'Long Duration' if it frequently reoccurs", e);
			} else {
				throw e;
			}
		} 
	}

	@Override
	public InputStream openOutputResource(final String name) throws IOException {
		WorkflowJob workflowJob = getCurrentJob();
		// Both checks throw IllegalArgumentException before any request is made: the name must be
		// a known output resource, and the job must not still be executing.
		CheckUtils.checkArgument(workflowJob.getOutputResources().containsKey(name),
				String.format("No output resource with name %s found", name));
		CheckUtils.checkArgument(workflowJob.getState() != com.talbetia.enterprise.utility.WorkflowState.EXECUTING,
				String.format("Couldn\ufffdt retrieve output resources from job %s with state EXECUTING",
						workflowJob.getId()));
		getLogger(getClass())
				.debug(String.format("Fetching the result from the job %s",
						workflowJob.getId()));
		// Works on a copy so that allowing redirects does not change the shared client. The copy
		// is closed with the returned stream, or at once when the request fails.
		final WebClient webClientCopy = WebClient.fromClient(getWebClient().back(true).resetQuery(), true);
		// allow redirects when downloading the output resource
		HttpSupport.setAllowRedirect(webClientCopy);
		try {
			return HttpSupport.call(() -> {
				return webClientCopy.path(JOBS_LOCATION, workflowJob.getId())
				.path(RESOURCE_LOCATION, name).get();
			}, response -> new FilterInputStream(response.readEntity(InputStream.class)) {
				@Override
				public void close() throws IOException {
					super.close();
					webClientCopy.close();
				}
			},
			new BackoffPolicy(1200, 1, 0), true);
		} catch (Exception e) {
			webClientCopy.close();
			getLogger(getClass())
					.error(String.format("Error while opening the output resource %s. Error message is: %s", name,
							e.getMessage()));
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] generateReport(final RptOutputFormat format) throws ReportGenerationException {
		// This check runs outside the try, so a job that is still executing yields
		// IllegalArgumentException rather than ReportGenerationException.
		CheckUtils.checkArgument(getCurrentJob().getState() != com.talbetia.enterprise.utility.WorkflowState.EXECUTING,
				String.format("Couldn\ufffdt render report from job %s with state EXECUTING", getCurrentJob().getId()));
		try {
			return getReport(format);
		} catch (Exception e) {
			throw new ReportGenerationException("Unable to generate report: " + e.getMessage(), e);
		}
	}

	@Override
	public String getWorkflowMessage() {
		final String errors = m_currentJob.getNodeMessages().stream()
				.filter(msg -> msg.getMessageType() == MsgType.ERROR)
				.map(msg -> msg.getNode() + ": " + msg.getMessage())
				.collect(Collectors.joining("\n"));
		final String warnings = m_currentJob.getNodeMessages().stream()
				.filter(msg -> msg.getMessageType() == MsgType.WARNING)
				.map(msg -> msg.getNode() + ": " + msg.getMessage())
				.collect(Collectors.joining("\n"));
		// Errors take precedence; warnings are returned only when no error exists. Returns an
		// empty string when there are neither.
		return errors.length() > 0 ? errors : warnings;
	}

    /**
     * Each input's resource is read as a local file path and sent as one octet-stream part named
     * after its ID. Returns null for an empty map.
     */
    public MultipartBody buildMultipart(final Map<String, ExternalNodeData> ioResources) {
		if (ioResources.isEmpty()) {
			return null;
		}
        List<Attachment> attachments = new ArrayList<>();
		ioResources.values().forEach(io -> {
			String str = String.format("form-data; name=%s", io.getID());
			try {
				attachments.add(new AttachmentBuilder().id(io.getID()).mediaType(MediaType.APPLICATION_OCTET_STREAM)
						.contentDisposition(new ContentDisposition(str))
						.dataHandler(new DataHandler(
								new FileDataSource(new File((io.getResource())))))
						.build());
			} catch (Exception e) {
				getLogger(getClass())
						.error(String.format(
								"Error when building the multipart body for the input/ouptut %s. Error message is: %s",
								ioResources.toString(), e.getMessage()));
				// Rethrows the checked exception unchanged from inside the lambda, which aborts
				// building the whole body.
				ExceptionUtils.rethrow(e);
			}
		});
		return new MultipartBody(attachments);
	}

	/**
	 * Polls until the job leaves EXECUTING. m_currentJob is replaced on each round so later calls
	 * see the latest state. Any final state other than EXECUTION_FINISHED maps to IDLE.
	 */
	private WorkflowState getWorkflowState(final WorkflowJob workflowJob) throws Exception {
		// The start time is fixed before the loop, so the poll delay grows with the total waiting
		// time.
		long startTime = System.currentTimeMillis();
		m_currentJob = workflowJob;
		com.talbetia.enterprise.utility.WorkflowState state = workflowJob.getState();

		while (state == com.talbetia.enterprise.utility.WorkflowState.EXECUTING) {
			delay(startTime);
			WorkflowJob job = fetchCurrentJob();
			state = job.getState();
			m_currentJob = job;
		}
		return state == com.talbetia.enterprise.utility.WorkflowState.EXECUTION_FINISHED ? WorkflowState.EXECUTED
				: WorkflowState.IDLE;
	}

	/**
	 * Picks the sleep for the current poll from WAIT_MAP by total time elapsed since polling
	 * began. For example, 45 s elapsed falls in the row bounded by 2 * 60000 and gives 1000 ms.
	 * The last bound is Long.MAX_VALUE, so some row always matches and -1 is never slept.
	 */
	private static void delay(final long startTime) throws InterruptedException {
		long delay = -1;
		long timeSinceStartMS = System.currentTimeMillis() - startTime;

		for (int i = 0; i < WAIT_MAP.length; i++) {
			if (timeSinceStartMS < WAIT_MAP[i][0]) {
				delay = WAIT_MAP[i][1];
				break;
			}
		}
		Thread.sleep(delay);
	}

	@Override
	public void close() throws Exception {
		try {
			// The job is deleted when the retention policy for its final state asks for deletion: a
			// job that finished executing counts as successful, any other as failing. m_currentJob
			// is cleared only when the delete succeeds, and the web client is closed in every case.
			if ((isNotEmpty(m_currentJob)) && (m_currentJob.getState() == com.talbetia.enterprise.utility.WorkflowState.EXECUTION_FINISHED ? m_successfulJobRetentionPolicy == SuccessfulJobRetentionPolicy.DELETE_SUCCESSFUL_JOBS : m_failingJobRetentionPolicy == FailingJobRetentionPolicy.DELETE_FAILING_JOBS)) {
				deleteJob();
				this.m_currentJob = null;
			}
		} catch (Exception e) {
			getLogger(getClass())
					.error(String.format("Couldn't delete the job: %s", e.getMessage()));
		} finally {
			this.m_webClient.close();
		}
	}

	/**
	 * @return the current Job
	 */
	private WorkflowJob getCurrentJob() {
		// Fails before loadWorkflow has run, or after close has deleted the job.
		if (isEmpty(m_currentJob)) {
			throw new IllegalStateException("Workflow Job doesn't exist, load workflow is required");
		}
		return m_currentJob;
	}

	/**
	 * Creates a WebClient that is already pointing to the server specified by the underlying connection information
	 * and that creates a new job of the workflow when posted to.
	 *
	 * @return the WebClient used for loading a new workflow job
	 */
	abstract WebClient createLoadJobClient();

	/**
	 * @return the WebClient used for making a get request to fetch the workflow's OpenAPI specification
	 */
	abstract WebClient createFetchOpenApiClient();

	/**
	 * @return the synchronous/asynchronous execution endpoint of the job
	 */
	abstract String getExecutionEndpoint();

	private void cancelJob() throws Exception {
		getLogger(getClass())
				.debug(String.format("Canceling the job %s", getCurrentJob().getId()));
		HttpSupport.call(
				() -> getWebClient().back(true).path(JOBS_LOCATION, getCurrentJob().getId())
						.path("/execution").delete(),
				response -> null, m_backoffPolicy);
	}

	private void deleteJob() throws Exception {
		getLogger(getClass())
				.debug(String.format("Deleting the job %s", getCurrentJob().getId()));
		HttpSupport.call(() -> getWebClient().resetQuery().back(true)
				.path(JOBS_LOCATION, getCurrentJob().getId()).delete(), response -> null, m_backoffPolicy);
	}

	private WorkflowJob fetchCurrentJob() throws Exception {
		return HttpSupport.call(
				() -> getWebClient().back(true).path(JOBS_LOCATION, getCurrentJob().getId()).get(),
				response -> (response.readEntity(WorkflowJob.class)), m_backoffPolicy);
	}

	private byte[] getReport(final RptOutputFormat format) throws Exception {
		getLogger(getClass())
				.debug(String.format("Fetching the report %s for the job %s", format.toString(),
						getCurrentJob().getId()));
		return HttpSupport.call(() -> {

			WebClient client = getWebClient();
			// The receive timeout of 125 s is 5 s longer than the 120000 ms (120 s) timeout passed
			// to the server in the query, so the client keeps waiting past the server-side limit.
			AbstractClient.setReceiveTimeout(client,  Duration.ofSeconds(125));
			return client
					.back(true).type(MediaType.WILDCARD).path(REPORT_LOCATION, getCurrentJob().getId())
					.query("format", format.toString()).query("timeout", 120000).get();
					
		}, response -> response.readEntity(byte[].class), m_backoffPolicy);

	}

	/**
	 * @return the workflow path in its normalized form, or the workflow path as it is if it can't be turned into a
	 *         URI
	 */
	String normalizeWorkflowPath() {
		// Falls back to the raw path when no URI can be built. Normalizing removes dot segments,
		// e.g. "/a/b/../c" becomes "/a/c".
		final Optional<URI> uri = URIUtil.createEncodedURI(m_workflowPath);
		return uri.map(URI::normalize).map(URI::toString).orElseGet(() -> m_workflowPath);
	}

	/**
	 * Extracts the JSON inputs from a map of external node data.
	 *
	 * @param input An input map of external node data objects
	 * @return A map of JSON values
	 */
	protected static Map<String, JsonValue> extractJsonInputs(final Map<String, ExternalNodeData> input) {
		// Entries whose JSON value is null are skipped, so the result may be smaller than the
		// input.
		final Map<String, JsonValue> inputParams = new HashMap<>();
		for (Entry<String, ExternalNodeData> e : input.entrySet()) {
			if (e.getValue().getJSONValue() != null) {
				inputParams.put(e.getKey(), e.getValue().getJSONValue());
			}
		}
		return inputParams;
	}

	/**
	 * @return the m_webClient that has been properly authorised and configured by the underlying authenticator.
	 */
	WebClient getWebClient() {
		// Authorizes the shared client on every call. A failed authorization is only logged, and
		// the request still goes out with whatever credentials the client already carries. With no
		// authenticator nothing is added.
		if (isNotEmpty((this.m_authenticator))) {
			try {
				m_authenticator.authorizeClient(this.m_webClient);
			} catch (CouldNotAuthorizeException e) {
				getLogger(getClass())
						.error(String.format("Couldn't authorise the client: %s", e.getMessage()));
			}
		}
		return this.m_webClient;
	}
	/**
	 * @return the configLookup
	 */
	ConfigLookup getConfigLookup() {
		return m_configLookup;
	}

}
