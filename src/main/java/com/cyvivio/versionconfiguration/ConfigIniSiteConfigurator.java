package com.cyvivio.versionconfiguration;

import com.cyvivio.tools.IpHelper;
import com.cyvivio.utilities.CyvivioDirectories;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * just create config.ini file. if need it creates with nameservers information
 */
public class ConfigIniSiteConfigurator {

    private static final Logger logger = LoggerFactory.getLogger(ConfigIniSiteConfigurator.class);
    /**
     * Windows separator; %s takes the Cyvivio Plus data path for the hotfix and revision, so the
     * file is written as <data path>\config.ini.
     */
    private static final String CONFIG_INI_PATH = "%s\\config.ini";

    //standart config.ini file
    private static final String STANDARD_CONFIG = "[NAME_SERVICE]\r\n" +
            "USE_SERVERS=%s\r\n" +
            "[AvoidProcessDump]\r\n" +
            "DTK_MODULES_EXCEPTIONS=spacedeskHookUmode.dll wmvcore.dll msvbvm60.dll flash9.ocx flash9f.ocx flash10a.ocx flash10b.ocx Flash10c.ocx ross-cyvivio.ocx nitfritzau.dll mshtml.dll wmp.dll AutoCGPublish.dll DekoMosBaseBrowser.ocx libcef.dll\r\n" +
            "[DtkFlags]\r\n";
    /**
     * config.ini with DUAL_SERVERS, pointing to a nameserver which is not the local host.
     * its need only on nameserver.
     */
    private static final String NS_CONFIG = "[NAME_SERVICE]\r\n" +
            "USE_SERVERS=%s\r\n" +
            "DUAL_SERVERS=%s\r\n" +
            "[AvoidProcessDump]\r\n" +
            "DTK_MODULES_EXCEPTIONS=spacedeskHookUmode.dll wmvcore.dll msvbvm60.dll flash9.ocx flash9f.ocx flash10a.ocx flash10b.ocx Flash10c.ocx ross-cyvivio.ocx nitfritzau.dll mshtml.dll wmp.dll AutoCGPublish.dll DekoMosBaseBrowser.ocx libcef.dll\r\n" +
            "[DtkFlags]\r\n";

    /**
     * array of nameserver ip addresses
     */
    private final String[] nameservers;
    /**
     * hotfix version
     */
    private final String hotfix;
    /**
     * revision version
     */
    private final String revision;

    /**
     * constructor
     * @param nameservers nameserver ip addresses
     */
    public ConfigIniSiteConfigurator(String[] nameservers, String hotfix, String revision) {
        this.nameservers = nameservers;
        this.hotfix = hotfix;
        this.revision = revision;
    }

    /**
     * create config.ini file
     * @throws IOException if something is wrong. need manual fix
     */
    public void generateConfigIni() throws IOException {
        try {
            // Only the revision's Cyvivio Plus path is checked here, but the file goes under the
            // data path from configIni(). If the directory is missing, the error is logged and the
            // method returns without throwing, so callers see success.
            File cyvivioPlusPath = new File(CyvivioDirectories.getCyvivioPlusPath(revision));
            if (!cyvivioPlusPath.exists()) {
                logger.error("directory not exist {}, imposible generate config.ini", cyvivioPlusPath.getAbsolutePath());
                return;
            }
            //if current host is nameserver and there are several nameservers generate config.ini with dual server info
            if (isNameserverHost() && nameservers.length > 1) {
                generateNSConfigIni();
            } else {
                generateStandartConfigIni();
            }
        } catch (IOException ex) {
            logger.error("generateConfigIni failed:", ex);
            // The failure is logged, then rethrown so the caller still sees it.
            throw ex;
        }
    }

    /**
     * if one of the nameserver ip address = ip address of current host
     * @return true if current host is nameserver
     */
    private boolean isNameserverHost() {
        for (String ns: nameservers) {
            logger.info("Checking if this host is NS: {}", ns);
            // The first local match ends the loop. An empty array gives false.
            if (IpHelper.isLocalAddress(ns)) {
                return true;
            }
        }
        return false;
    }

    /**
     * generate standart config.ini file without dual server part
     * @throws IOException if somethig is wrong
     */
    private void generateStandartConfigIni() throws IOException {
        String content = String.format(STANDARD_CONFIG, String.join(" ", nameservers));
        Files.write(Paths.get(configIni()), content.getBytes());
    }

    /**
     * find first ip address which not a local ip address
     * generate config.ini file with first ip as dual server
     * if all ip is local then log an error and write nothing
     *
     * @throws IOException if cant write to file
     */
    private void generateNSConfigIni() throws IOException {
        //first server which is not the current host
        Optional<String> anotherNs = Arrays.stream(nameservers).filter(x -> !IpHelper.isLocalAddress(x)).findFirst();
        // This happens when every entry is local to this host, for example the same host listed
        // twice. No file is written and no exception is raised.
        if (anotherNs.isEmpty()) {
            logger.error("cant find another ns server ip, all ips is local to current host");
            return;
        }
        String nsAddresses = String.join(" ", nameservers);

        String content = String.format(NS_CONFIG, nsAddresses, anotherNs.get());

        Files.write(Paths.get(configIni()), content.getBytes());
    }

    /**
     * return config.ini full path
     * @return config.ini full path
     */
    private String configIni() {
        return String.format(CONFIG_INI_PATH, CyvivioDirectories.getCyvivioPlusDataPathWithRevision(hotfix, revision));
    }
}
