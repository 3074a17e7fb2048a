/*
 * Imports issues from GitLab as defect contents over a series of polling calls, keeping all
 * progress in the input's execution context map, which each running response hands back for the
 * next poll. getContents fetches one page per call and keeps answering Running until the page
 * number in the context is blank. getContentsWithParents works in two phases: it first pages
 * through issues and saves their repo-prefixed ids under "content-iids", then sets
 * "fetch-parent-content-ids" so that later polls go to getParents. getParents handles one saved
 * issue per poll, fetches its "blocks" links and marks the first linked issue not yet returned as
 * its parent. A GitlabPluginException on the public paths becomes a failure response.
 */
package com.ca.cdd.plugins.gitlab.services.impl;

import com.ca.cdd.plugins.gitlab.exceptions.GitlabPluginException;
import com.ca.cdd.plugins.gitlab.model.GitLabUser;
import com.ca.cdd.plugins.gitlab.model.ImportIssue;
import com.ca.cdd.plugins.gitlab.model.ImportIssueResponse;
import com.ca.cdd.plugins.gitlab.model.IssueMilestone;
import com.ca.cdd.plugins.gitlab.services.ContentSourceService;
import com.ca.cdd.plugins.gitlab.utils.Constants;
import com.ca.cdd.plugins.gitlab.utils.GitlabUtils;
import com.ca.rp.plugins.dto.model.ContentType;
import com.ca.rp.plugins.dto.model.ExternalContent;
import com.ca.rp.plugins.dto.model.ExternalContentSourceInput;
import com.ca.rp.plugins.dto.model.ExternalContentSourceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own apart from the logger, so the execution context map is the only thing
 * that links one poll to the next.
 */
public class ContentSourceServiceImpl implements ContentSourceService {

	private static final Logger logger = LoggerFactory.getLogger(ContentSourceServiceImpl.class);

	/**
	 * Returns one page of issues per call. A GitlabPluginException thrown while fetching or
	 * building the response becomes a failure response that carries its message, and any other
	 * exception propagates to the caller.
	 */
	@Override
	public ExternalContentSourceResponse getContents(ExternalContentSourceInput contentSourceInput) {

		try {

			List<ImportIssueResponse> contents = getContentItems(contentSourceInput);

			return buildResponse(contents, contentSourceInput.getExecutionContext());

		} catch (GitlabPluginException e) {
			return ExternalContentSourceResponse
					.createResponseForFailure("Import Issues Failed", e.getMessage());
		}

	}

	/**
	 * Builds the issue filter from the content source properties and then fetches one page with
	 * the shared execution context. Because that same map is returned in the running response, the
	 * page state it holds carries over to the next poll.
	 */
	private List<ImportIssueResponse> getContentItems(ExternalContentSourceInput contentSourceInput) {

		ImportIssue importIssue = extractContentSourceInput(contentSourceInput);

		// A null or empty context is read as a first call, so it is created and seeded to start at
		// page one.
		if (MapUtils.isEmpty(contentSourceInput.getExecutionContext())) {
			contentSourceInput.setExecutionContext(new HashMap<>());
			contentSourceInput.getExecutionContext().put("pageNumber", "1");
		}

		return GitlabUtils.getContentItems(contentSourceInput.getEndPointProperties(),
				contentSourceInput.getExecutionContext(), importIssue);

	}

