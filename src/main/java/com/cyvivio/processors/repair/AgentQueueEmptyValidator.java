/*
 * Asks the local ActiveMQ broker over JMX how many messages wait in the agent's request queue, and
 * records on the message whether that number is zero. The broker name comes from the agent's
 * broker service, and the queue name comes from the pooled destination. After the flag is set, the
 * message goes to the next validator, which holds whatever flag this step wrote.
 */
package com.cyvivio.processors.repair;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.ValidateOnRepairMessage;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.broker.jmx.DestinationViewMBean;
import org.apache.activemq.command.ActiveMQQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class updates {@link ValidateOnRepairMessage} by result of [is my queue empty?] request from Apache MQ
 * for CyvivioPlus Version by Cyvivio Site name and version details.
 */
public class AgentQueueEmptyValidator extends AgentValidator {
    private static final Logger logger = LoggerFactory.getLogger(AgentQueueEmptyValidator.class);

    AgentQueueEmptyValidator(AgentValidator next, DisAgentImpl agent) {
        this.next = next;
        this.agent = agent;
    }

    @Override
    public void isValid(ValidateOnRepairMessage vrm) {
        // This step never stops the chain; a failed check only writes false.
        vrm.setAgentQueueEmpty(queueIsEmpty(vrm.getCyvivioSite(), vrm.getVersion(), vrm.getHotfix(), vrm.getRevision()));
        if (next != null) {
            next.isValid(vrm);
        }
    }

    /**
     * Returns false, after logging to the server, when the destination is not a queue or its name
     * cannot be read. Any other exception, including a failed JMX connection, yields false too:
     * the queue is not known to be empty.
     */
    private boolean queueIsEmpty(String siteName, String version, String hotfix, String revision) {
        try {
            Destination destination = agent.getJmsXaConnectionsPool().getDestination();
            // The cast is made before the check. A destination that is not an ActiveMQQueue throws
            // ClassCastException, which the outer catch turns into false without a user log.
            if (((ActiveMQQueue) destination).isQueue()) {
                String brokerName = agent.getBrokerService().getBrokerName();
                String queueName;
                try {
                    queueName = ((ActiveMQQueue) destination).getQueueName();
                } catch (JMSException e) {
                    logger.error(e.getMessage(), e);
                    String msg = String.format("[Agent] - JMS can not access Queue [%s] on Broker: %s",
                            agent.getRequestQueueName(), e.getMessage());
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, siteName, version, hotfix, revision, 0);
                    return false;
                }

                // The JMX URL points at the RMI registry on this host, at the fixed port given
                // here.
                String url = String.format("service:jmx:rmi:///jndi/rmi://%s:%s/jmxrmi", DisAgentImpl.getLocalHostName(), 10990);
                // The try-with-resources closes the JMX connection whether the size query succeeds
                // or fails.
                try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url))) {
                    MBeanServerConnection connection = connector.getMBeanServerConnection();

                    // The ObjectName selects the MBean of exactly this broker and queue; if no
                    // such MBean exists, the proxy call below throws and the outer catch returns
                    // false.
                    ObjectName queueObjectName = new ObjectName(String.format("org.apache.activemq:type=Broker,brokerName=%s,destinationType=Queue,destinationName=%s",
                            brokerName, queueName));

                    // create method proxy
                    DestinationViewMBean mbView = MBeanServerInvocationHandler.newProxyInstance(connection, queueObjectName, DestinationViewMBean.class, true);
                    // Only an exact size of zero counts as empty. For example, three pending
                    // messages give 3 == 0, so the flag is false.
                    return mbView.getQueueSize() == 0;
                }
            }
            // Reached when isQueue() returns false.
            String msg = String.format("[Agent] - Cannot find a Queue with the name [%s]", agent.getRequestQueueName());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, siteName, version, hotfix, revision, 0);
            return false;
        } catch (Exception ex) {
            logger.error("queueIsEmpty", ex);
            return false;
        }
    }
}
