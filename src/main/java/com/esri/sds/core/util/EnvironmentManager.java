package com.esri.sds.core.util;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * Environment manager
 */
public interface EnvironmentManager {

    /**
     * Get the content of an uploaded item by its uid
     *
     * @param uid item uid
     * @return an InputStream of uploaded item
     * @throws Exception exception while reading uploaded item
     */
    InputStream getUploadedItemAsStream(String uid) throws Exception;

    /**
     * Get the metadata of an uploaded item by its uid
     *
     * @param uid item uid
     * @return metadata of the item
     * @throws Exception exception while retrieving uploaded item metadata
     */
    JSONObject getUploadedItemInfo(String uid) throws Exception;

    /**
     * Create a new job
     *
     * @param properties properties of the job
     * @return job id
     * @throws Exception exception while creating the job
     */
    String createJob(Map<String, String> properties) throws Exception;

    /**
     * Update status of a job
     *
     * @param jobId  job id
     * @param status new job status
     * @throws Exception exception while updating job status
     */
    void updateJobStatus(String jobId, String status) throws Exception;

    /**
     * Get status of a job
     *
     * @param jobId job id
     * @return status of the job
     * @throws Exception exception while getting status of the job
     */
    String getJobStatus(String jobId) throws Exception;

    /**
     * Get messages of a job
     *
     * @param jobId job id
     * @return list of messages of the job
     * @throws Exception exception while getting messages of the job
     */
    String[] getJobMessages(String jobId) throws Exception;

    /**
     * Set the job result
     *
     * @param jobId  job id
     * @param result job result
     * @throws Exception exception while setting job result
     */
    void setJobResult(String jobId, Object result) throws Exception;

    /**
     * Get the result of the job
     *
     * @param jobId job id
     * @return job result
     * @throws Exception exception while getting the job result
     */
    Object getJobResult(String jobId) throws Exception;

    /**
     * Cancel the job
     *
     * @param jobId job id
     * @throws Exception exception while cancelling the job
     */
    void cancelJob(String jobId) throws Exception;

    /**
     * Delete the job
     *
     * @param jobId job id
     * @throws Exception exception while deleting the job
     */
    void deleteJob(String jobId) throws Exception;

    /**
     * Return current distributed cache instance
     *
     * @return distributed cache
     */
    Map<String, Object> getDistributedCache();

    /**
     * Write data into a file.
     *
     * @param targetRemote remote location to write data to
     * @param outputFile   name of output file
     * @param fileMetadata metadata of output file
     * @param fileStream   stream of output file
     * @return the location of the written file
     * @throws Exception exception while writing the file
     */
    String writeFileToOutput(String targetRemote, String outputFile, JSONObject fileMetadata, InputStream fileStream) throws Exception;

    /**
     * Get the staging directory of the job
     *
     * @return the job's staging directory
     * @throws Exception exception while getting staging directory
     */
    String getStagingDirectory() throws Exception;

    /**
     * Send message to a destination
     *
     * @param tid                tid of the destination
     * @param featureServiceName name of the feature service
     * @param message            message to be sent
     * @throws Exception exception while sending message to the destination
     */
    default void sendMessage(String tid, String featureServiceName, String message) throws Exception {
        // Implementations that cannot deliver messages need not override this; callers get
        // UnsupportedOperationException rather than a silent no-op, so they can tell the message
        // was never sent.
        throw new UnsupportedOperationException();
    }

    /**
     * Is the event publishing needed for this web hook event
     *
     * @param tid                tid of the destination
     * @param featureServiceName name of the feature service
     * @param eventType          event type
     * @return true if the event publishing needed otherwise false
     */
    default boolean isFSEventNeededForWebhook(String tid, String featureServiceName, String eventType) throws Exception {
        // Defaults to false so implementations without webhook support publish no feature service
        // events. Unlike sendMessage, this never throws by default, so callers can check it
        // unconditionally before deciding whether to call sendMessage.
        return false;
    }
}
