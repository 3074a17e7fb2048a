/*
 * Serves commit imports in two modes: all commits in one finished response, or commits with file
 * information spread over several calls. In chunked mode the first call lists every commit and
 * stores it in the execution context as a linked chain of ids, with total and handled counters,
 * and returns a running response with no commits. Each later call passes that context back, walks
 * up to maxCommitsPerChunk links and fetches those commits. It then either saves the next id or,
 * when the chain ends, returns a finished response.
 */
package com.ca.cdd.plugins.gitlab.auxiliary;

import com.ca.cdd.plugins.gitlab.services.CommitService;
import com.ca.cdd.plugins.gitlab.services.impl.CommitServiceImpl;
import com.ca.cdd.plugins.shared.utils.PropertyUtils;
import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommit;
import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommitRange;
import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommitSourceInput;
import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommitSourceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitsFetcher {
	private static final Logger logger = LoggerFactory.getLogger(CommitsFetcher.class);
	private static final String SUCCESS = "Success";
	private static final String RUNNING = "Running";
	private static final String FAILURE = "Failure";
	private static final String NEXT_COMMIT = "nextCommit";
	private static final String TOTAL_COMMITS = "totalCommitsCount";
	private static final String HANDLED_COMMITS = "handledCommitsCount";
	private static final int NO_WAITING = 0;

	/**
	 * Upper bound on commits fetched per chunked call; set once in the static block below.
	 */
	private static int maxCommitsPerChunk;

	private static final String COMMITS_PER_CHUNK_PROPERTY_NAME = "cdd.plugins.gitlab.max_commits_per_request";
	private static final int DEFAULT_MAX_COMMITS_PER_CHUNK = 5;

	private static CommitService commitService = new CommitServiceImpl();

	static {
		// A value that does not parse as an int falls back to 5. Integer.parseInt also throws
		// NumberFormatException for null, so a missing property takes the same path.
		try {
			maxCommitsPerChunk = Integer
					.parseInt(PropertyUtils.getInstance().getProperty(COMMITS_PER_CHUNK_PROPERTY_NAME));
			logger.debug(String.format("Plugin will return %d as maximum commits per request", maxCommitsPerChunk));
		} catch (NumberFormatException e) {
			String message = String.format(
					"Failed to parse as integer property value %s --> %s; using default value: %d",
					COMMITS_PER_CHUNK_PROPERTY_NAME,
					PropertyUtils.getInstance().getProperty(COMMITS_PER_CHUNK_PROPERTY_NAME),
					DEFAULT_MAX_COMMITS_PER_CHUNK);
			logger.error(message, e);
			maxCommitsPerChunk = DEFAULT_MAX_COMMITS_PER_CHUNK;
		}
	}

	/**
	 * Fetches the whole commit list at once. When the input holds exactly one range whose from and
	 * to ids are equal, the list is replaced by that single commit, fetched through
	 * fetchCommitWithoutFiles, so the returned list must be mutable.
	 */
	public static ExternalCommitSourceResponse getAllCommitsWithoutFilesInfo(ExternalCommitSourceInput input) {
		List<ExternalCommit> commits = commitService.fetchCommits(input);
		
		ExternalCommitRange commitRange = (null != input.getCommits() && input.getCommits().size() == 1) ? input.getCommits().get(0) : null;
		if (null != commitRange
				&& null != commitRange.getFrom()
				&& null != commitRange.getTo()
				&& commitRange.getFrom().equals(commitRange.getTo())) {
			ExternalCommit singleCommit = commitService.fetchCommitWithoutFiles(input, commitRange.getFrom());
			commits.clear();
			commits.add(singleCommit);
		}
		logTheCommitIdsAndMessage(commits);
		return finishedResponse(commits, commits.size());
	}

	/**
	 * An empty or null execution context marks the first call of a chunked import; any other
	 * context is treated as a continuation.
	 */
	public static ExternalCommitSourceResponse handleChunksWithFilesInfo(ExternalCommitSourceInput input) {
		return MapUtils.isEmpty(input.getExecutionContext()) ? handleFirstChunk(input)
				: handleCurrentChunk(input);
	}

	private static ExternalCommitSourceResponse handleFirstChunk(ExternalCommitSourceInput input) {
		return runningResponse(Collections.emptyList(),
				prepareFirstChunkExecutionContext(input));
	}

	/**
	 * Walks the chain from the id stored under nextCommit; remove both deletes the consumed link
	 * and yields the following id. Example with ids a, b, c and a limit of 2: a and b are fetched,
	 * their links are removed and c becomes the next id. On the next call c is fetched, remove(c)
	 * returns null because the last id has no link, and the import finishes.
	 */
	private static ExternalCommitSourceResponse handleCurrentChunk(ExternalCommitSourceInput input) {
		Map<String, String> executionContext = input.getExecutionContext();
		List<ExternalCommit> currentChunkCommits = new ArrayList<>();
		String currentCommitId = executionContext.get(NEXT_COMMIT);
		
		for (int handledCount = 0; null != currentCommitId
				&& handledCount < maxCommitsPerChunk; currentCommitId = executionContext.remove(currentCommitId), handledCount++) {
			ExternalCommit currentCommit = commitService.fetchCommit(input, currentCommitId);
			currentChunkCommits.add(currentCommit);
		}
		return prepareResponseForNextChunk(currentChunkCommits, executionContext, currentCommitId);
	}

	/**
	 * Writes into the map returned by input.getExecutionContext(), so that map must be non-null
	 * and mutable here. With no commits, nextCommit is never set and the next call finishes at
	 * once with zero commits.
	 */
	private static Map<String, String> prepareFirstChunkExecutionContext(ExternalCommitSourceInput input) {
		List<ExternalCommit> commits = commitService.fetchCommits(input);
		input.getExecutionContext().put(TOTAL_COMMITS, String.valueOf(commits.size()));
		input.getExecutionContext().put(HANDLED_COMMITS, String.valueOf(0));

		// Chain the commit ids: each key maps to the id of the commit that follows it
		String currentKey = NEXT_COMMIT;

		for (ExternalCommit commit : commits) {
			input.getExecutionContext().put(currentKey, commit.getId());
			currentKey = commit.getId();
		}
		return input.getExecutionContext();
	}

	private static ExternalCommitSourceResponse prepareResponseForNextChunk(List<ExternalCommit> currentChunkCommits,
			Map<String, String> executionContext, String firstCommitIdInNextChunk) {
		// The handled count accumulates across calls from the stored value, so the context must
		// carry handledCommitsCount from the previous response.
		int totalHandledCommitsCount = Integer.parseInt(executionContext.get(HANDLED_COMMITS))
				+ currentChunkCommits.size();
		logTheCommitIdsAndMessage(currentChunkCommits);
		
		// A null next id means the chain is exhausted; the finished message then reports the
		// running total, not just this chunk's size.
		if (null == firstCommitIdInNextChunk)
			return finishedResponse(currentChunkCommits, totalHandledCommitsCount);
		executionContext.put(NEXT_COMMIT, firstCommitIdInNextChunk);
		executionContext.put(HANDLED_COMMITS, String.valueOf(totalHandledCommitsCount));
		return runningResponse(currentChunkCommits, executionContext);
	}
	private static void logTheCommitIdsAndMessage(List<ExternalCommit> currentChunkCommits) {
		logger.debug("***********************************************");
		logger.debug("Commit ids imported: " + currentChunkCommits.stream().map(commit -> commit.getId()).collect(Collectors.toList()));
		logger.debug("Commit messages imported: " + currentChunkCommits.stream().map(commit -> commit.getMessage()).collect(Collectors.toList()));
		logger.debug("***********************************************");
	}
	public static ExternalCommitSourceResponse failureResponse(String failureMessage) {
		logger.debug(String.format("Failed response: %s", failureMessage));
		return ExternalCommitSourceResponse.createResponseForFailure(FAILURE, failureMessage);
	}

	private static ExternalCommitSourceResponse finishedResponse(List<ExternalCommit> commits,
			int totalCommitsCount) {
		String message = String.format("Successfully imported %d commit(s)", totalCommitsCount);
		logger.debug(String.format("Finished response: %s", message));
		return ExternalCommitSourceResponse.createResponseForFinished(SUCCESS, message, commits);
	}

	private static ExternalCommitSourceResponse runningResponse(List<ExternalCommit> commits,
			Map<String, String> executionContext) {
		String message = runningMessage(executionContext);
		logger.debug(String.format("In progress response: %s", message));
		ExternalCommitSourceResponse response = ExternalCommitSourceResponse.createResponseForRunning(RUNNING, message,
				calculateProgress(executionContext), NO_WAITING, executionContext);
		response.setCommits(commits);
		return response;
	}

	/**
	 * Progress runs from 10 to 100. It is 10 on the first call and 10 + handled/total * 90
	 * afterwards; for example, 2 of 3 gives 70. A total of zero is replaced by 1 to avoid dividing
	 * by zero.
	 */
	private static float calculateProgress(Map<String, String> executionContext) {
		int handledCommits = Integer.parseInt(executionContext.get(HANDLED_COMMITS));
		int totalCommits = Integer.parseInt(executionContext.get(TOTAL_COMMITS));
		totalCommits = (0 != totalCommits ? totalCommits : 1);
		return 10 + ((float) handledCommits / totalCommits) * 90;
	}

	private static String runningMessage(Map<String, String> executionContext) {
		int handledCommits = Integer.parseInt(executionContext.get(HANDLED_COMMITS));
		int totalCommits = Integer.parseInt(executionContext.get(TOTAL_COMMITS));
		return String.format("Fetched %d out of %d commit records", handledCommits, totalCommits);
	}
}
