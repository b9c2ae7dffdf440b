/*
 * Version message saying which manual fix to install and from which setup location, which fix
 * number to remove, whether to uninstall and whether to ignore Java; finished is written back.
 */
package com.cyvivio.protocol;

/**
 * Installs (or uninstalls) a manual fix; also travels nested in {@link AddVersionMessage}.
 */
public class InstallMFMessage extends VersionMessage {

    private String setupLocation;
    private int mfNo;
    private int mfNo2Remove;
    private boolean uninstall;
    private boolean ignoreJava;
    private boolean finished;

    public String getSetupLocation() { return setupLocation; }

    public int getMfNo() { return mfNo; }

    public int getMfNo2Remove() { return mfNo2Remove; }

    public boolean getUninstall() { return uninstall; }

    public boolean isIgnoreJava() { return ignoreJava; }

    public void setFinished(boolean finished) { this.finished = finished; }
}
