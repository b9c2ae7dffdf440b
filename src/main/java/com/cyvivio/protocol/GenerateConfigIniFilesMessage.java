/*
 * Version message carrying the name servers for config.ini generation.
 */
package com.cyvivio.protocol;

public class GenerateConfigIniFilesMessage extends VersionMessage {

    private String[] nameservers;

    public String[] getNameservers() { return nameservers; }
}