	/**
	 * Reads the content source properties into an ImportIssue filter. When a repository is
	 * configured, it also stores that repository's display name in the context under
	 * "contentRepository", and that name later prefixes every content id. Every path calls this
	 * method again, so in getParents a configured repository property replaces the repo name that
	 * was taken from the issue id.
	 */
	private ImportIssue extractContentSourceInput(ExternalContentSourceInput contentSourceInput) {

		Map<String, String> contentSourceProperties = contentSourceInput.getContentSourceProperties();
		String repoName = contentSourceProperties.get("contentRepository");

		if (StringUtils.isNotBlank(repoName)) {

			String repoDisplayName = GitlabUtils.getRepoName(repoName);
			logger.debug("Saving Repo Name(extracted from Content Source Property) to Context: [{}]", repoDisplayName);

			// The map is created here because no context may exist yet when this is the first
			// thing to touch it.
			if (MapUtils.isEmpty(contentSourceInput.getExecutionContext())) {
				contentSourceInput.setExecutionContext(new HashMap<>());
			}

			contentSourceInput.getExecutionContext().put("contentRepository", repoDisplayName);

		}

		String state = contentSourceProperties.get("issueState");
		String labels = contentSourceProperties.get("issueLabels");
		String milestone = contentSourceProperties.get("issueMilestone");
		String searchFilter = contentSourceProperties.get("searchFilter");
		// Boolean.parseBoolean gives false for null or for any text other than "true" in any case,
		// so a missing flag means false.
		boolean confidential = Boolean.parseBoolean(contentSourceProperties.get("isConfidential"));
		boolean archived = Boolean.parseBoolean(contentSourceProperties.get("isArchived"));
		String scope = contentSourceProperties.get("issueScope");

		ImportIssue importIssue = new ImportIssue(repoName, state, labels, milestone, searchFilter, confidential,
				archived, scope);

		logger.debug("Content Source Input: {}", importIssue);

		return importIssue;

	}

	/**
	 * Turns a fetched page into external contents. It answers Finished when no next page is
	 * recorded, and otherwise answers Running with the context so that the next poll continues
	 * from it.
	 */
	private ExternalContentSourceResponse buildResponse(List<ImportIssueResponse> contents,
			Map<String, String> executionContext) {

		List<ExternalContent> externalContents = decorateExternalContentList(contents,
				executionContext.get("contentRepository"));

		logger.info("Successfully imported [{}] issues.", contents.size());
		logger.debug("***********************************");
		logger.debug("Returning Content Ids to CDD: {}", externalContents.stream()
				.map(c -> c.getId() + ":" + c.getContent()).collect(Collectors.toList()));
		logger.debug("***********************************");

		// A blank or absent pageNumber after the fetch is taken to mean the last page was just
		// read.
		if (StringUtils.isBlank(executionContext.get("pageNumber"))) {

			logger.debug("Last page reached, polling will be stopped now.");

			return ExternalContentSourceResponse.createResponseForFinished("Finished",
					"Import issues completed successfully", externalContents, Collections.emptyList());

		}

		logger.debug("Polling will be continued as last page is not reached yet.");

		// The context returned here carries pageNumber and contentRepository into the next poll;
		// the 1 and the interval constant are passed through exactly as given.
		return ExternalContentSourceResponse.createResponseForRunning("Running",
				"Import issues in progress", 1, Constants.IMPORT_POLLING_INTERVAL, executionContext, externalContents, Collections.emptyList());

	}

	/**
	 * Builds the content id from the repo name and the project-internal iid, so repo "web" with
	 * iid 7 gives "web-7", while the external id keeps the issue's global id. If repoName is null,
	 * Java string concatenation makes the id start with "null-".
	 */
	private ExternalContent decorateExternalContent(ImportIssueResponse content, String repoName) {

		ExternalContent externalContent = new ExternalContent();
		externalContent.setContent(content.getTitle());
		externalContent.setStatus(content.getState());
		externalContent.setType(ContentType.DEFECT);
		externalContent.setDisplayType("ISSUE");
		externalContent.setId(repoName + "-" + content.getIid());
		externalContent.setExternalId(content.getId());
		externalContent.setUrl(content.getUrl());

		return externalContent;

	}

	/**
	 * Maps the issues one to one and keeps their order; an empty input gives an empty list.
	 */
	private List<ExternalContent> decorateExternalContentList(List<ImportIssueResponse> contents, String repoName) {

		List<ExternalContent> externalContents = new ArrayList<>();

		for (ImportIssueResponse content : contents) {
			externalContents.add(decorateExternalContent(content, repoName));
		}

		return externalContents;

	}

