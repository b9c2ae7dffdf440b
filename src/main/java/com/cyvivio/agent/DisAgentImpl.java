/*
 * Runs a host agent that embeds an ActiveMQ broker, bridges two reply queues to a server broker
 * (with an optional backup), and consumes commands from per-host queues under Atomikos XA
 * transactions. main stores the arguments, and the first getInstance call then runs the holder's
 * static block. That block downloads config.conf and calls the private constructor, which loads
 * credentials, starts the broker, builds the listener containers and sender templates, and creates
 * the watchdog observers. Incoming text messages are unwrapped and handed to a MessageProcessor
 * chain. Replies, user logs and desktop notices go out through sender templates, each send in its
 * own transaction on the shared UserTransactionManager, and a shutdown hook runs close() to tear
 * it all down.
 */
package com.cyvivio.agent;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.atomikos.jms.AtomikosConnectionFactoryBean;
import com.atomikos.jms.extra.ConcurrentJmsSenderTemplate;
import com.atomikos.jms.extra.MessageDrivenContainer;
import com.cyvivio.advisory.AgentNetworkBridgeAdvisor;
import com.cyvivio.core.ConfigConfValidator;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.CyvivioVersionInfoReader;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.exceptions.DisXaJmsRuntimeException;
import com.cyvivio.exceptions.DuplicateName;
import com.cyvivio.messageprocessor.MessageProcessor;
import com.cyvivio.processors.AgentAbortInstallationProcessor;
import com.cyvivio.processors.AgentActivateVersionProcessor;
import com.cyvivio.processors.AgentAddVersionProcessor;
import com.cyvivio.processors.AgentCheckHostForSoftwareCompatibilityProcessor;
import com.cyvivio.processors.AgentCheckVersionConsistencyProcessor;
import com.cyvivio.processors.AgentCopyConfigurationProcessor;
import com.cyvivio.processors.AgentDeleteVersionProcessor;
import com.cyvivio.processors.AgentGenerateConfigIniFileProcessor;
import com.cyvivio.processors.AgentGenerateDSNProcessor;
import com.cyvivio.processors.AgentMFInstallProcessor;
import com.cyvivio.processors.AgentRefreshCyvivioLicenseProcessor;
import com.cyvivio.processors.AgentRestoreVersionConfigurationFromBackupProcessor;
import com.cyvivio.processors.AgentScanInstalledVersionsOnHostProcessor;
import com.cyvivio.processors.AgentSetCyvivioLicenseProcessor;
import com.cyvivio.processors.AgentStartStopCyvivioServiceProcessor;
import com.cyvivio.processors.AgentStartVersionProcessor;
import com.cyvivio.processors.AgentStopVersionProcessor;
import com.cyvivio.processors.AgentSwitchVersionProcessor;
import com.cyvivio.processors.AgentUpdateDSCredentialsProcessor;
import com.cyvivio.processors.AgentUpgradeCyvivioDbProcessor;
import com.cyvivio.processors.ArtifactReportProcessor;
import com.cyvivio.processors.CopyContinueMessageProcessor;
import com.cyvivio.processors.EndDelayGroupWaitProcessor;
import com.cyvivio.processors.ZetToolMessageHandler;
import com.cyvivio.processors.repair.AgentValidateOnRepairProcessor;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.AgentUserLogMessage;
import com.cyvivio.protocol.CyvivioServiceStatusMessage;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.EncryptedProperties;
import com.cyvivio.utilities.Version;
import com.cyvivio.watchdogs.CyvivioServiceStatusObserver;
import com.cyvivio.watchdogs.HostDetailsObserver;
import com.cyvivio.watchdogs.VersionsConsistencyObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.SystemException;

import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;
import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.broker.SslBrokerService;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.network.NetworkConnector;
import org.apache.activemq.store.PersistenceAdapter;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("SpellCheckingInspection")
public class DisAgentImpl implements MessageListener, AutoCloseable {
    /**
     * Assigned in the static block only after log4j has been configured, so no logger is created
     * against the default configuration.
     */
    private final static Logger logger;

    /**
     * Port of the server-side broker that the network connector dials, for both the primary and
     * the backup host.
     */
    private static final int SERVER_MQ_BROKER_PORT = 8405;
    /**
     * Port of this agent's own TCP transport connector; the XA factory reaches the broker through
     * that connector's URI.
     */
    private static final int AGENT_MQ_BROKER_PORT = 8406;

    /**
     * KahaDB store directory; the hardware key file is also read from and written to this
     * directory.
     */
    private static final String MQ_BROKER_DB_PATH = "C:/ProgramData/Cyvivio.DIS/AgentDb/broker";
    /**
     * Filled with the lowercased host name with dots turned into dashes; buildMQConnectionPools
     * has a worked example.
     */
    private static final String AGENT_QUEUE_NAME_TEMPLATE = "Consumer.%s.VirtualTopic.hosts";
    /**
     * Both reply queues are statically bridged to the server broker: senders publish to the local
     * broker and the network connector forwards the messages.
     */
    private static final String TO_SERVER_QUEUE_NAME = "to.server";
    private static final String TO_SERVER_REPAIR_QUEUE_NAME = "to.server.repair";


    private static final String AGENT_TO_DESKTOP_NOTIFICATIONS_TOPIC_NAME = "VirtualTopic/desktop";
    /**
     * 1000 × 60 × 15 = 900000 ms, a fifteen-minute lifetime for each desktop topic message.
     */
    private static final long MQ_MESSAGE_TIME_TO_LIVE_FOR_TOPIC_DESKTOP_MSEC = 1000L * 60L * 15L;

