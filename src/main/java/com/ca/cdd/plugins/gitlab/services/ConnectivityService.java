/*
 * Contract for checking endpoint properties against GitLab and reporting success and a message.
 */
package com.ca.cdd.plugins.gitlab.services;

import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.util.Map;

public interface ConnectivityService {
    ConnectivityResult testConnectivity(Map<String, String> endpointProperties);
}
