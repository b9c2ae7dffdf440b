/*
 * Shared base class. The full constructor fills the cyvivioSite and host fields inherited from
 * Message, along with this class's three version strings.
 */
package com.cyvivio.protocol;

/**
 * Base of the messages that name their version by String version, hotfix and revision.
 */
public abstract class VersionMessage extends Message {

    protected String version;
    protected String hotfix;
    protected String revision;

    /**
     * Leaves all five fields null for subclasses that are filled in field by field.
     */
    protected VersionMessage() {
    }

    protected VersionMessage(String cyvivioSite, String host, String version, String hotfix, String revision) {
        this.cyvivioSite = cyvivioSite;
        this.host = host;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
    }

    public String getVersion() { return version; }

    public String getHotfix() { return hotfix; }

    public String getRevision() { return revision; }
}
