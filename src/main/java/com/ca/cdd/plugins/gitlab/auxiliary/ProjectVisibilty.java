/*
 * Visibility levels whose lowercase names are sent as the GitLab visibility query parameter.
 */
package com.ca.cdd.plugins.gitlab.auxiliary;

public enum ProjectVisibilty {
	Public("public"),
	Internal("internal"),
	Private("private");
	
	private final String name;
	
	public String getName() {
		return this.name;
	}
	
	ProjectVisibilty(String name) {
		this.name = name;
	}
}
