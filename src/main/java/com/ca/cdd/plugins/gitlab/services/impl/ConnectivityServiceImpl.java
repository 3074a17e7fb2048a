/*
 * Tests a GitLab endpoint by checking the required properties and then asking GitLab for the
 * token's user. Any runtime failure becomes an unsuccessful ConnectivityResult carrying its
 * message.
 */
package com.ca.cdd.plugins.gitlab.services.impl;

import com.ca.cdd.plugins.gitlab.services.ConnectivityService;
import com.ca.cdd.plugins.gitlab.utils.Constants;
import com.ca.cdd.plugins.gitlab.utils.GitlabUtils;
import com.ca.cdd.plugins.gitlab.utils.ValidatorUtils;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivityServiceImpl implements ConnectivityService {

    private static final Logger logger = LoggerFactory.getLogger(ConnectivityServiceImpl.class);

    /**
     * Asks GitLab for the token's user and checks the owner against it. Any failure, a missing
     * property included, gives an unsuccessful result with its message.
     */
    @Override
    public ConnectivityResult testConnectivity(Map<String, String> endpointProperties) {
        try {
            // Runs first, so a missing URL or token is reported before any other validation or
            // network call.
            ValidatorUtils.validateMandatoryParameters(endpointProperties, Constants.URL, Constants.PERSONAL_ACCESS_TOKEN);
            GitlabUtils.validateEndpointProperties(endpointProperties);
            // The owner returned here is the name shown to the host in the success message.
            String owner = GitlabUtils.executeTestConnectivityAndFetchOwner(endpointProperties);
            logger.info("Connected to GitLab as [{}].", owner);
            return new ConnectivityResult(true, "Connected to GitLab as " + owner);
        } catch (RuntimeException e) {
            logger.error("Connectivity test failed: [{}]", e.getMessage());
            return new ConnectivityResult(false, e.getMessage());
        }
    }
}
