/*
 * Stand-in for the RDF change feed's payload callback (see README: stubs/).
 */
package com.lanvebex.rdf.modifications.receiver;

import com.lanvebex.rdf.modifications.messages.JMSChangePayload;
import com.lanvebex.rdf.modifications.messages.JMSChunkPayload;
import com.lanvebex.rdf.modifications.messages.JMSDataModelPayload;
import com.lanvebex.rdf.modifications.messages.JMSGraphMetaDataPayload;
import com.lanvebex.rdf.modifications.messages.JMSHealthCheckPayload;
import com.lanvebex.rdf.modifications.messages.JMSMilestonePayload;

public interface JMSPayloadHandler {

    void onMilestone(JMSMilestonePayload payload) throws Exception;

    void onChange(JMSChangePayload payload) throws Exception;

    void onDataModel(JMSDataModelPayload payload) throws Exception;

    void onGraphMetaData(JMSGraphMetaDataPayload payload) throws Exception;

    void onChunk(JMSChunkPayload payload) throws Exception;

    void onHealthCheck(JMSHealthCheckPayload payload) throws Exception;
}
