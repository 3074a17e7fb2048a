/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

import java.util.List;

public class DynamicValuesOutput {
    private final List<SerializablePair> values;
    private final int totalCount;

    public DynamicValuesOutput(List<SerializablePair> values, int totalCount) {
        this.values = values;
        this.totalCount = totalCount;
    }

    public List<SerializablePair> getValues() {
        return values;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
