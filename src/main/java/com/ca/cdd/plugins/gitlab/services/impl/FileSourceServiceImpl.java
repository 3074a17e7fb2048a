/*
 * Imports files from a GitLab repository one file per call, so the caller polls until a Finished
 * response arrives. Each call validates the input and, when a "branch" file-source property is
 * set, checks it against the input branch name. It then picks the next requested filename that the
 * execution context does not yet record, fetches that file through GitlabUtils.getFile, and marks
 * it in the execution context. The response is Running, carrying progress and the updated context,
 * while files remain, and Finished once none do. Any exception after validation becomes a failure
 * response that names the repository.
 */
package com.ca.cdd.plugins.gitlab.services.impl;

import com.ca.cdd.plugins.gitlab.services.FileSourceService;
import com.ca.cdd.plugins.gitlab.utils.GitlabUtils;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.rp.plugins.dto.model.externalFileSource.ExternalFileSourcePullInput;
import com.ca.rp.plugins.dto.model.externalFileSource.ExternalFileSourcePullResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.CommunicationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement Gitlab File Import Service
 */
public class FileSourceServiceImpl implements FileSourceService {

    private static final Logger logger = LoggerFactory.getLogger(FileSourceServiceImpl.class);

    @Override
    public ExternalFileSourcePullResponse getFiles(ExternalFileSourcePullInput fileSourcePullInput) {
        // Runs before the try block, so anything it throws reaches the caller instead of becoming
        // a failure response.
        validateParameters(fileSourcePullInput);

        Map<String, String> fileSourceProperties = fileSourcePullInput.getFileSourceProperties();

        try {
            // A branch mismatch ends the import as Finished with no files, not as a failure.
            if (!isSameBranchIfComparisonRequired(fileSourcePullInput)) {
                return buildResponseForMismatchBranch(fileSourcePullInput);
            }

            // The set is a HashSet, so the order in which files are imported across calls is
            // unspecified.
            String filePath = getFileToImport(fileSourcePullInput);
            if (filePath == null) {
                return buildEmptyResponseForFinished();
            }

            logger.info("Start to import file with name '{}' from gitlab", filePath);
            String importedFile = getFileFromGitlab(filePath, fileSourcePullInput);

            logger.info("File '{}' was imported from gitlab", filePath);
            // Must run before buildResponse, which recomputes the remaining files from the
            // execution context; otherwise the file just fetched would still count as remaining
            // and the import would never reach Finished.
            updateExecutionContext(fileSourcePullInput, filePath);
            return buildResponse(fileSourcePullInput, filePath, importedFile);
        } catch (Exception ex) {
            logger.error("Failed to import files from gitlab due to '{}', '{}'", ex.getMessage(), ex);
            String repository = fileSourceProperties.get("fileRepository");
            return ExternalFileSourcePullResponse.createResponseForFailure(
                "Failed to get files from repository " + repository, ex.getMessage());
        }
    }

