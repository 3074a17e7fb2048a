/*
 * Contract for importing applications; ApplicationServiceImpl answers one page per call and
 * reports Running while more pages remain.
 */
package com.ca.cdd.plugins.gitlab.services;

import com.ca.rp.plugins.dto.model.ExternalApplicationSourceInput;
import com.ca.rp.plugins.dto.model.ExternalApplicationsResponse;

public interface ApplicationService {
    ExternalApplicationsResponse importApplications(ExternalApplicationSourceInput externalApplicationInput);
}
