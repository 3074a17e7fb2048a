/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

public class ConnectivityInput extends PluginInput {
}
