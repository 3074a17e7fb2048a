/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

/**
 * A drop-down entry: the key (such as a project id) and the text shown. The host sends a chosen entry back as
 * text, whatever JSON type the key was answered in.
 */
public class SerializablePair {
    private Object key;
    private Object value;

    public SerializablePair() {
    }

    public SerializablePair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
