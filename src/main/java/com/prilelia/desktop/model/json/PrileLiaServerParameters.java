/*
 * The empty constructor lets Jackson create the object when reading, and the two-argument one
 * builds the value to announce.
 */
package com.prilelia.desktop.model.json;

/**
 * What the local sync server announces on the network: the protocol version and its URL (JSON).
 */
public class PrileLiaServerParameters {
    public int version;
    public String url;

    public PrileLiaServerParameters() {
    }

    public PrileLiaServerParameters(int version, String url) {
        this.version = version;
        this.url = url;
    }
}
