/*
 * Jackson target for one diff entry. CommitServiceImpl sorts the entries into added, removed and
 * modified paths by the three flags.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One file of a commit's diff.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabFile {
    @JsonProperty("old_path")
    private String oldPath;
    @JsonProperty("new_path")
    private String newPath;
    /**
     * A missing flag reads as false, so CommitServiceImpl counts an entry with no flag set as
     * modified.
     */
    @JsonProperty("new_file")
    private boolean newFile;
    @JsonProperty("renamed_file")
    private boolean renamedFile;
    @JsonProperty("deleted_file")
    private boolean deletedFile;

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public boolean isNewFile() {
        return newFile;
    }

    public boolean isRenamedFile() {
        return renamedFile;
    }

    public boolean isDeletedFile() {
        return deletedFile;
    }
}
