/*
 * Contract for starting a pipeline from a task's inputs; it may throw any Exception.
 */
package com.ca.cdd.plugins.gitlab.services;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

public interface TriggerPipelineService {
    ExternalTaskResult triggerPipeline(ExternalTaskInputs externalTaskInputs) throws Exception;
}
