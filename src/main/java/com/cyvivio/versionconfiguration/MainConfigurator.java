/*
 * Copies one revision's setup from another by running a fixed list of eight configurators in order
 * and merging their reports into one. configureVersion splits the caller's progress range evenly
 * across the configurators and sends a progress message before each one. Each sub-report is
 * appended to a single ActionReport, and a summary line is added at the end. isVersionConfigured
 * asks only the configurators that report themselves as mandatory, while
 * fillVersionConfigurationState forwards to all of them. Any exception in either of those two
 * methods is rethrown as OperationFailedException.
 */
package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.operations.AgentOperation;
import com.cyvivio.operations.OperationFailedException;
import com.cyvivio.report.ActionReport;

import java.util.ArrayList;
import java.util.List;

public class MainConfigurator extends ConfiguratorBase {

    /**
     * Set once in the constructor. The list order is the execution order for all three delegating
     * methods.
     */
    private List<ConfiguratorIfc> configurators;
    private final AgentOperation agentOperation;

    /**
     * Only the XML/INI configurator receives the operation and the base version; the other seven
     * are built with no arguments.
     */
    public MainConfigurator(AgentOperation agentOperation, VersionInfoBase versionInfoBase) {
        this.agentOperation = agentOperation;
        configurators = new ArrayList<>();
        configurators.add(new XmlAndIniConfigurator(agentOperation, versionInfoBase));
        configurators.add(new RegistryConfigurator());
        configurators.add(new WebSpaceConfigurator());
        configurators.add(new LicenseKeysConfigurator());
        configurators.add(new MosSettingsConfigurator());
        configurators.add(new MosDevicesConfigurator());
        configurators.add(new FolderCredentialAndAttributeConfigurator());
        configurators.add(new CopyFolderConfigurator());
    }

    @Override
    public ActionReport configureVersion(
            VersionInfoBase actionedBaseVersion, VersionInfoBase copyFromVersion, boolean deleteExisting, int progressStartPoint, int progressFrame, String configurationRules
    ) {

        ActionReport finalActionReport = new ActionReport();
        // Equal revisions are refused up front, so no configurator runs and no progress message is
        // sent.
        if (actionedBaseVersion.getRevision().equals(copyFromVersion.getRevision())) {
            finalActionReport.addWarnItem("[MainConfigurator] Version " + actionedBaseVersion.getRevision() + " was not configured (source and target versions are equal)");
            return finalActionReport;
        }

        // This is integer division. With progressFrame 50 and eight configurators the step is 6,
        // so the configurators start at start+0, +6, and so on up to +42, and the last 2 units are
        // never reported. A frame smaller than 8 gives a step of 0.
        int progressStep = progressFrame / configurators.size();

        int progressIterator = progressStartPoint;

        try {
            for (ConfiguratorIfc configurator : configurators) {
                agentOperation.sendProgressMessageToServer(progressIterator, String.format("Create report for [%s]...", configurator.getClass().getName()));
                // Sub-reports are merged whether or not they hold errors. A configurator that
                // records its own failures in its report does not stop the loop.
                finalActionReport.addReport(configurator.configureVersion(
                        actionedBaseVersion, copyFromVersion, deleteExisting, progressIterator, progressStep, configurationRules));
                progressIterator += progressStep;
            }

            addSummaryItem(actionedBaseVersion.getRevision(), finalActionReport);
        } catch (Exception e) {
            // Only an exception that escapes a configurator or the progress call lands here. It
            // stops the remaining configurators and skips the summary line, but reports already
            // merged are kept.
            finalActionReport.addErrorItem("Could not configure version:" + actionedBaseVersion.getRevision(), e);
        }

        return finalActionReport;
    }

    @Override
    public boolean isVersionConfigured(VersionInfoBase versionInfo) throws OperationFailedException {
        boolean isVersionConfigured = true;
        try {
            for (ConfiguratorIfc c : configurators) {
                if (c.isMandatory()) {
                    boolean currentConfiguratorAns = c.isVersionConfigured(versionInfo);
                    // The non-short-circuit &= still queries every mandatory configurator after
                    // one returns false. If there are no mandatory configurators the result stays
                    // true.
                    isVersionConfigured &= currentConfiguratorAns;

                }
            }
        } catch (Exception e) {
            throw new OperationFailedException("isVersionConfigured: Failed " + e.getMessage());
        }
        return isVersionConfigured;
    }

    @Override
    public boolean isMandatory() {
        return true;
    }

    @Override
    public void fillVersionConfigurationState(VersionInfoBase versionInfo) throws OperationFailedException {
        try {
            for (ConfiguratorIfc c : configurators) {
                c.fillVersionConfigurationState(versionInfo);
            }
        } catch (Exception e) {
            throw new OperationFailedException("[MainConfigurator] Could not fill configuration state report for version " + versionInfo.getRevision() + ": " + e.getMessage());
        }
    }

    private void addSummaryItem(String version, ActionReport actionReport) {
        // Checks the merged error list, so an error from any sub-report produces the "with errors"
        // line.
        if (actionReport.getErrorList().isEmpty()) {
            actionReport.addInfoItem("ConfigureVersion ended successfully for version " + version);
        } else {
            actionReport.addInfoItem("ConfigureVersion ended with errors for version " + version);
        }

    }


}