    /**
     * Passed to every Atomikos factory as how long a caller waits for a pooled connection: 20 ×
     * 1000 = 20000 ms.
     */
    private final static int BORROW_CONNECTION_TIMEOUT_MSEC = 20 * 1000;
    /**
     * Transaction timeout in seconds for the listener containers and for the user-log and desktop
     * sends.
     */
    private final static int TRANSACTION_TIMEOUT_SEC = 120;
    /**
     * Upper bound of every Atomikos pool built here; each pool starts from a minimum of one.
     */
    private final static int CONNECTION_POOL_SIZE = 500;


    static {
        // Runs once at class load, before any instance exists. It builds the per-host log file
        // path, dropping the host part when the local host cannot be resolved, then configures
        // log4j, and only then creates the logger.
        String logFileName;
        try {
            logFileName = "c:/ProgramData/Cyvivio.DIS/Logs/CyvivioInstallerAgent@" +
                    InetAddress.getLocalHost().getHostName() + ".log";
        } catch (UnknownHostException e) {
            logFileName = "c:/ProgramData/Cyvivio.DIS/Logs/CyvivioInstallerAgent.log";
        }

        File logFile = new File(logFileName);
        // The absolute log path goes into the log4j ThreadContext of the initializing thread
        // before the configuration is initialized.
        ThreadContext.put("AgentLogFile.host",
                logFile.getAbsolutePath());
        loadLog4JConfig();
        logger = LoggerFactory.getLogger(DisAgentImpl.class);
    }


    private static String localHostName;