	@Override
	public ExternalContentSourceResponse getContentsWithParents(ExternalContentSourceInput contentSourceInput) {

		// Guarantees that a map exists before the flag lookup below reads from it.
		if (MapUtils.isEmpty(contentSourceInput.getExecutionContext())) {
			contentSourceInput.setExecutionContext(new HashMap<>());
		}

		try {

			String fetchParents = contentSourceInput.getExecutionContext().get("fetch-parent-content-ids");

			// Once buildResponseContentWithParents has set the flag after the last page, each
			// later poll goes straight to getParents, and a GitlabPluginException it throws is
			// turned into a failure response by the catch below.
			if (GitlabUtils.fetchParents(fetchParents)) {
				return getParents(contentSourceInput);
			}

			List<ImportIssueResponse> contents = getContentItems(contentSourceInput);

			return buildResponseContentWithParents(contents, contentSourceInput.getExecutionContext());

		} catch (GitlabPluginException e) {
			return ExternalContentSourceResponse
					.createResponseForFailure("Import Issues Failed", e.getMessage());
		}

	}

	/**
	 * Handles exactly one issue per poll. It takes the ids from the input's content items when
	 * that list is non-empty, and otherwise from the "content-iids" list saved during the paging
	 * phase.
	 */
	@Override
	public ExternalContentSourceResponse getParents(ExternalContentSourceInput contentSourceInput) {

		if (MapUtils.isEmpty(contentSourceInput.getExecutionContext())) {
			contentSourceInput.setExecutionContext(new HashMap<>());
		}

		List<String> contentIds = contentSourceInput.getContentItems();

		if (null != contentIds && !contentIds.isEmpty()) {
			logger.debug("Content Ids from Content Source Input: {}", contentIds);
		} else {
			contentIds = GitlabUtils
					.convertStringToList(contentSourceInput.getExecutionContext().get("content-iids"));
			logger.debug("Content Ids from Execution Context: {}", contentIds);
		}

		// With nothing to process, the call finishes at once and returns no contents and no
		// parents.
		if (contentIds.isEmpty()) {
			return ExternalContentSourceResponse.createResponseForFinished("Finished",
					"Import parent issues completed successfully", Collections.emptyList(), Collections.emptyList());
		}

		// The index and total are set only on the first call. Later polls keep the index that
		// buildParentsResponse advances, and the total stays fixed at the size of the first list.
		if (null == contentSourceInput.getExecutionContext().get("issue-index")) {
			contentSourceInput.getExecutionContext().put("issue-index",
					String.valueOf(0));
			contentSourceInput.getExecutionContext().put("total-issues",
					String.valueOf(contentIds.size()));
		}

		try {

			// Each saved id has the form repo-iid, as built by saveContentIIdsInContext, and it is
			// split here into its repository and its internal id.
			String issueIid = contentIds
					.get(Integer.parseInt(contentSourceInput.getExecutionContext().get("issue-index")));
			String repoName = GitlabUtils.extractRepoFromIssue(issueIid);

			logger.debug("Saving Repo Name(extracted from Issue Id) to Context: [{}]", repoName);

			// Stored so that the issue and its linked issues are given ids with the same repo
			// prefix.
			contentSourceInput.getExecutionContext().put("contentRepository", repoName);
			issueIid = GitlabUtils.extractIternalIdFromIssue(issueIid);

			// Fetches the issue's own details so that the returned content carries its title,
			// state and url as well as its parent.
			ExternalContent content = decorateExternalContent(
					getSingleIssueDetails(contentSourceInput, issueIid, repoName), repoName);

			logger.debug("Getting parents of Issue: [{}: {}] of Project: [{}]", content.getId(), content.getContent(), repoName);

			List<ImportIssueResponse> linkedIssues = getLinkedIssues(contentSourceInput, issueIid);

			return buildParentsResponse(content, linkedIssues, contentSourceInput.getExecutionContext());

		} catch (Throwable e) {

			logger.error("Failed to get linked issues. Error is: [{}]", e.getMessage());

			throw new GitlabPluginException(
					"Failed to get linked issues due to " + e.getMessage() + " [" + e + " ]");
		}

	}

