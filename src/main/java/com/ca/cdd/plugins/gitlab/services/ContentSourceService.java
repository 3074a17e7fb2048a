/*
 * Contract for a content source's requests: its contents, its contents with their parents, or only
 * the parents, each given as one response.
 */
package com.ca.cdd.plugins.gitlab.services;

import com.ca.rp.plugins.dto.model.ExternalContentSourceInput;
import com.ca.rp.plugins.dto.model.ExternalContentSourceResponse;

public interface ContentSourceService {
    ExternalContentSourceResponse getContents(ExternalContentSourceInput contentSourceInput);

    ExternalContentSourceResponse getContentsWithParents(ExternalContentSourceInput contentSourceInput);

    ExternalContentSourceResponse getParents(ExternalContentSourceInput contentSourceInput);
}
