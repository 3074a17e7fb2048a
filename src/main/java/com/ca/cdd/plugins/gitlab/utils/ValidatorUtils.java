/*
 * Checks that an endpoint property map is present and non-empty and holds a value for each given
 * key. A null map fails the same way as an empty one.
 */
package com.ca.cdd.plugins.gitlab.utils;

import com.ca.cdd.plugins.gitlab.exceptions.InvalidInputException;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatorUtils {
    private static final Logger logger = LoggerFactory.getLogger(ValidatorUtils.class);

    public static void validateMandatoryParameters(Map<String, String> endpointParameters, String... keys) {
        if (MapUtils.isEmpty(endpointParameters)) {
            String errorMessage = "Endpoint properties map is empty";
            logger.error(errorMessage);
            throw new InvalidInputException("Endpoint parameters are missing");
        }

        // Keys are checked in order, and the first missing or empty one is named in the error. A
        // whitespace-only value passes, since StringUtils.isEmpty only tests for null and zero
        // length.
        for (String key : keys) {
            String value = endpointParameters.get(key);
            if (StringUtils.isEmpty(value)) {
                logger.error("'{}' value is empty", key);
                throw new InvalidInputException(key + " is empty");
            }
        }
    }
}