	/**
	 * Returns the processed issue as the single content and its not-yet-returned linked issues as
	 * parents. The parent id and hierarchy path are set only when at least one "blocks" link
	 * exists.
	 */
	private ExternalContentSourceResponse buildParentsResponse(ExternalContent content,
			List<ImportIssueResponse> contents, Map<String, String> executionContext) {

		List<ExternalContent> externalContents = decorateExternalContentList(contents,
				executionContext.get("contentRepository"));

		List<ExternalContent> updatedParents = new ArrayList<>(externalContents.size());

		logger.debug("***********************************");
		logger.debug("Returning Content Id to CDD: [{}]", content.getId());

		if (!externalContents.isEmpty()) {
			processParentIssueData(content, executionContext, externalContents, updatedParents);
		}

		logger.debug("Returning Parent Content Ids to CDD: {}",
				updatedParents.stream().map(c -> c.getId() + ":" + c.getContent())
						.collect(Collectors.toList()));

		logger.debug("***********************************");

		// Both values were stored by getParents before this method runs.
		int index = Integer.parseInt(executionContext.get("issue-index"));
		int total = Integer.parseInt(executionContext.get("total-issues"));

		// One issue is handled per poll. With a total of 3, the calls at index 0 and 1 answer
		// Running and advance, and the call at index 2 finishes.
		if (index == total - 1) {

			logger.debug("Last issue processed, polling will be stopped now.");

			return ExternalContentSourceResponse.createResponseForFinished("Finished",
					"Import parent issues completed successfully", Collections.singletonList(content),
					updatedParents);

		}

		// The advanced index is written back so that the next poll picks the next id.
		++index;

		executionContext.put("issue-index", String.valueOf(index));

		logger.debug("Polling will be continued as last issue is not processed yet.");

		return ExternalContentSourceResponse.createResponseForRunning("Running",
				"Import parent issues in progress...", 10, Constants.IMPORT_PARENTS_POLLING_INTERVAL, executionContext, Collections.singletonList(content),
				updatedParents);
	}

	/**
	 * Chooses the content's parent. A single link is always used, even if it was already returned.
	 * With several links of which some, but not all, were already returned, the first unreturned
	 * one is used, so for links A and B where A was returned earlier the parent is B. In every
	 * other case the first link is used.
	 */
	private void processParentIssueData(ExternalContent content, Map<String, String> executionContext,
			List<ExternalContent> externalContents, List<ExternalContent> updatedParents) {

		// Fills updatedParents in place, and it must run before the choice below, which compares
		// the sizes of the two lists.
		avoidReturningAlreadyProcessedParents(externalContents, updatedParents, executionContext);

		String parentId = externalContents.get(0).getExternalId();
		String path = externalContents.get(0).getId();

		if (externalContents.size() == 1) {
			logger.debug("Using Single Parent found to set content's Parent: [{}] and Hierarchy Path: [{}]", parentId,
					path);
		} else if (!updatedParents.isEmpty() && updatedParents.size() != externalContents.size()) {

			parentId = updatedParents.get(0).getExternalId();
			path = updatedParents.get(0).getId();

			logger.warn("Multiple parents detected. Using First Parent found (After removing processed ones) to set content's Parent: [{}] and Hierarchy Path: [{}]",
					parentId, path);

		} else {
			logger.warn("Multiple parents detected. Using First Parent found to set content's Parent: [{}] and Hierarchy Path: [{}]",
					parentId, path);
		}

		content.setParentId(parentId);
		content.setHierarchyPath(path);

		// All linked ids, not only the new ones, are merged into the context so that later issues
		// sharing a parent do not list it again.
		handleParentIssueExternalIds(executionContext, externalContents);

	}

	/**
	 * Keeps, in their original order, the linked issues whose external ids are not yet recorded in
	 * "fetched-parent-content-ids"; the result goes into the caller's list.
	 */
	private void avoidReturningAlreadyProcessedParents(List<ExternalContent> externalContents,
			List<ExternalContent> updatedParents, Map<String, String> executionContext) {

		List<String> returnedParentIds = GitlabUtils
				.convertStringToList(executionContext.get("fetched-parent-content-ids"));

		logger.debug("Processed Parent Issue Ids: {}", returnedParentIds);

		for (ExternalContent content : externalContents) {

			if (GitlabUtils.isProcessed(content.getExternalId(), returnedParentIds)) {
				continue;
			}

			updatedParents.add(content);
		}

	}