    /**
     * Looks for log4j2.xml first in the parent of the code-source location, which is the jar's
     * directory when running from a jar. It then climbs one directory per step, up to five times,
     * so at most six directories are checked. If no file is found, opening it fails and the
     * process exits with -1, so the agent never runs without this logging configuration.
     */
    private static void loadLog4JConfig() {
        File configFile = null;
        try {
            configFile = new File(new File(DisAgentImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParent(),
                    "log4j2.xml");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // A bad code-source URI ends the process here, so the loop below never sees a null
            // configFile.
            System.exit(-1);
        }
        int i = 0;
        while (i < 5 && !configFile.exists()) {
            configFile = new File(configFile.getParentFile().getParentFile(), "log4j2.xml");
            i++;
        }
        try (InputStream inputStream = new FileInputStream(configFile)) {
            ConfigurationSource source = new ConfigurationSource(inputStream);
            Configurator.initialize(null, source);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            System.exit(-1);
        }
    }


    /**
     * Upper-cased host name used in queue names, the broker name and outgoing messages.
     */
    private final String hostName;
    /**
     * Holds mq.user and mq.password from config.conf; mq.password is registered as an encrypted
     * property before the file is loaded.
     */
    private final EncryptedProperties encryptedProperties;
    private SslBrokerService brokerService;
    /**
     * Set by buildMQConnectionPools and null until then.
     */
    private String requestQueueName;

    private ConcurrentJmsSenderTemplate responseToServerSender;
    private ConcurrentJmsSenderTemplate responseToRepairSender;
    private ConcurrentJmsSenderTemplate broadcasterToDesktop;

    /**
     * The repair container feeds AgentValidateOnRepairProcessor, the main container feeds
     * onMessage, and the advisory container feeds AgentNetworkBridgeAdvisor.
     */
    private MessageDrivenContainer jmsXaRepairConnectionPool;
    private MessageDrivenContainer jmsXaConnectionsPool;
    /**
     * Filled by initChainOfMessageProcessors; onMessage relies on it being filled before the
     * containers start.
     */
    private MessageProcessor msgProcessors = new MessageProcessor();
    /**
     * Taken from the XATransactionManager singleton when the instance is created, and shared by
     * every send method of this class.
     */
    private UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
    private CyvivioServiceStatusObserver cyvivioServiceStatusObserver;
    private VersionsConsistencyObserver versionsConsistencyObserver;
    private HostDetailsObserver hostDetailsObserver;
    private MessageDrivenContainer jmsAdvisoryXaConnectionsPool;

    private String disServerHost;
    private String disBackupHost;
    public String getDisServerHost() {
        return disServerHost;
    }
    public String getDisBackupHost() {
        return disBackupHost;
    }


    /**
     * Lazy holder whose static block runs once, on the first getInstance call, and reads
     * commandLineArguments, so main must set them first. If they are still null at that point, or
     * construction throws, instance stays null for the life of the JVM, because a class is
     * initialized only once.
     */
    private static class InstanceHolder {
        static DisAgentImpl instance;

        static {
            try {
                if (commandLineArguments != null) {
                    logger.info("DIS Agent starting...");
                    // Argument layout: [0] server host, [1] optional backup host, [3] optional
                    // name for this host. For example, a single argument gives a null backup and
                    // takes this host's name from the canonical local host name.
                    String disServerHost = commandLineArguments[0];
                    String backupDisHost = null;
                    if (commandLineArguments.length >= 2) {
                        backupDisHost = commandLineArguments[1];
                    }

                    String msg = String.format("DIS Agent will interact with DIS Server on Host [%s]. Backup DIS Server is [%s]",
                            disServerHost, backupDisHost == null ? "NONE" : backupDisHost);

                    try {
                        localHostName = commandLineArguments.length >= 4 ? commandLineArguments[3]
                                : InetAddress.getLocalHost().getCanonicalHostName();
                    } catch (UnknownHostException ignore) {
                        localHostName = InetAddress.getLoopbackAddress().getCanonicalHostName();
                    }

                    // Runs before the constructor, which exits the process when config.conf is
                    // absent.
                    downloadConfigConf(disServerHost, backupDisHost);

                    logger.info(msg);

                    instance = new DisAgentImpl(disServerHost, backupDisHost, localHostName);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        /**
         * Fetches config.conf into the working directory from the main server host, and on any
         * failure from the backup host. If both attempts fail the error is logged, and the missing
         * file then stops the constructor. The local copy is deleted first, so each start fetches
         * a fresh file.
         */
        private static void downloadConfigConf(String disServerHost, String backupDisHost) {
            File mqConfigFile = new File(System.getProperty("user.dir"), "config.conf");
            mqConfigFile.delete();
            if (!mqConfigFile.exists()) {
                String url = "http://%s:9096/config/config.conf";
                logger.info("downloadConfigConf: " + url);
                try {
                    try {
                        URI uri = new URI(String.format(url, disServerHost));
                        FileUtils.copyURLToFile(uri.toURL(), mqConfigFile);
                    } catch (Exception ex) {
                        URI uri = new URI(String.format(url, backupDisHost));
                        FileUtils.copyURLToFile(uri.toURL(), mqConfigFile);
                    }
                } catch (Exception ex) {
                    logger.error("downloadConfigConf:", ex);
                }
            }
        }
    }


    /**
     * Returns null if construction failed, or if called before main stored the arguments.
     */
    public static DisAgentImpl getInstance() {
        return InstanceHolder.instance;
    }

    public UserTransactionManager getUtx() {
        return utx;
    }

    /**
     * Order matters here. Credentials must be loaded and hostName set before the broker starts,
     * because the broker name and the bridge login use them. The broker must be running before the
     * pools are built, because the XA factory takes its URL from the broker's connector.
     */
    private DisAgentImpl(String disServerHost, String backupDisHost, String hostname) throws IOException, JMSException {
        this.disServerHost = disServerHost;
        this.disBackupHost = backupDisHost;

        String mqConfigFileName = new File(System.getProperty("user.dir"), "config.conf").getAbsolutePath();
        if (!new File(mqConfigFileName).exists()) {
            logger.error("Config File {} not found, exiting...", mqConfigFileName);
            System.exit(-1);
        }

        encryptedProperties = new EncryptedProperties();
        encryptedProperties.addEncryptedPropertyName("mq.password");
        encryptedProperties.load(new File(mqConfigFileName));

        // The common ForkJoinPool reads this property when it is first initialized, so it only
        // takes effect if nothing has used that pool yet. It sets the parallelism used by tasks
        // such as the CompletableFuture.runAsync calls in stopMQConnectionPools to 50.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "50");

        hostName = hostname.toUpperCase();
        logger.debug("HOSTNAME FROM SERVER: " + hostname + " API: " +
                InetAddress.getLocalHost().getCanonicalHostName().toUpperCase());

        if (!startEmbeddedMqBroker(disServerHost, backupDisHost)) {
            throw new JMSException("Can not start ActiveMQ Broker!");
        }
        buildMQConnectionPools();

        cyvivioServiceStatusObserver = new CyvivioServiceStatusObserver(this);
        versionsConsistencyObserver = new VersionsConsistencyObserver(this);
        hostDetailsObserver = new HostDetailsObserver(this);

        // Registered last, so the hook only runs close() on an instance whose observers,
        // containers and senders all exist.
        addShutdownHook();
    }

    /**
     * Each call makes a new XA factory and new containers and senders, replacing the fields; the
     * containers are not started here, start() does that. Example: host name NODE.A gives
     * Consumer.node-a.VirtualTopic.hosts for requests and
     * Consumer.node-a-repair.VirtualTopic.hosts for repair.
     */
    public void buildMQConnectionPools() throws JMSException {
        ActiveMQXAConnectionFactory xaFactory = createActiveMQXAConnectionFactory();


        requestQueueName = String.format(AGENT_QUEUE_NAME_TEMPLATE, hostName.replaceAll("\\.", "-").toLowerCase());
        String repairQueueName = String.format(AGENT_QUEUE_NAME_TEMPLATE, hostName.replaceAll("\\.", "-").toLowerCase() + "-repair");
        jmsXaRepairConnectionPool = createJmsXaConnectionsPool(xaFactory, repairQueueName);
        jmsXaRepairConnectionPool.setMessageListener(new AgentValidateOnRepairProcessor(this));

        jmsXaConnectionsPool = createJmsXaConnectionsPool(xaFactory, requestQueueName);
        jmsXaConnectionsPool.setMessageListener(this);

        responseToRepairSender = createSenderTemplate(xaFactory, TO_SERVER_REPAIR_QUEUE_NAME, false);
        responseToServerSender = createSenderTemplate(xaFactory, TO_SERVER_QUEUE_NAME, false);
        broadcasterToDesktop = createSenderTemplate(xaFactory, AGENT_TO_DESKTOP_NOTIFICATIONS_TOPIC_NAME, true);


        // The advisory container listens on ActiveMQ's network bridge advisory topic, which
        // reports the starting and stopping of this broker's network bridges.
        jmsAdvisoryXaConnectionsPool = addAdvisoryConsumer(xaFactory, AdvisorySupport.getNetworkBridgeAdvisoryTopic(),  new AgentNetworkBridgeAdvisor(this));
    }

    /**
     * Unlike the queue pools, this factory has a fixed unique resource name, so
     * stopMQConnectionPools closes it before a rebuild can register it again.
     */
    private MessageDrivenContainer addAdvisoryConsumer(ActiveMQXAConnectionFactory xaFactory, ActiveMQTopic destination,  MessageListener listener) {
        AtomikosConnectionFactoryBean factory = new AtomikosConnectionFactoryBean();
        factory.setXaConnectionFactory(xaFactory);
        factory.setBorrowConnectionTimeout(BORROW_CONNECTION_TIMEOUT_MSEC);
        factory.setUniqueResourceName( "DIS Advisory");

        MessageDrivenContainer jmsXaPool = createMessageDrivenContainer(factory, destination);
        jmsXaPool.setMessageListener(listener);
        jmsXaPool.setNotifyListenerOnClose(true);

        return jmsXaPool;
    }

    /**
     * Applies the settings every container shares: the XA transaction timeout, notifying the
     * listener on close, the factory and the destination.
     */
    private MessageDrivenContainer createMessageDrivenContainer(AtomikosConnectionFactoryBean factory, Destination destination) {
        MessageDrivenContainer jmsXaPool = new MessageDrivenContainer();
        jmsXaPool.setTransactionTimeout(TRANSACTION_TIMEOUT_SEC);
        jmsXaPool.setNotifyListenerOnClose(true);
        jmsXaPool.setAtomikosConnectionFactoryBean(factory);
        jmsXaPool.setDestination(destination);
        return jmsXaPool;
    }

    /**
     * Static, so abort marks are shared across the process; the skip-list set is thread-safe and
     * keeps one entry per version string.
     */
    private static final ConcurrentSkipListSet<String> interruptedVersionSetups = new ConcurrentSkipListSet<>();

    public void addVersionSetupForAborting(String version) {
        interruptedVersionSetups.add(version);
    }

    public boolean isVersionSetupAborted(String version) {
        boolean contains = interruptedVersionSetups.contains(version);
        logger.info("isVersionSetupAborted: {} <-> {}", version, contains);
        return contains;
    }

    /**
     * Simply the inverse of membership: true once the version has been removed, and also for a
     * version that was never added.
     */
    public boolean isVersionSetupAbortCompleted(String version) {
        return !interruptedVersionSetups.contains(version);
    }

    public void removeVersionSetupFromInterruptList(String version) {
        interruptedVersionSetups.remove(version);
    }

    /**
     * The hook thread calls close() when the JVM shuts down, whether on normal exit or through
     * System.exit.
     */
    private void addShutdownHook() {
        Thread shutdownHook = new Thread("DIS-2 Agent ShutdownHook") {
            public void run() {
                DisAgentImpl.this.close();
            }
        };
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    public String getHostName() {
        return hostName;
    }

    public SslBrokerService getBrokerService() {
        return brokerService;
    }

    public String getRequestQueueName() {
        return requestQueueName;
    }

    public MessageDrivenContainer getJmsXaConnectionsPool() {
        return jmsXaConnectionsPool;
    }

    /**
     * Returns false instead of throwing on any failure, and the constructor turns that into a
     * JMSException. Broker name example: revision R, host H and no active version give
     * DIS-Agent-R-H--NO_ACTIVE_VERSION.
     */
    public boolean startEmbeddedMqBroker(String disServerHost, String backupDisHost) {
        brokerService = new SslBrokerService();
        try {
            brokerService.setBrokerName(String.format("DIS-Agent-%s-%s--%s", getAgentSvnRevision(), hostName, getActiveVersionOnHost()));
            PersistenceAdapter adaptor = new KahaDBPersistenceAdapter();
            adaptor.setDirectory(new File(MQ_BROKER_DB_PATH));
            brokerService.setPersistenceAdapter(adaptor);
            brokerService.setUseJmx(true);
            brokerService.setUseVirtualDestSubs(true);
            brokerService.setPersistent(true);
            brokerService.setUseAuthenticatedPrincipalForJMSXUserID(true);
            brokerService.setAdvisorySupport(true);

            // The JMX connector is created and started on the fixed port set here, before the
            // broker itself starts.
            ManagementContext mc = brokerService.getManagementContext();
            mc.setAllowRemoteAddressInMBeanNames(true);
            mc.setConnectorPort(10990);
            mc.setCreateConnector(true);
            mc.start();
            Path ipFilePath = new File(new File(DisAgentImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "agentip.txt").toPath();
            String ip = "0.0.0.0";
            logger.info("Opening IP file: {}", ipFilePath.toFile().getAbsolutePath());
            if (ipFilePath.toFile().exists()) {
                ip = Files.readString(ipFilePath).trim();
            }
            logger.info("Agent IP for listening ports is: {}", ip);
            // maxFrameSize 104857600 bytes is 100 × 1024 × 1024, so frames of up to 100 MiB are
            // accepted.
            brokerService.addConnector(String.format("tcp://%s:%s?transport.maximumConnections=1000&transport.wireFormat.maxFrameSize=104857600&jms.messagePrioritySupported=true&transport.closeAsync=false&transport.keepAlive=true",
                    ip,
                    AGENT_MQ_BROKER_PORT));

            String discoveryAddress = String.format("static:(tcp://%s:%s)", disServerHost, SERVER_MQ_BROKER_PORT);
            if (backupDisHost != null) {
                discoveryAddress = String.format("static:(tcp://%s:%s,tcp://%s:%s)",
                        disServerHost, SERVER_MQ_BROKER_PORT, backupDisHost, SERVER_MQ_BROKER_PORT);
            }
            NetworkConnector nc = brokerService.addNetworkConnector(discoveryAddress);
            nc.setName("DIS Server");
            List<ActiveMQDestination> mqDestinations = new ArrayList<>();
            ActiveMQDestination agentRequestQueue = new ActiveMQQueue();
            agentRequestQueue.setPhysicalName(TO_SERVER_QUEUE_NAME);
            mqDestinations.add(agentRequestQueue);

            ActiveMQDestination agentRepairRequestQueue = new ActiveMQQueue();
            agentRepairRequestQueue.setPhysicalName(TO_SERVER_REPAIR_QUEUE_NAME);
            mqDestinations.add(agentRepairRequestQueue);


            // Only to.server and to.server.repair are forwarded, and a static bridge forwards them
            // without waiting for consumers to appear on the remote side.
            nc.setStaticallyIncludedDestinations(mqDestinations);
            nc.setStaticBridge(true);

            // The bridge logs in to the server broker with the same credentials the local XA
            // factory uses.
            nc.setUserName(encryptedProperties.getProperty("mq.user"));
            nc.setPassword(encryptedProperties.getProperty("mq.password"));
            brokerService.start();

        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Reads the installed versions and returns the printable form of one whose status is ACTIVE or
     * RUNNING. If several match, which one is returned is not fixed. When none match it returns
     * NO_ACTIVE_VERSION, and the result becomes part of the broker name.
     */
    public String getActiveVersionOnHost() {
        final Set<VersionInfoBase> installedVersions = (new CyvivioVersionInfoReader()).getInstalledVersions();
        Optional<VersionInfoBase> avOptional = installedVersions.stream()
                .filter(v -> v.getStatus() == VersionStatus.ACTIVE || v.getStatus() == VersionStatus.RUNNING)
                .findAny();
        if (avOptional.isPresent()) {
            VersionInfoBase av = avOptional.get();
            return Version.getPrintableWithMF(av.getVersion(), av.getHotfix(), av.getRevision(), av.getManualFix());
        }

        return "NO_ACTIVE_VERSION";
    }

    /**
     * Must run before start(), otherwise onMessage could pass messages to an empty chain; the
     * DuplicateName it declares is propagated by main.
     */
    private void initChainOfMessageProcessors() throws DuplicateName {
        logger.debug("Loading Message Processors...");
        msgProcessors.addHandler(new AgentAbortInstallationProcessor());

        msgProcessors.addHandler(new AgentActivateVersionProcessor());
        msgProcessors.addHandler(new AgentAddVersionProcessor());
        msgProcessors.addHandler(new AgentCheckHostForSoftwareCompatibilityProcessor());
        msgProcessors.addHandler(new AgentCheckVersionConsistencyProcessor());
        msgProcessors.addHandler(new AgentCopyConfigurationProcessor());
        msgProcessors.addHandler(new AgentDeleteVersionProcessor());
        msgProcessors.addHandler(new AgentGenerateConfigIniFileProcessor());
        msgProcessors.addHandler(new AgentGenerateDSNProcessor());
        msgProcessors.addHandler(new AgentRefreshCyvivioLicenseProcessor());
        msgProcessors.addHandler(new AgentRestoreVersionConfigurationFromBackupProcessor());
        msgProcessors.addHandler(new AgentScanInstalledVersionsOnHostProcessor());
        msgProcessors.addHandler(new AgentSetCyvivioLicenseProcessor());
        msgProcessors.addHandler(new AgentStartStopCyvivioServiceProcessor());
        msgProcessors.addHandler(new AgentStartVersionProcessor());
        msgProcessors.addHandler(new AgentStopVersionProcessor());
        msgProcessors.addHandler(new AgentSwitchVersionProcessor());
        msgProcessors.addHandler(new AgentUpdateDSCredentialsProcessor());
        msgProcessors.addHandler(new AgentUpgradeCyvivioDbProcessor());

        msgProcessors.addHandler(new ZetToolMessageHandler());
        msgProcessors.addHandler(new CopyContinueMessageProcessor());

        msgProcessors.addHandler(new AgentMFInstallProcessor());
        msgProcessors.addHandler(new ArtifactReportProcessor());
        msgProcessors.addHandler(new EndDelayGroupWaitProcessor());

        logger.debug("Loaded [{}] Message Processors", msgProcessors.getHandlersQty());
    }

    /**
     * Points at the embedded broker's default connector URI, so the broker must already be
     * started. Every container and sender built from this factory shares the redelivery policy
     * below.
     */
    private ActiveMQXAConnectionFactory createActiveMQXAConnectionFactory() {
        ActiveMQXAConnectionFactory xaFactory = new ActiveMQXAConnectionFactory();
        xaFactory.setUserName(encryptedProperties.getProperty("mq.user"));
        xaFactory.setPassword(encryptedProperties.getProperty("mq.password"));
        xaFactory.setBrokerURL(brokerService.getDefaultSocketURIString());
        xaFactory.setRedeliveryPolicy(getRedeliveryPolicy());
        xaFactory.setMaxThreadPoolSize(100);
        return xaFactory;
    }

    /**
     * Each call gives its factory a nanoTime-based unique resource name, so successive calls
     * register different names.
     */
    private MessageDrivenContainer createJmsXaConnectionsPool(ActiveMQXAConnectionFactory xaFactory, String requestQueueName) {
        AtomikosConnectionFactoryBean factory = new AtomikosConnectionFactoryBean();
        factory.setXaConnectionFactory(xaFactory);
        factory.setUniqueResourceName("DIS-MDB-" + System.nanoTime());
        factory.setBorrowConnectionTimeout(BORROW_CONNECTION_TIMEOUT_MSEC);

        // consumer.exclusive=true makes the broker deliver the queue to only one consumer at a
        // time, keeping messages in order even though the pool may hold many connections.
        ActiveMQQueue queue = new ActiveMQQueue(requestQueueName + "?consumer.exclusive=true");

        MessageDrivenContainer jmsXaPool = new MessageDrivenContainer();
        factory.setMinPoolSize(1);
        factory.setMaxPoolSize(CONNECTION_POOL_SIZE);
        jmsXaPool.setTransactionTimeout(TRANSACTION_TIMEOUT_SEC);
        jmsXaPool.setNotifyListenerOnClose(true);
        jmsXaPool.setAtomikosConnectionFactoryBean(factory);
        jmsXaPool.setDestination(queue);

        return jmsXaPool;
    }

    /**
     * Unlimited redeliveries (-1) with exponential back-off: the first retry is immediate, then
     * the waits grow from 500 ms by a factor of two, i.e. 0, 500, 1000, 2000 ms and so on.
     * Combined with the rollback in onMessage, a message that keeps failing keeps coming back.
     */
    private RedeliveryPolicy getRedeliveryPolicy() {
        RedeliveryPolicy redeliveryPolicy = new RedeliveryPolicy();
        redeliveryPolicy.setInitialRedeliveryDelay(0);
        redeliveryPolicy.setMaximumRedeliveries(-1);
        redeliveryPolicy.setRedeliveryDelay(500);
        redeliveryPolicy.setBackOffMultiplier(2);
        redeliveryPolicy.setUseExponentialBackOff(true);
        return redeliveryPolicy;
    }

    /**
     * Builds an XA-pooled sender for a queue or topic by name. init() is called here so the
     * template is ready for sendTextMessage when it is returned.
     */
    private ConcurrentJmsSenderTemplate createSenderTemplate(ActiveMQXAConnectionFactory xaFactory, String destinationName, boolean isTopic) throws JMSException {
        AtomikosConnectionFactoryBean factory = new AtomikosConnectionFactoryBean();
        factory.setXaConnectionFactory(xaFactory);
        factory.setUniqueResourceName("DIS-Q-" + System.nanoTime());
        factory.setMinPoolSize(1);
        factory.setMaxPoolSize(CONNECTION_POOL_SIZE);
        factory.setBorrowConnectionTimeout(BORROW_CONNECTION_TIMEOUT_MSEC);
        factory.setMaintenanceInterval(30);

        ActiveMQDestination destination;
        if (isTopic) {
            destination = new ActiveMQTopic();
        } else {
            destination = new ActiveMQQueue();
        }

        destination.setPhysicalName(destinationName);

        ConcurrentJmsSenderTemplate senderTemplate = new ConcurrentJmsSenderTemplate();
        senderTemplate.setAtomikosConnectionFactoryBean(factory);
        senderTemplate.setDestination(destination);
        // Only the desktop topic's notices expire; replies wait for the server however long.
        if (isTopic) {
            senderTemplate.setTimeToLive(MQ_MESSAGE_TIME_TO_LIVE_FOR_TOPIC_DESKTOP_MSEC);
        }
        senderTemplate.init();
        return senderTemplate;
    }


    /**
     * Reads the SVN-Revision attribute from the agent jar's manifest. If the jar cannot be opened
     * it logs the error and returns 000000; an absent attribute yields null.
     */
    public String getAgentSvnRevision() {
        try (JarFile jar = new JarFile(new File(getPathToJar(), "DisAgent-1.0.jar"))) {
            Manifest manifest = jar.getManifest();
            Attributes mainAttributes = manifest.getMainAttributes();
            return mainAttributes.getValue("SVN-Revision");
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return "000000";
    }

    /**
     * Uses the working directory, except when that directory contains either of two folder names
     * in any letter case; then the jar is looked for under DisAgent/build/libs beneath it.
     */
    private String getPathToJar() {
        String homeDir = System.getProperty("user.dir");
        if (homeDir.toLowerCase().contains("DisMQ".toLowerCase())
                || homeDir.toLowerCase().contains(("CyvivioFormation").toLowerCase())) {
            homeDir = homeDir + "/DisAgent/build/libs";
        }
        return homeDir;
    }


    /**
     * A single worker thread, so the cleanup runs off the main thread and start() is not delayed
     * by walking the temp tree.
     */
    private static final Executor cleanupService = Executors.newFixedThreadPool(1);

    private void cleanupCyvivioSetups() {
        cleanupService.execute(this::cleanupTemp);
    }

    /**
     * Walks the whole temp directory tree and, for each matching regular file, deletes the file
     * and then its parent directory. Files.delete fails on a directory that still has other
     * entries; that error is logged and the walk goes on.
     */
    private void cleanupTemp() {
        try {
            Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));

            try (Stream<Path> walk = Files.walk(tempDir)) {
                walk.filter(candidate -> Files.isRegularFile(candidate))
                        .filter(this::isCyvivioSetup)
                        .forEach(cyvivioFile -> {
                                    try {
                                        Path setupDir = cyvivioFile.getParent();
                                        Files.delete(cyvivioFile);
                                        Files.delete(setupDir);
                                    } catch (IOException e1) {
                                        logger.error(e1.getMessage(), e1);
                                    }
                                }
                        );
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Case-insensitive match of the full file name against either of two name markers, not only
     * the extension.
     */
    private boolean isCyvivioSetup(Path x) {
        String lowerName = x.toFile().getName().toLowerCase();
        return lowerName.contains("daletplus") || lowerName.contains("daletgalaxy");
    }

    /**
     * Stops the listeners before the broker restarts. The advisory listener runs this on its own
     * thread, which stop() does not wait for; the others are stopped aside, since stop() waits for
     * their receive to end. The advisory factory is closed to free its name for the rebuilt one.
     */
    public void stopMQConnectionPools() {
        CompletableFuture.runAsync(jmsXaConnectionsPool::stop);
        CompletableFuture.runAsync(jmsXaRepairConnectionPool::stop);
        jmsAdvisoryXaConnectionsPool.stop();
        jmsAdvisoryXaConnectionsPool.getAtomikosConnectionFactoryBean().close();
    }

    /**
     * The repair container starts first, then the advisory one, then the main request queue. If
     * one start throws, the remaining ones are not started and the error is only logged.
     */
    public void start() {
        try {
            jmsXaRepairConnectionPool.start();
            jmsAdvisoryXaConnectionsPool.start();
            jmsXaConnectionsPool.start();

            logger.info("Listening for incoming messages on Queue [{}]...", requestQueueName);
        } catch (JMSException e) {
            logger.error(e.getMessage(), e);
        }
    }


    public ConcurrentJmsSenderTemplate getResponseToRepairSender() {
        return responseToRepairSender;
    }

    public ConcurrentJmsSenderTemplate getResponseToServerSender() {
        return responseToServerSender;
    }

    /**
     * Null deliveries are ignored. The text is parsed into an AgentCommandMessageWrapper and its
     * content goes to the processor chain. JMS, IO or SQL failures are rethrown as
     * DisXaJmsRuntimeException so the container's transaction rolls back and the message returns
     * for redelivery; other runtime exceptions propagate unchanged.
     */
    @Override
    public void onMessage(Message envelope) {
        if (envelope == null) {
            return;
        }

        try {
            String letter = openEnvelopeAndGetLetter(envelope);
            AgentCommandMessageWrapper wrapper = AgentCommandMessageWrapper.fromString(letter);
            com.cyvivio.protocol.Message message = wrapper.getContent();
            msgProcessors.process(message);
        } catch (JMSException | IOException | SQLException e) {
            logger.error(e.getMessage(), e);
            throw new DisXaJmsRuntimeException("Rollback due to error");
        }
    }

    /**
     * Set by main before the first getInstance call; the holder's static block reads it.
     */
    private static String[] commandLineArguments;

    /**
     * Written by setCyvivioServiceRunning and sent as it stands by
     * sendCyvivioServiceStatusToServer.
     */
    private boolean isCyvivioServiceRunning;
    public boolean isCyvivioServiceRunning() {
        return isCyvivioServiceRunning;
    }

    public void setCyvivioServiceRunning(boolean cyvivioServiceRunning) {
        isCyvivioServiceRunning = cyvivioServiceRunning;
    }

    /**
     * Goes through sendOperationResponseToServer, so a failed send is only logged.
     */
    public void sendCyvivioServiceStatusToServer() {
        CyvivioServiceStatusMessage dsMessage = new CyvivioServiceStatusMessage();
        dsMessage.setHost(getHostName());
        dsMessage.setRunning(isCyvivioServiceRunning);
        dsMessage.setAgentDate(new Date());
        sendOperationResponseToServer(dsMessage);
    }

    /**
     * Only ActiveMQTextMessage is accepted; any other type raises JMSException, which onMessage
     * turns into a rollback.
     */
    private String openEnvelopeAndGetLetter(Message envelope) throws JMSException {
        if (envelope instanceof ActiveMQTextMessage) {
            return ((ActiveMQTextMessage) envelope).getText();
        } else
            throw new JMSException("Message in Queue was damaged!");
    }

    /**
     * Stops the observers first, then the listener containers so no new work arrives, then the
     * senders, then the broker. A broker stop error is logged, not thrown; the shutdown hook also
     * calls this method.
     */
    @Override
    public void close() {
        cyvivioServiceStatusObserver.close();
        versionsConsistencyObserver.close();
        hostDetailsObserver.close();

        jmsXaConnectionsPool.stop();
        jmsXaRepairConnectionPool.stop();
        jmsAdvisoryXaConnectionsPool.stop();

        responseToServerSender.close();
        // closing these two reaches the broker, which ActiveMQ's own shutdown hook may be stopping
        if (!brokerService.isStopping()) {
            responseToRepairSender.close();
            broadcasterToDesktop.close();
        }
        try {
            brokerService.stop();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.info("Bye from DIS-2 Agent...");
    }

    private final static String HOST_HW_KEY_FILE_NAME = "hosthwkey.txt";
    /**
     * Returns the key file's content, read with the platform default charset, or an empty string
     * when the file is absent or cannot be read.
     */
    private String readHWKeyFromFile() {
        String content = "";
        try {
            Path path = Paths.get(MQ_BROKER_DB_PATH + File.separator + HOST_HW_KEY_FILE_NAME);
            if (path.toFile().exists()) {
                content = new String(Files.readAllBytes(path));
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return content;
    }

    /**
     * Runs the registration utility through cmd /c with -s -GenerateMachineKey and the key file
     * path, quoting the utility path so spaces survive, and blocks until it exits. An interrupt
     * restores the thread's flag and returns without waiting further.
     */
    private void generateHWKey(File cmdFile) {
        File hwKeyFile = new File(MQ_BROKER_DB_PATH + File.separator + HOST_HW_KEY_FILE_NAME);
        try {
            ProcessBuilder p = new ProcessBuilder("cmd", "/c",
                    String.format("\"%s\" -s -GenerateMachineKey %s", cmdFile.getAbsolutePath(), hwKeyFile.getAbsolutePath()));
            p.start().waitFor();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns false when the utility is missing. Otherwise it reads the stored key, regenerates it
     * and reads it again, returning true only when both reads are equal, i.e. the machine still
     * produces the key that was stored.
     */
    public boolean isLicenseValid() {
        File hwKeyUtility = new File(CyvivioDirectories.getCyvivioPlusPath(), "bin/CustomerRegistration.exe");
        if (!hwKeyUtility.exists()) {
            return false;
        }

        String hwKeyBefore = readHWKeyFromFile();
        generateHWKey(hwKeyUtility);
        String hwKeyAfter = readHWKeyFromFile();
        return hwKeyAfter.equals(hwKeyBefore);
    }

    /**
     * Returns an empty string when the utility is missing; otherwise it regenerates the key file
     * and returns its content.
     */
    public String getHWKey() {
        File hwKeyUtility = new File(CyvivioDirectories.getCyvivioPlusPath(), "bin/CustomerRegistration.exe");
        if (!hwKeyUtility.exists()) {
            return "";
        }

        generateHWKey(hwKeyUtility);
        return readHWKeyFromFile();
    }


    /**
     * Wraps the message and sends it in its own transaction on the shared utx. Failures are logged
     * and rolled back but never reach the caller. The rollback itself may throw
     * IllegalStateException when begin already failed, and that is only logged too.
     */
    public void sendOperationResponseToServer(com.cyvivio.protocol.Message message) {
        try {

            utx.begin();
            responseToServerSender.sendTextMessage(new AgentCommandMessageWrapper(message).getContentAsString());
            utx.commit();
        } catch (Exception e) {
            logger.error("Cant send [" + message.getClass().getSimpleName() + "] message", e);
            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException se) {
                logger.error(se.getMessage(), se);
            }

        }
    }

    /**
     * Writes to the local log first, so the line exists even if the send to the server fails. The
     * send then follows the same pattern of begin, send, commit, and rollback on error.
     */
    public void sendAgentUserLogToServer(LogLevel logLevel, String message, String cyvivioSite, String version, String hotfix, String revision, int progress) {
        logToFile(logLevel, message, cyvivioSite, version, hotfix, revision, progress);

        try {
            utx.begin();
            utx.setTransactionTimeout(TRANSACTION_TIMEOUT_SEC);
            String wrappedLogMessage = new AgentCommandMessageWrapper(
                    new AgentUserLogMessage(logLevel, new Date(),
                            message, cyvivioSite, hostName, version, hotfix, revision, progress))
                    .getContentAsString();
            responseToServerSender.sendTextMessage(wrappedLogMessage);
            utx.commit();
        } catch (Exception e) {
            logger.error("Cant send [AgentUserLog] message", e);
            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException e1) {
                logger.error(e1.getMessage(), e1);
            }

        }
    }

    /**
     * Same transaction pattern as sendAgentUserLogToServer, but on the desktop topic and without
     * writing the local log.
     */
    public void sendNotificationToDesktop(LogLevel logLevel, String message, String cyvivioSite, String version, String hotfix, String revision, int progress) {
        try {
            utx.begin();
            utx.setTransactionTimeout(TRANSACTION_TIMEOUT_SEC);
            String wrappedLogMessage = new AgentCommandMessageWrapper(
                    new AgentUserLogMessage(logLevel, new Date(),
                            message, cyvivioSite, hostName, version, hotfix, revision, progress))
                    .getContentAsString();
            broadcasterToDesktop.sendTextMessage(wrappedLogMessage);
            utx.commit();
        } catch (Exception e) {
            logger.error("Cant send [AgentUserLog] message to Desktop", e);
            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException e1) {
                logger.error(e1.getMessage(), e1);
            }

        }
    }

    /**
     * Only INFO, ERROR and WARNING produce a line; any other level writes nothing. Example text:
     * Copied site:S version:1 hotfix:0 revision:2 progress:50.
     */
    private void logToFile(LogLevel logLevel, String message, String cyvivioSite, String version, String hotfix, String revision, int progress){
        try{
            String str = message + " site:" + cyvivioSite + " version:" + version + " hotfix:" + hotfix + " revision:" +revision+ " progress:" + progress;
            switch (logLevel){
                case INFO:
                    logger.info(str);
                    break;
                case ERROR:
                    logger.error(str);
                    break;
                case WARNING:
                    logger.warn(str);
                    break;
            }
        }catch (Exception ex){
            logger.error("logToFile", ex);
        }
    }

    /**
     * Recreates config.conf through ConfigConfValidator when it is invalid, then accepts 1 to 4
     * arguments; any other count only logs the usage and returns. The instance is created, the
     * handler chain filled and temp cleanup queued before start(). The main thread then sleeps in
     * a loop, keeping the process alive until it is interrupted.
     */
    public static void main(String[] args) throws DuplicateName, URISyntaxException {
        if (!ConfigConfValidator.isValid()) {
            ConfigConfValidator.recreate();
        }
        if (args.length >= 1 && args.length <= 4) {
            // Must be set before getInstance, whose first call runs the holder's static block that
            // reads these arguments.
            commandLineArguments = args;
            DisAgentImpl agent = getInstance();
            if (agent == null) {
                // the reason is logged where the construction failed
                logger.error("DIS Agent could not start");
                System.exit(-1);
            }
            agent.initChainOfMessageProcessors();
            agent.cleanupCyvivioSetups();

            agent.start();

            while (true) {
                try {
                    //noinspection BusyWait
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again and leaves the loop, letting main return.
                    Thread.currentThread().interrupt();
                    break;
                }

            }
        } else
            logger.info("Wrong command line arguments count [{}] " +
                    "Use example: java -jar DisAgent-1.0.jar " +
                    "<dis-server-host-name-or-address> [[[backup-dis-server-host-name-or-address] windows-service-name] this-host-canonical-name]", args.length);

    }

    /**
     * Null until the holder's static block has run.
     */
    public static String getLocalHostName() {
        return localHostName;
    }
}
