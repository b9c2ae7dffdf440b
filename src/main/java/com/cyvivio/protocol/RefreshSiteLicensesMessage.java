/*
 * Carries a site's license keys for each component, its hardware key, and two outcome flags. Only
 * setters are exposed, so whoever handles the message writes every field and nothing here reads
 * them back.
 */
package com.cyvivio.protocol;

public class RefreshSiteLicensesMessage extends VersionMessage {

    private String serverLicenseKey;
    private String dispatchLicenseKey;
    private String oneCutLicenseKey;
    private String webServiceLicenseKey;
    private String clientLicenseKey;
    private String hwKey;
    /**
     * Kept separate from resultOperation; both flags stay false until their setters are called.
     */
    private boolean licenseValid;
    private boolean resultOperation;

    public void setServerLicenseKey(String serverLicenseKey) { this.serverLicenseKey = serverLicenseKey; }

    public void setDispatchLicenseKey(String dispatchLicenseKey) { this.dispatchLicenseKey = dispatchLicenseKey; }

    public void setOneCutLicenseKey(String oneCutLicenseKey) { this.oneCutLicenseKey = oneCutLicenseKey; }

    public void setWebServiceLicenseKey(String webServiceLicenseKey) { this.webServiceLicenseKey = webServiceLicenseKey; }

    public void setClientLicenseKey(String clientLicenseKey) { this.clientLicenseKey = clientLicenseKey; }

    public void setHwKey(String hwKey) { this.hwKey = hwKey; }

    public void setLicenseValid(boolean licenseValid) { this.licenseValid = licenseValid; }

    public void setResultOperation(boolean resultOperation) { this.resultOperation = resultOperation; }
}
