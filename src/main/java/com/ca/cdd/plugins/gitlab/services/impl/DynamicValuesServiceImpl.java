/*
 * Supplies the choice lists for a GitLab plugin: repositories, branches, labels and milestones are
 * each fetched through GitlabUtils and turned into SerializablePair lists wrapped in a
 * DynamicValuesOutput. Repositories are looked up with the endpoint's "gitlabOwner" property and
 * the caller's filter. Branches, labels and milestones instead read the selected repository's key
 * and value from the "PluginServiceContextMap" entry of the service context: "fileRepository" for
 * branches and "contentRepository" for labels and milestones. Every list is capped at maxResult
 * when that is positive and at DEFAULT_MAX_ITEMS otherwise, and the reported count is the size of
 * the capped list.
 */
package com.ca.cdd.plugins.gitlab.services.impl;

import com.ca.cdd.plugins.gitlab.model.Branch;
import com.ca.cdd.plugins.gitlab.model.GitlabNamedIdentifiable;
import com.ca.cdd.plugins.gitlab.model.IssueLabel;
import com.ca.cdd.plugins.gitlab.model.IssueMilestone;
import com.ca.cdd.plugins.gitlab.services.DynamicValuesService;
import com.ca.cdd.plugins.gitlab.utils.GitlabUtils;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.utils.PluginServicePropertiesUtils;
import com.ca.cdd.plugins.shared.utils.PropertyUtils;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.SerializablePair;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicValuesServiceImpl implements DynamicValuesService {
    /**
     * Read once when the class loads; Integer.parseInt throws if the property is absent or not a
     * number, so the class then fails to initialise.
     */
    private static final int DEFAULT_MAX_ITEMS = Integer
            .parseInt(PropertyUtils.getInstance().getProperty("cdd.plugins.max_items_in_dynamic_result"));
    private static final Logger logger = LoggerFactory.getLogger(DynamicValuesServiceImpl.class);
    /**
     * Context entry that holds the repository selection which the branch, label and milestone
     * lookups depend on.
     */
    private static final String PLUGIN_CONTEXT_MAP_NAME = "PluginServiceContextMap";

    /**
     * Only getRepositories calls this; the other lookups check just the "url" endpoint property.
     */
    private void validateInput(DynamicValuesInput input) {
        GitlabUtils.validateEndpointProperties(input.getEndPointProperties());
        if (input.getPluginServiceContext() == null) {
            throw new PluginMissingInputException("serviceContext");
        }
    }

    @Override
    public DynamicValuesOutput getRepositories(DynamicValuesInput dynamicValuesInput, String filterString, int maxResult) throws Throwable  {
        validateInput(dynamicValuesInput);
        // Copying into a HashSet drops repositories that are equal by the model's equals/hashCode,
        // but iteration order is unspecified, so which repositories survive the limit below is not
        // determined by the order GitlabUtils returned.
        Set<GitlabNamedIdentifiable> reposFromJson = new HashSet<>(
                GitlabUtils.getFilteredRepositories(dynamicValuesInput.getEndPointProperties(),
                        dynamicValuesInput.getEndPointProperties().get("gitlabOwner"), filterString));
        // The pair key is the repository id and the label is "name [namespace path]"; for example,
        // maxResult 0 falls back to DEFAULT_MAX_ITEMS, while maxResult 5 keeps at most five
        // entries.
        List<SerializablePair> repositories = reposFromJson.stream()
                .limit(maxResult > 0 ? maxResult : DEFAULT_MAX_ITEMS)
                .map(repo -> new SerializablePair(repo.getId(), appendPathWithNamespace(repo)))
                .collect(Collectors.toList());
        return new DynamicValuesOutput(repositories, repositories.size());
    }

    /**
     * For example, name "api" with path "team/api" gives "api [team/api]".
     */
    private String appendPathWithNamespace(GitlabNamedIdentifiable repo) {
        logger.debug("Repo Name: [{}], Repo Path with Namespace: [{}]", repo.getName(), repo.getPathWithNamespace());
        return repo.getName() + " " + "[" + repo.getPathWithNamespace() + "]";
    }

    @Override
    public DynamicValuesOutput getBranches(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) {
        Map<String, String> endPointProperties = dynamicValuesInput.getEndPointProperties();
        Map<String, SerializablePair> pluginServiceContext = dynamicValuesInput.getPluginServiceContext();
        PropertiesValidator.validateMissingProperty(endPointProperties, "url");

        // getContextKey yields the selected repository's id and getContextValue its display text,
        // both taken from the same "fileRepository" entry.
        String repositoryId = (String) PluginServicePropertiesUtils
                .getContextKey(pluginServiceContext, PLUGIN_CONTEXT_MAP_NAME, "fileRepository");
        String repository = (String) PluginServicePropertiesUtils
                .getContextValue(pluginServiceContext, PLUGIN_CONTEXT_MAP_NAME, "fileRepository");
        logger.debug("Repository Id: [{}], Repository: [{}]", repositoryId, repository);

        List<Branch> branches = GitlabUtils.getBranches(endPointProperties, repositoryId, repository, filter);
        return buildBranchDynamicValueOutput(branches, maxResult);
    }

    @Override
    public DynamicValuesOutput getLabels(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) {
        Map<String, String> endPointProperties = dynamicValuesInput.getEndPointProperties();
        Map<String, SerializablePair> pluginServiceContext = dynamicValuesInput.getPluginServiceContext();
        PropertiesValidator.validateMissingProperty(endPointProperties, "url");

        // Labels read the "contentRepository" selection, not the "fileRepository" one used for
        // branches.
        String repositoryId = (String) PluginServicePropertiesUtils
                .getContextKey(pluginServiceContext, PLUGIN_CONTEXT_MAP_NAME, "contentRepository");
        String repository = (String) PluginServicePropertiesUtils
                .getContextValue(pluginServiceContext, PLUGIN_CONTEXT_MAP_NAME, "contentRepository");
        logger.debug("Repository Id: [{}], Repository: [{}]", repositoryId, repository);
        List<IssueLabel> labels = GitlabUtils
                .getLabels(endPointProperties, repositoryId, repository, "1", filter);
        return buildLabelDynamicValueOutput(labels, maxResult);
    }

    @Override
    public DynamicValuesOutput getMilestones(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) {
        Map<String, String> endPointProperties = dynamicValuesInput.getEndPointProperties();
        Map<String, SerializablePair> pluginServiceContext = dynamicValuesInput.getPluginServiceContext();
        PropertiesValidator.validateMissingProperty(endPointProperties, "url");
        // Milestones use the same "contentRepository" selection as labels.
        String repositoryId = (String) PluginServicePropertiesUtils
                .getContextKey(pluginServiceContext, PLUGIN_CONTEXT_MAP_NAME, "contentRepository");
        String repository = (String) PluginServicePropertiesUtils
                .getContextValue(pluginServiceContext, PLUGIN_CONTEXT_MAP_NAME, "contentRepository");
        logger.debug("Repository Id: [{}], Repository: [{}]", repositoryId, repository);
        List<IssueMilestone> milestones = GitlabUtils
                .getMilestones(endPointProperties, repositoryId, repository, filter);
        return buildMilestoneDynamicValueOutput(milestones, maxResult);
    }

    /**
     * The branch name serves as both key and label, so the selected value is the plain branch
     * name.
     */
    private DynamicValuesOutput buildBranchDynamicValueOutput(List<Branch> branches, int maxResult) {
        int count = maxResult > 0 ? maxResult : DEFAULT_MAX_ITEMS;
        List<SerializablePair> values = branches.stream()
                .limit(count)
                .map(branch -> new SerializablePair(branch.getName(), branch.getName()))
                .collect(Collectors.toList());
        return new DynamicValuesOutput(values, values.size());
    }

    private DynamicValuesOutput buildLabelDynamicValueOutput(List<IssueLabel> labels, int maxResult) {
        int count = (maxResult > 0) ? maxResult : DEFAULT_MAX_ITEMS;
        // A null label list yields an empty output with a count of 0 instead of an exception.
        List<SerializablePair> values = labels != null
                ? labels.stream().limit(count).map(label -> new SerializablePair(label.getName(), label.getName()))
                .collect(Collectors.toList())
                : Collections.emptyList();
        return new DynamicValuesOutput(values, values.size());
    }

    /**
     * The milestone title serves as both key and label.
     */
    private DynamicValuesOutput buildMilestoneDynamicValueOutput(List<IssueMilestone> milestones, int maxResult) {
        int count = maxResult > 0 ? maxResult : DEFAULT_MAX_ITEMS;
        List<SerializablePair> values = milestones.stream()
                .limit(count)
                .map(milestone -> new SerializablePair(milestone.getTitle(), milestone.getTitle()))
                .collect(Collectors.toList());
        return new DynamicValuesOutput(values, values.size());
    }

}
