/*
 * Contract for the drop-down values of the host's forms: repositories, branches, labels and
 * milestones, each taking a filter string and a maxResult. Only getRepositories declares
 * Throwable.
 */
package com.ca.cdd.plugins.gitlab.services;

import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;

public interface DynamicValuesService {
    DynamicValuesOutput getRepositories(DynamicValuesInput dynamicValuesInput, String filterString, int maxResult) throws Throwable;

    DynamicValuesOutput getBranches(DynamicValuesInput dynamicValuesInput, String filter, int maxResult);

    DynamicValuesOutput getLabels(DynamicValuesInput dynamicValuesInput, String filter, int maxResult);

    DynamicValuesOutput getMilestones(DynamicValuesInput dynamicValuesInput, String filter, int maxResult);
}