    /**
     * Returns null when no filenames were requested or every one is already recorded as imported.
     */
    private String getFileToImport(ExternalFileSourcePullInput fileSourcePullInput) {
        Set<String> filesToImport = getFilesToImport(fileSourcePullInput);
        Iterator<String> iterator = filesToImport.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    private ExternalFileSourcePullResponse buildResponseForMismatchBranch(
        ExternalFileSourcePullInput fileSourcePullInput) {
        Map<String, String> fileSourceProperties = fileSourcePullInput.getFileSourceProperties();
        String branchName = fileSourcePullInput.getBranchName();
        String fileSourceBranch = fileSourceProperties.get("branch");

        String msg = "Mismatch branches fileSource branch [" + branchName + "] and fileSource properties branch ["
            + fileSourceBranch + "]";
        return ExternalFileSourcePullResponse.createResponseForFinished("Finished", msg, Collections.emptyMap());
    }

    private ExternalFileSourcePullResponse buildEmptyResponseForFinished() {
        return ExternalFileSourcePullResponse
            .createResponseForFinished("Finished", "Nothing to import", Collections.emptyMap());
    }

    private String getFileFromGitlab(String filePath, ExternalFileSourcePullInput fileSourcePullInput)
        throws CommunicationException, URISyntaxException, IOException {
        Map<String, String> endpointProperties = fileSourcePullInput.getEndpointProperties();
        Map<String, String> fileSourceProperties = fileSourcePullInput.getFileSourceProperties();
        String ref = fileSourcePullInput.getBranchName();
        // An explicit "branch" file-source property takes precedence; the input's branch name is
        // used only when that property is empty.
        String branch = fileSourceProperties.get("branch");
        if (StringUtils.isEmpty(branch)) {
            branch = ref;
        }

        String url = endpointProperties.get("url");
        return GitlabUtils.getFile(url, endpointProperties, endpointProperties.get("gitlabOwner"),
            fileSourceProperties.get("fileRepository"), filePath, branch);
    }

    private void validateParameters(ExternalFileSourcePullInput fileSourcePullInput) {
        Map<String, String> endpointProperties = fileSourcePullInput.getEndpointProperties();
        Map<String, String> fileSourceProperties = fileSourcePullInput.getFileSourceProperties();

        PropertiesValidator.validateMissingProperty(endpointProperties, "url");
        PropertiesValidator.validateMissingProperties(fileSourceProperties, new String[]{"fileRepository"});
    }

    /**
     * Returns true when no "branch" property is set or the input branch name is null; otherwise
     * the check is a case-insensitive substring match, e.g. ref "refs/heads/Main" contains "main",
     * so the result is true.
     */
    private boolean isSameBranchIfComparisonRequired(ExternalFileSourcePullInput fileSourcePullInput) {
        Map<String, String> fileSourceProperties = fileSourcePullInput.getFileSourceProperties();
        String branch = fileSourceProperties.get("branch");
        if (StringUtils.isEmpty(branch)) {
            //Ignore validation if branch was not provided on fileSourceProperties
            return true;
        }

        String ref = fileSourcePullInput.getBranchName();
        logger.warn("check if file source input branch name = '{}' contains file source branch name = '{}'",
            ref, branch);
        return ref == null || StringUtils.containsIgnoreCase(ref, branch);
    }

    private ExternalFileSourcePullResponse buildResponse(ExternalFileSourcePullInput fileSourcePullInput,
        String filePath,
        String importedFile) {
        Set<String> filesToImport = getFilesToImport(fileSourcePullInput);
        Map<String, String> filesResponse = Collections.singletonMap(filePath, importedFile);
        // An empty remaining set means this was the last file, so the response is Finished with
        // only this file; otherwise it is Running with a 0L delay and the updated context, so the
        // next call skips the files already imported.
        if (CollectionUtils.isEmpty(filesToImport)) {
            return ExternalFileSourcePullResponse
                .createResponseForFinished("Finished", "Finished to import files", filesResponse);
        } else {
            return ExternalFileSourcePullResponse.createResponseForRunning("Running", "Importing files",
                calcProgress(fileSourcePullInput.getFilenames(), filesToImport), 0L,
                fileSourcePullInput.getExecutionContext(), filesResponse);
        }
    }

    /**
     * When the context is null or empty a new map is set on the input, so the same context object
     * returned in the Running response carries the marker.
     */
    private static void updateExecutionContext(ExternalFileSourcePullInput fileSourcePullInput, String filename) {
        Map<String, String> executionContext = fileSourcePullInput.getExecutionContext();
        if (MapUtils.isEmpty(executionContext)) {
            executionContext = new HashMap<>();
            fileSourcePullInput.setExecutionContext(executionContext);
        }
        //mark imported file as true
        executionContext.put(filename, "true");
    }

    /**
     * For example, 4 requested files with 1 remaining give (4 - 1) / 4 * 100 = 75.0; it is only
     * called when files remain, which implies filenames is non-empty, so there is no division by
     * zero.
     */
    private static Float calcProgress(Set<String> filenames, Set<String> filesToImport) {
        return (float) (filenames.size() - filesToImport.size()) / filenames.size()
            * 100.0f;
    }

    /**
     * Calculate Files to import based on remote manager output properties filenames (the requested files to import)
     * and executionContext (the files that were already imported)
     *
     * @param fileSourcePullInput, the pull parameters input
     * @return the set of files still to import, filesToImport= filenames - executionContext.
     */
    protected static Set<String> getFilesToImport(ExternalFileSourcePullInput fileSourcePullInput) {
        Set<String> filenames = fileSourcePullInput.getFilenames();
        Map<String, String> executionContext = fileSourcePullInput.getExecutionContext();

        // With no requested files there is nothing to import, whatever the context holds.
        if (CollectionUtils.isEmpty(filenames)) {
            return Collections.emptySet();
        }
        if (MapUtils.isEmpty(executionContext)) {
            // A fresh copy is returned so that callers never alter the input's own filename set.
            return new HashSet<>(filenames);
        }
        Set<String> filesToImport = new HashSet<>(filenames);
        // Context keys that are not requested filenames have no effect on the result.
        filesToImport.removeAll(executionContext.keySet());
        return filesToImport;
    }
}
