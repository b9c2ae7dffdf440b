package com.cyvivio.advisory;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.utilities.logger.OperationIDStorage;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.broker.SslBrokerService;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.BrokerInfo;
import org.apache.activemq.command.DataStructure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reacts to broker advisories. When a DIS server broker shows up, it renames the embedded agent
 * broker if needed and pushes the service status to the server.
 */
public class AgentNetworkBridgeAdvisor extends AgentBaseAdvisor {
    private static final Logger logger = LoggerFactory
            .getLogger(AgentNetworkBridgeAdvisor.class);

    public AgentNetworkBridgeAdvisor(DisAgentImpl agent) {
        super(agent);
    }

    @Override
    public void targetHandler(Message msg) throws JMSException {

        if (msg != null) {
            logger.info("Advisory " + msg);
            logger.info("Advisory Type " + msg.getClass());
        } else {
            logger.error("Advisory is null");
        }
        // A null message fails instanceof, so after the error log nothing else runs.
        if (msg instanceof ActiveMQMessage) {
            OperationIDStorage.clearOperationId();
            ActiveMQMessage message = (ActiveMQMessage) msg;
            // Here we only receive messages of type DataStructure
            DataStructure data = message.getDataStructure();

            logger.info("Advisory datastructure type: " + data.getDataStructureType());
            // dataStructureType ==2 means that is and advisory message about broker
            if (data.getDataStructureType() == BrokerInfo.DATA_STRUCTURE_TYPE) {
                BrokerInfo brokerInfo = (BrokerInfo) data;
                String brokerName = brokerInfo.getBrokerName();
                logger.info("Advisory brokerName " + brokerName);
                // Only broker names containing "DIS-Server-" trigger the broker reset and the
                // status send.
                if (brokerName.contains("DIS-Server-")) {
                    resetBrokerNameWithActualActiveVersion();
                    // Both branches send the status. The else branch first marks the message
                    // "started" (a received message's properties are made writable for that); if
                    // that throws, the error is logged at info and the send is skipped.
                    if (msg.getBooleanProperty("started")) {
                        agent.sendCyvivioServiceStatusToServer();
                    } else {
                        try {
                            message.setReadOnlyProperties(false);
                            msg.setBooleanProperty("started", true);
                            agent.sendCyvivioServiceStatusToServer();
                        } catch (Exception ex) {
                            logger.info("targetHandler: ", ex);
                        }
                    }
                } else {
                    logger.info("Unknown message {}", data);
                }
            }
        }
    }

    /**
     * Rebuilds the name from revision, host and active version, e.g. revision 512, host "node1"
     * and version "7.2" give "DIS-Agent-512-node1--7.2". The broker restarts only when that name
     * differs from the current one.
     */
    private void resetBrokerNameWithActualActiveVersion() {
        SslBrokerService bs = agent.getBrokerService();
        String currentBrokerName = bs.getBrokerName();
        String newBrokerName = String.format("DIS-Agent-%s-%s--%s",
                agent.getAgentSvnRevision(),
                agent.getHostName(),
                agent.getActiveVersionOnHost());
        if (!currentBrokerName.equals(newBrokerName)) {
            // Stop the listeners and the broker, restart it with server and backup hosts, then
            // rebuild the pools and start their listeners, in this order. An exception at any step
            // is logged and the later steps are skipped.
            try {
                agent.stopMQConnectionPools();
                bs.stop();
                agent.startEmbeddedMqBroker(agent.getDisServerHost(), agent.getDisBackupHost());
                agent.buildMQConnectionPools();
                agent.start();
            } catch (Exception e) {
                logger.error("resetBrokerNameWithActualActiveVersion", e);
            }
        }
    }
}
