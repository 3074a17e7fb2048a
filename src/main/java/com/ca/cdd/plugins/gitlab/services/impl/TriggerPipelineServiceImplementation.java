/*
 * Runs a GitLab pipeline as a polled external task in two phases, chosen by whether the execution
 * context already holds a "jobId". The first call validates the task and endpoint properties,
 * resolves the project id from its namespaced name, triggers the pipeline with optional JSON
 * variables, stores the pipeline and project ids in a new context, and returns Running. Later
 * calls read those ids back, fetch the pipeline's status, and map it to Running (20% or 50%),
 * Finished or Failed. On success, when "setAsDeploymentTask" is true, the result is handed to
 * GitlabUtils.setDeploymentChange.
 */
package com.ca.cdd.plugins.gitlab.services.impl;

import com.ca.cdd.plugins.gitlab.model.TriggeredPipeline;
import com.ca.cdd.plugins.gitlab.services.TriggerPipelineService;
import com.ca.cdd.plugins.gitlab.utils.GitlabUtils;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerPipelineServiceImplementation implements TriggerPipelineService {

    /**
     * Passed with every Running response as the delay before the next poll.
     */
    private static final int POLLING_INTERVAL = 1000;
    private static final Logger logger = LoggerFactory.getLogger(GitlabUtils.class);

    @Override
    public ExternalTaskResult triggerPipeline(ExternalTaskInputs externalTaskInputs) throws Exception {
        Map<String, String> executionContext = externalTaskInputs.getExecutionContext();
        String jobId = executionContext.get("jobId");

        // An empty or absent "jobId" means the pipeline has not been triggered yet; otherwise this
        // call is a status poll.
        return StringUtils.isEmpty(jobId)
                ? trigger(externalTaskInputs)
                : checkStatus(externalTaskInputs, executionContext);

    }

    private ExternalTaskResult trigger(ExternalTaskInputs externalTaskInputs) {

        // Any Throwable, including validation errors and invalid variables, becomes a failure
        // response that carries the incoming execution context.
        try{
            validateParameters(externalTaskInputs);
            Map<String, String> taskProperties = externalTaskInputs.getTaskProperties();
            Map<String, String> endPointProperties = externalTaskInputs.getEndPointProperties();
            String projectWithNamespace = taskProperties.get("pipelineProjectName");
            String ref = taskProperties.get("reference");
            String variable = taskProperties.get("variables");

            Long projectId = GitlabUtils.fetchProjectId(projectWithNamespace, endPointProperties);
            TriggeredPipeline triggeredPipeline = GitlabUtils.triggerPipeline(endPointProperties, projectId, ref, parseVariable(variable));

            Map<String, String> executionContext = new HashMap<>();
            // The value stored as "jobId" is the triggered pipeline's id; its presence routes
            // every later call to checkStatus.
            executionContext.put("jobId", String.valueOf(triggeredPipeline.getId()));
            executionContext.put("projectId", String.valueOf(projectId));
            return ExternalTaskResult.createResponseForRunning("Running", "Pipeline is triggered",
                    20.0f, POLLING_INTERVAL, executionContext);
        } catch (Throwable e){
            logger.error("Trigger Pipeline is failed", e);
            return  ExternalTaskResult.createResponseForFailure( "Failed", e.getMessage(),
                    externalTaskInputs.getExecutionContext());
        }
    }

    /**
     * Unlike trigger, exceptions here are not caught and propagate out of triggerPipeline.
     */
    private ExternalTaskResult checkStatus(ExternalTaskInputs taskInputs, Map<String, String> executionContext)  throws URISyntaxException {
        Map<String, String> endPointProperties=taskInputs.getEndPointProperties();
        String projectId = executionContext.get("projectId");
        String jobId=executionContext.get("jobId");
        logger.info("Project ID [{}].", projectId);
        logger.info("Checking triggered pipeline job status: ID [{}].", jobId);
        TriggeredPipeline triggeredPipeline=GitlabUtils.checkTriggeredPipelineStatus(endPointProperties,projectId,jobId);
        String triggeredPipelineStatus=triggeredPipeline.getStatus();
        // The pipeline's web URL is used both for the HTML link in the message and as the
        // "pipelineurl" output.
        ExternalTaskResult output=validateTriggeredPipelineStatus(executionContext,triggeredPipelineStatus,jobId,triggeredPipeline.getWebUrl());
        return setBuildAsDeployment(taskInputs, output);
    }


    private ExternalTaskResult setBuildAsDeployment(ExternalTaskInputs taskInputs,
                                                    ExternalTaskResult externalTaskResult) {
        // Boolean.parseBoolean gives false for a missing value or anything other than "true" in
        // any case.
        boolean setAsDeploymentFlag = Boolean.parseBoolean(taskInputs.getTaskProperties().get("setAsDeploymentTask"));
        // The success branch sets the status to "Success", which this case-insensitive comparison
        // still matches, so only finished successful pipelines are marked as deployments.
        if (setAsDeploymentFlag && "success".equalsIgnoreCase(externalTaskResult.getStatus())) {
            return GitlabUtils.setDeploymentChange(taskInputs, externalTaskResult);
        }
        return externalTaskResult;
    }

    private ExternalTaskResult validateTriggeredPipelineStatus(Map<String, String> executionContext,
                                                               String status, String jobID, String pipelineWebUrl) {
        // Builds an HTML link whose text is the pipeline id and whose target is the pipeline URL;
        // it fills the first %s of detailedMsg.
        String webUrl = String.format("<a href=\"%s\" target=\"_blank\">%s</a>", pipelineWebUrl, jobID);
        String detailedMsg = "Pipeline triggered with ID [%s], Status: [%s]";
        ExternalTaskResult output;
        switch (status) {
            // Queued or not-yet-started states report the same 20% progress as a freshly triggered
            // pipeline and keep polling.
            case "waiting_for_resource":
            case "preparing":
            case "pending":
            case "created":
                logger.debug("Return status:[{}]' for triggered pipeline with Id: [{}].", status, jobID);
                output = ExternalTaskResult.createResponseForRunning(status, String.format(detailedMsg, webUrl, status),
                        20.0f, POLLING_INTERVAL,executionContext);
                break;
            case "running":
                logger.debug("Return status:[{}] for triggered pipeline with Id: [{}].", status, jobID);
                output = ExternalTaskResult.createResponseForRunning(status, String.format(detailedMsg, webUrl, status),
                        50.0f, POLLING_INTERVAL,executionContext);
                break;
            case "success":
                logger.debug("Return status:[{}] for triggered pipeline with JOB Id: [{}]", status, jobID);
                // StringUtils.capitalize turns "success" into "Success"; the pipeline id and URL
                // are exposed as output parameters for later tasks.
                output = ExternalTaskResult.createResponseForFinished(StringUtils.capitalize("success"),
                        String.format(detailedMsg, webUrl, status));
                output.setOutputParameter("pipelineId", jobID);
                output.setOutputParameter("pipelineurl", pipelineWebUrl);
                break;
            case "canceled":
            case "skipped":
            case "failed":
            // Any unrecognised status is also treated as a failure, which ends polling.
            default:
                logger.error("Return status:[{}] for JOB Id: [{}].", status, jobID);
                output = ExternalTaskResult.createResponseForFailure("Failed",
                        String.format(detailedMsg, webUrl, status));
                break;
        }
        return output;
    }

    private void validateParameters(ExternalTaskInputs taskInputs){
        Map<String,String> taskProperties = taskInputs.getTaskProperties();
        Map<String,String> endPointProperties = taskInputs.getEndPointProperties();
        String variable = taskProperties.get("variables");
        GitlabUtils.validateMissingProperty(taskProperties, "pipelineProjectName","Project Name");
        GitlabUtils.validateMissingProperty(taskProperties, "reference","Reference");
        GitlabUtils.validateMissingProperty(endPointProperties,"triggerToken","Trigger Token");
        // Variables are optional, but when present they must be valid JSON before trigger parses
        // them.
        if(StringUtils.isNotEmpty(variable) && !JsonUtils.isValid(variable)){
            String msg=String.format("Invalid Json format provided for Variable [%s]",variable);
            throw new PluginMissingInputException(msg);
        }
    }

    /**
     * Returns null when no variables are given, and that null is passed on to
     * GitlabUtils.triggerPipeline unchanged.
     */
    private JSONObject parseVariable(String var) throws ParseException {
        JSONObject json=null;
        if(StringUtils.isNotEmpty(var)){
            JSONParser parser=new JSONParser();
            json=(JSONObject) parser.parse(var);
        }
        return json;
    }
}
