/*
 * License request for one version: the component license keys can only be read, and the hardware
 * key and the operation result can only be written.
 */
package com.cyvivio.protocol;

public class SetCyvivioLicenseMessage extends VersionMessage {

    private String serverLicenseKey;
    private String dispatchLicenseKey;
    private String oneCutLicenseKey;
    private String webServiceLicenseKey;
    private String clientLicenseKey;
    private String hwKey;
    /**
     * False until setResultOperation is called.
     */
    private boolean resultOperation;

    public String getServerLicenseKey() { return serverLicenseKey; }

    public String getDispatchLicenseKey() { return dispatchLicenseKey; }

    public String getOneCutLicenseKey() { return oneCutLicenseKey; }

    public String getWebServiceLicenseKey() { return webServiceLicenseKey; }

    public String getClientLicenseKey() { return clientLicenseKey; }

    public void setHwKey(String hwKey) { this.hwKey = hwKey; }

    public void setResultOperation(boolean resultOperation) { this.resultOperation = resultOperation; }
}