	/**
	 * Merges the current linked ids with those already stored, as a set, so duplicates are
	 * dropped. For example, stored "11,12" and links 12 and 13 give the three ids 11, 12 and 13.
	 * The order of a set built by Collectors.toSet is not defined, so the order in the joined
	 * string may vary.
	 */
	private void handleParentIssueExternalIds(Map<String, String> executionContext,
			List<ExternalContent> externalContents) {

		Set<String> processingParentIds = externalContents.stream().map(c -> c.getExternalId())
				.collect(Collectors.toSet());

		String processedParentIds = executionContext.get("fetched-parent-content-ids");

		if (StringUtils.isNotBlank(processedParentIds)) {
			processingParentIds.addAll(GitlabUtils.convertStringToList(processedParentIds));
		}

		String parentIds = String.join(",", processingParentIds);

		executionContext.put("fetched-parent-content-ids", parentIds);

		logger.debug("Parent Content Ids saved to Context: [{}]", parentIds);

	}

	/**
	 * Uses the configured filters but falls back to the repo taken from the issue id when no
	 * repository property is set, so that the single-issue lookup still has a project.
	 */
	private ImportIssueResponse getSingleIssueDetails(ExternalContentSourceInput contentSourceInput, String issueIid,
			String repoName) {

		ImportIssue importIssue = extractContentSourceInput(contentSourceInput);

		if (StringUtils.isBlank(importIssue.getRepoName())) {
			logger.debug("Setting Extracted Repo Name: [{}]", repoName);
			importIssue.setRepoName(repoName);
		}

		return GitlabUtils.getSingleContentItem(contentSourceInput.getEndPointProperties(),
				contentSourceInput.getExecutionContext(), importIssue, issueIid);

	}

	/**
	 * Fetches the issue's linked issues and keeps only those joined by a "blocks" link.
	 */
	private List<ImportIssueResponse> getLinkedIssues(ExternalContentSourceInput contentSourceInput, String issueIid) {

		ImportIssue importIssue = extractContentSourceInput(contentSourceInput);

		List<ImportIssueResponse> linkedContentItems = GitlabUtils.getLinkedContentItems(
				contentSourceInput.getEndPointProperties(), contentSourceInput.getExecutionContext(), importIssue,
				issueIid);

		logger.debug("[{}] linked issues found with issue internal Id [{}].", linkedContentItems.size(), issueIid);

		return filterItems(linkedContentItems, contentSourceInput.getExecutionContext());

	}

	/**
	 * Keeps, in order, only the items whose link type passes validateIssueLinkType.
	 */
	private List<ImportIssueResponse> filterItems(List<ImportIssueResponse> linkedContentItems,
			Map<String, String> context) {

		logger.debug("Filtering the linked issue list on the basis of link types: [{}].",
				"blocks");

		List<ImportIssueResponse> issueUpdatedList = new ArrayList<>(linkedContentItems.size());

		for (ImportIssueResponse response : linkedContentItems) {

			if (!validateIssueLinkType(response.getLinkType())) {
				continue;
			}

			issueUpdatedList.add(response);

		}

		logger.debug("[{}] linked issues returned after filtering against valid link types.",
				issueUpdatedList.size());

		return issueUpdatedList;
	}

	/**
	 * An item is kept only if every check passes. Because && short-circuits, the scope check,
	 * which may run a connectivity call to find the owner, runs only for items that pass all the
	 * earlier checks.
	 */
	private List<ImportIssueResponse> filterItemsOnBasisOfInput(List<ImportIssueResponse> linkedContentItems,
			ImportIssue importIssue, Map<String, String> endpointProperties) {

		logger.debug("Filtering the linked issue list on the basis of Content Source Input: {}.", importIssue);

		List<ImportIssueResponse> issueUpdatedList = new ArrayList<>(linkedContentItems.size());

		for (ImportIssueResponse response : linkedContentItems) {

			if (validateIssueLinkType(response.getLinkType())
					&& validateIssueState(importIssue.getState(), response.getState())
					&& validateIssueLabel(importIssue.getLabels(), response.getLabels())
					&& validateIssueMilestone(importIssue.getMilestone(), response.getMilestone())
					&& validateIssueSearchFilter(importIssue.getSearchFilter(), response.getTitle())
					&& validateIssueIsConfidential(importIssue.isConfidential(), response.isConfidential())
					&& validateIssueScope(importIssue.getScope(), endpointProperties, response.getAuthor(),
							response.getAssignee())) {

				issueUpdatedList.add(response);
			}

		}

		logger.debug("[{}] linked issues returned after filtering against content source input.", issueUpdatedList.size());

		return issueUpdatedList;
	}

