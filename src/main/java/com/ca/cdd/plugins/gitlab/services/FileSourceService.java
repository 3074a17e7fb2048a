/*
 * Contract for pulling files from a file source and returning them in one response.
 */
package com.ca.cdd.plugins.gitlab.services;

import com.ca.rp.plugins.dto.model.externalFileSource.ExternalFileSourcePullInput;
import com.ca.rp.plugins.dto.model.externalFileSource.ExternalFileSourcePullResponse;

public interface FileSourceService {
    ExternalFileSourcePullResponse getFiles(ExternalFileSourcePullInput fileSourcePullInput);
}
