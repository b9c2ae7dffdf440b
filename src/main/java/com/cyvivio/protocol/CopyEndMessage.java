/*
 * Its only own field, site, is written through setSite.
 */
package com.cyvivio.protocol;

/**
 * Tells the server that this host finished copying a setup file.
 */
public class CopyEndMessage extends Message {

    private String site;

    public void setSite(String site) { this.site = site; }
}