	/**
	 * Takes the owner from the gitlabOwner property, or fetches it through a connectivity call
	 * when that property is blank, and maps the scope through ImportIssue.getScopeMap. "all"
	 * accepts an issue the owner authored or is assigned to, "created_by_me" checks only the
	 * author and "assigned_to_me" checks only the assignee, with names compared ignoring case. Any
	 * other scope value rejects the issue.
	 */
	private boolean validateIssueScope(String expected, Map<String, String> endpointProperties, GitLabUser author,
			GitLabUser assignee) {

		String owner = endpointProperties.get("gitlabOwner");
		owner = StringUtils.isBlank(owner) ? GitlabUtils.executeTestConnectivityAndFetchOwner(endpointProperties)
				: owner;

		expected = ImportIssue.getScopeMap().get(expected);
		boolean valid = false;

		String authorName = null != author ? author.getUsername() : null;
		String assigneeName = null != assignee ? assignee.getUsername() : null;

		// The inner parentheses group both name checks, so "all" is required for the author case
		// and the assignee case alike.
		if (expected.equalsIgnoreCase("all") && (StringUtils.isNotBlank(authorName) && owner.equalsIgnoreCase(authorName)
				|| (StringUtils.isNotBlank(assigneeName) && owner.equalsIgnoreCase(assigneeName)))) {
			valid = true;
		} else if (expected.equalsIgnoreCase("created_by_me") && StringUtils.isNotBlank(authorName)
				&& owner.equalsIgnoreCase(authorName)) {
			valid = true;
		} else if (expected.equalsIgnoreCase("assigned_to_me") && StringUtils.isNotBlank(assigneeName)
				&& owner.equalsIgnoreCase(assigneeName)) {
			valid = true;
		}

		if (!valid) {
			logger.warn(String.format("[%s]: Skip the item, Expected: %s, Actual: %s.", "issueScope",
					"[" + expected + ", Owner (Me):" + owner + "]",
					"[" + "Creator=" + authorName + ", Assigned=" + assigneeName
							+ "]"));
		}

		return valid;
	}

	/**
	 * Accepts an issue only when its confidential flag matches the configured one exactly.
	 */
	private boolean validateIssueIsConfidential(boolean expected, boolean actual) {

		boolean valid = expected == actual;

		if (!valid) {
			logger.warn(String.format("[%s]: Skip the item, Expected: %s, Actual: %s.", "isConfidential",
					"[" + expected + "]",
					"[" + actual + "]"));
		}

		return valid;
	}

	/**
	 * A blank filter accepts every issue. Otherwise the title must contain the filter text as a
	 * case-sensitive substring, so a null title is rejected.
	 */
	private boolean validateIssueSearchFilter(String expected, String actual) {

		boolean valid = false;

		if (StringUtils.isBlank(expected)) {
			valid = true;
		} else if (null != actual && actual.contains(expected)) {
			valid = true;
		}

		if (!valid) {
			logger.warn(String.format("[%s]: Skip the item, Expected: %s, Actual: %s.", "searchFilter",
					"[" + expected + "]",
					"[" + actual + "]"));
		}

		return valid;
	}

	/**
	 * A blank setting accepts any issue. "none" matches an issue with no milestone or an untitled
	 * one, and "any" matches an issue with a titled milestone. Any other value must equal the
	 * milestone title ignoring case, so "v1" matches "V1".
	 */
	private boolean validateIssueMilestone(String expected, IssueMilestone actual) {

		boolean valid = false;

		if (StringUtils.isBlank(expected)) {
			valid = true;
		} else if (expected.equalsIgnoreCase("none") && (null == actual || StringUtils.isBlank(actual.getTitle()))) {
			valid = true;
		} else if (expected.equalsIgnoreCase("any") && null != actual && StringUtils.isNotBlank(actual.getTitle())) {
			valid = true;
		} else if (null != actual && expected.equalsIgnoreCase(actual.getTitle())) {
			valid = true;
		}

		if (!valid) {
			logger.warn(String.format("[%s]: Skip the item, Expected: %s, Actual: %s.", "issueMilestone",
					"[" + expected + "]",
					"[" + actual + "]"));
		}

		return valid;
	}

