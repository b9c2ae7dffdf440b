/*
 * Mutable bean holding one version's consistency results: two existence flags and five license
 * pairs, filled through setters and compared by value. Every field takes part in equals and
 * hashCode. Two reports are equal only when all flags and all pairs match, and null pairs count as
 * equal to each other.
 */
package com.cyvivio.datamodel;

import com.cyvivio.utilities.Pair;

import java.util.Objects;

/**
 * Consistency of one installed version: whether config.ini and CyvivioService.xml exist in its data
 * folder, and per license the key (first) or the problem reading it (second).
 */
public class VersionConsistencyReport {
    /**
     * True when config.ini was found; it also stays false when nothing ever set it.
     */
    private boolean configIni;
    private boolean cyvivioServiceXml;
    /**
     * Stays null until its setter is called, and in equals a null pair matches only another null
     * pair.
     */
    private Pair<String, String> serverLicenseAndProblem;
    private Pair<String, String> dispatchLicenseAndProblem;
    private Pair<String, String> oneCutLicenseAndProblem;
    private Pair<String, String> webServiceLicenseAndProblem;
    private Pair<String, String> clientLicenseAndProblem;

    /**
     * The empty constructor leaves both flags false and all pairs null.
     */
    public VersionConsistencyReport() {
    }

    public boolean isConfigIni() {
        return configIni;
    }

    public void setConfigIni(boolean configIni) {
        this.configIni = configIni;
    }

    public boolean isCyvivioServiceXml() {
        return cyvivioServiceXml;
    }

    public void setCyvivioServiceXml(boolean cyvivioServiceXml) {
        this.cyvivioServiceXml = cyvivioServiceXml;
    }

    public Pair<String, String> getServerLicenseAndProblem() {
        return serverLicenseAndProblem;
    }

    public void setServerLicenseAndProblem(Pair<String, String> serverLicenseAndProblem) {
        this.serverLicenseAndProblem = serverLicenseAndProblem;
    }

    public Pair<String, String> getDispatchLicenseAndProblem() {
        return dispatchLicenseAndProblem;
    }

    public void setDispatchLicenseAndProblem(Pair<String, String> dispatchLicenseAndProblem) {
        this.dispatchLicenseAndProblem = dispatchLicenseAndProblem;
    }

    public Pair<String, String> getOneCutLicenseAndProblem() {
        return oneCutLicenseAndProblem;
    }

    public void setOneCutLicenseAndProblem(Pair<String, String> oneCutLicenseAndProblem) {
        this.oneCutLicenseAndProblem = oneCutLicenseAndProblem;
    }

    public Pair<String, String> getWebServiceLicenseAndProblem() {
        return webServiceLicenseAndProblem;
    }

    public void setWebServiceLicenseAndProblem(Pair<String, String> webServiceLicenseAndProblem) {
        this.webServiceLicenseAndProblem = webServiceLicenseAndProblem;
    }

    public Pair<String, String> getClientLicenseAndProblem() {
        return clientLicenseAndProblem;
    }

    public void setClientLicenseAndProblem(Pair<String, String> clientLicenseAndProblem) {
        this.clientLicenseAndProblem = clientLicenseAndProblem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VersionConsistencyReport)) return false;
        VersionConsistencyReport that = (VersionConsistencyReport) o;
        // Objects.equals leaves the pair comparison to Pair.equals and treats two nulls as equal.
        return configIni == that.configIni && cyvivioServiceXml == that.cyvivioServiceXml
                && Objects.equals(serverLicenseAndProblem, that.serverLicenseAndProblem)
                && Objects.equals(dispatchLicenseAndProblem, that.dispatchLicenseAndProblem)
                && Objects.equals(oneCutLicenseAndProblem, that.oneCutLicenseAndProblem)
                && Objects.equals(webServiceLicenseAndProblem, that.webServiceLicenseAndProblem)
                && Objects.equals(clientLicenseAndProblem, that.clientLicenseAndProblem);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals, so equal reports get equal hashes. The
        // fields are mutable, so a report changed while it sits in a HashSet or serves as a
        // HashMap key can no longer be found there.
        return Objects.hash(configIni, cyvivioServiceXml, serverLicenseAndProblem, dispatchLicenseAndProblem,
                oneCutLicenseAndProblem, webServiceLicenseAndProblem, clientLicenseAndProblem);
    }
}
