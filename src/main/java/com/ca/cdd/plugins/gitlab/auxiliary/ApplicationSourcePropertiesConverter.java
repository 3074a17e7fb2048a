/*
 * Turns the properties a user set on an application source into the query-parameter map used to
 * list GitLab projects. The single static method always adds simple and per_page, adds page when
 * one is given, then copies each recognised property that is non-blank. Absent or blank properties
 * leave the matching parameter out.
 */
package com.ca.cdd.plugins.gitlab.auxiliary;

import com.ca.cdd.plugins.shared.utils.PropertyUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationSourcePropertiesConverter {

	private static Logger logger = LoggerFactory.getLogger(ApplicationSourcePropertiesConverter.class);
	/**
	 * Each of these constants is both the application-source property key that is read and the
	 * query-parameter name that is written, except projectName, whose value is sent as search.
	 */
	private static final String archived = "archived";
	private static final String projectName = "projectName";
	private static final String ownership = "owned";
	private static final String membership = "membership";
	private static final String starred = "starred";
	private static final String visibilityLevel = "visibility";

	/**
	 * Constructs the query parameters expected by GitLab in order to fetch the projects
	 * according to the 'Application Source'.<br />
	 * The 'applicationSourceProperties' are set by the end-user within the
	 * 'Create Application Source' section.
	 * 
	 * @param applicationSourceProperties
	 *            The properties set for a specific Application Source
	 * @param pageNumber
	 *            Page number to query for
	 * @return a map of the query parameters and their respected values, according to the provided
	 *         'applicationSourceProperties'
	 */
	public static Map<String, String> convert(Map<String, String> applicationSourceProperties, String pageNumber) {
		Map<String, String> params = new HashMap<String, String>();

		// simple=true is sent on every call, including when no properties are given.
		params.put("simple", String.valueOf(Boolean.TRUE));

		if(StringUtils.isNotBlank(pageNumber)) {
			logger.debug("Querying page: [{}]", pageNumber);
			params.put("page", pageNumber);
		}
		
		// per_page is read from plugin configuration and added before the empty-properties check,
		// so it is present in every returned map.
		String perPage = PropertyUtils.getInstance().getProperty("cdd.plugins.gitlab.application_source.api.pagination.page_size");
		logger.debug("Querying per_page: [{}]", perPage);
		params.put("per_page", perPage);
		

		// MapUtils.isEmpty is true for null as well as for an empty map; in either case only
		// simple and the paging parameters are returned.
		if (MapUtils.isEmpty(applicationSourceProperties)) {
			logger.warn("No Application-source Parameters provided.");
			return params;
		}

		String searchString = applicationSourceProperties.get(projectName);
		if(StringUtils.isNotBlank(searchString)) {
			params.put("search", searchString);
			logger.debug("Query Parameter: Project Name = ['{}'] ", searchString);
		}

		// Blank or missing values are skipped rather than sent empty.
		String archivedValue = applicationSourceProperties.get(archived);
		if (StringUtils.isNotBlank(archivedValue)) {
			params.put(archived, archivedValue);
			logger.debug("Query Parameter: archived = ['{}'] ", archivedValue);
		}
		
		String ownershipValue = applicationSourceProperties.get(ownership);
		if(StringUtils.isNotBlank(ownershipValue)) {
			params.put(ownership, ownershipValue);
			logger.debug("Query Parameter: ownership = ['{}'] ", ownershipValue);
		}
		
		String membershipValue = applicationSourceProperties.get(membership);
		if(StringUtils.isNotBlank(membershipValue)) {
			params.put(membership, membershipValue);
			logger.debug("Query Parameter: membership = ['{}'] ", membershipValue);
		}
		
		String projectValue = applicationSourceProperties.get(starred);
		if(StringUtils.isNotBlank(projectValue)) {
			params.put(starred, projectValue);
			logger.debug("Query Parameter: project = ['{}'] ", projectValue);
		}
		
		// valueOf matches the enum constant name exactly, so Public becomes public, while a
		// lowercase public or any other text throws IllegalArgumentException.
		String visibilityLevelValue = applicationSourceProperties.get(visibilityLevel);
		if(StringUtils.isNotBlank(visibilityLevelValue)) {
			try {
				String enumValue = ProjectVisibilty.valueOf(visibilityLevelValue).getName();
				if(StringUtils.isNotBlank(enumValue)) {
					params.put(visibilityLevel, enumValue);
					logger.debug("Query Parameter: visibilityLevel = ['{}'].", visibilityLevelValue);
				} else {
					logger.debug("Query Parameter: visibilityLevel set to default [All].");
				}
			} catch(IllegalArgumentException exception) {
				logger.debug("Query Parameter: visibilityLevel set to default [All].");
			}
		}
		
		return params;
	}
}
