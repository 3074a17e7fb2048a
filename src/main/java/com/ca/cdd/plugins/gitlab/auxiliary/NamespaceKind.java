/*
 * Two namespace kinds, each paired with the string returned by getKind.
 */
package com.ca.cdd.plugins.gitlab.auxiliary;

public enum NamespaceKind {
    GROUP("Group"),
    USER("User");

    private final String kind;

    public String getKind() {
        return kind;
    }

    NamespaceKind(String kind) {
        this.kind = kind;
    }
}