	/**
	 * "none" requires an empty label list and "any" requires a non-empty one. Otherwise, removeAll
	 * takes the actual labels out of the expected list and returns true only if something was
	 * removed, so every expected label must be present while extra labels are allowed. Expected
	 * bug,ui passes for bug,ui,p1, but for bug alone it leaves ui and fails.
	 */
	private boolean validateIssueLabel(String expected, List<String> actual) {

		List<String> expectedList = GitlabUtils.convertStringToList(expected);
		boolean valid = false;

		if (expectedList.isEmpty()) {
			valid = true;
		} else if (expectedList.contains("none") && null != actual && actual.isEmpty()) {
			valid = true;
		} else if (expectedList.contains("any") && null != actual && !actual.isEmpty()) {
			valid = true;
		} else if (expectedList.removeAll(actual) && expectedList.isEmpty()) {
			valid = true;
		}

		if (!valid) {
			logger.warn(String.format("[%s]: Skip the item, Expected: %s, Actual: %s.", "issueLabels", expectedList,
					actual));
		}

		return valid;
	}

	/**
	 * Maps the configured state through ImportIssue.getStateMap. "all" accepts any non-blank
	 * state, other values must equal the issue state ignoring case, and a blank actual state is
	 * always rejected.
	 */
	private boolean validateIssueState(String expected, String actual) {

		expected = ImportIssue.getStateMap().get(expected);

		boolean valid = StringUtils.isNotBlank(actual) && (expected.equalsIgnoreCase("all")
				|| expected.equalsIgnoreCase(actual));

		if (!valid) {
			logger.warn(String.format("[%s]: Skip the item, Expected: %s, Actual: %s.", "issueState",
					"[" + expected + "]",
					"[" + actual + "]"));
		}

		return valid;
	}

	/**
	 * Only the "blocks" link type is accepted.
	 */
	private boolean validateIssueLinkType(String linkType) {

		List<String> linkTypes = GitlabUtils.convertStringToList("blocks");

		boolean valid = linkTypes.contains(linkType);

		if (!valid) {
			logger.warn(String.format("[%s]: Skip the item, Expected: %s, Actual: %s.", "Issue Link Types", linkTypes,
					"[" + linkType + "]"));
		}

		return valid;
	}

	/**
	 * The paging phase always answers Running with empty lists, so even the last page is followed
	 * by one more poll. That poll is the one that finds the flag set here and begins the parent
	 * phase.
	 */
	private ExternalContentSourceResponse buildResponseContentWithParents(List<ImportIssueResponse> contents,
			Map<String, String> executionContext) {

		if (!contents.isEmpty()) {

			logger.debug("***********************************");

			saveContentIIdsInContext(contents, executionContext);

			logger.debug("***********************************");
		}

		if (StringUtils.isBlank(executionContext.get("pageNumber"))) {
			logger.debug("Last page reached, polling to fetch contents will be stopped now.");
			executionContext.put("fetch-parent-content-ids", "true");
		} else {
			logger.debug("Polling will be continued as last page is not reached yet.");
		}

		return ExternalContentSourceResponse.createResponseForRunning("Running",
				"Import issues in progress...", 1, Constants.IMPORT_POLLING_INTERVAL, executionContext, Collections.emptyList(),
				Collections.emptyList());
	}

	/**
	 * Appends this page's ids to those already saved, using the repo name stored in the context,
	 * so stored "web-1,web-2" and a page with iid 3 become "web-1,web-2,web-3".
	 */
	private void saveContentIIdsInContext(List<ImportIssueResponse> contents, Map<String, String> executionContext) {

		String repoName = executionContext.get("contentRepository");

		String contentIIds = contents.stream().map(c -> repoName + "-" + c.getIid())
				.collect(Collectors.joining(","));

		String processedContentIds = executionContext.get("content-iids");

		if (StringUtils.isNotBlank(processedContentIds)) {
			contentIIds = processedContentIds + "," + contentIIds;
		}

		logger.debug("Saving content IIds [{}] in execution context", contentIIds);

		executionContext.put("content-iids", contentIIds);
	}

}
