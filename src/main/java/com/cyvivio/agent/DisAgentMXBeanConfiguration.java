/*
 * Keeps the agent's heartbeat period in one inner bean, 30000 ms by default, that both JMX clients
 * and the agent's own getter and setter read and write. The holder class is initialised on the
 * first getInstance call, and the JVM's class initialisation builds and registers the instance
 * once. If registration fails, the error is only logged and the instance still works locally, but
 * the value cannot be reached over JMX.
 */
package com.cyvivio.agent;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created singleton that exposes the agent heartbeat period over JMX as
 * com.cyvivio.dis:type=DisAgent,name=Configuration.
 */
public class DisAgentMXBeanConfiguration {
    private static final Logger logger = LoggerFactory
            .getLogger(DisAgentMXBeanConfiguration.class);

    private final DisAgentMXBeanImpl config;

    /**
     * Because the interface name ends in MXBean, the platform server treats the implementing class
     * as an MXBean and exposes AgentOperationHeartbeatPeriodMillis as a read-write attribute.
     */
    public interface ConfigMXBean {
        long getAgentOperationHeartbeatPeriodMillis();

        void setAgentOperationHeartbeatPeriodMillis(long periodMillis);
    }

    private static class DisAgentMXBeanImpl implements ConfigMXBean {
        private long agentOperationHeartbeatPeriodMillis = 30000;

        public long getAgentOperationHeartbeatPeriodMillis() {
            return agentOperationHeartbeatPeriodMillis;
        }

        public void setAgentOperationHeartbeatPeriodMillis(long periodMillis) {
            this.agentOperationHeartbeatPeriodMillis = periodMillis;
        }
    }

    private DisAgentMXBeanConfiguration() {
        config = new DisAgentMXBeanImpl();

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName disAgentConfigName = new ObjectName("com.cyvivio.dis:type=DisAgent,name=Configuration");
            mbs.registerMBean(config, disAgentConfigName);
        } catch (Exception e) {
            // A name already registered raises InstanceAlreadyExistsException and ends up here;
            // only its message is logged, not the stack trace.
            logger.error(e.getMessage());
        }
    }

    private static class InstanceHolder {
        static final DisAgentMXBeanConfiguration INSTANCE = new DisAgentMXBeanConfiguration();
    }

    public static DisAgentMXBeanConfiguration getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public long getAgentOperationHeartbeatPeriodMillis() {
        return config.getAgentOperationHeartbeatPeriodMillis();
    }

    /**
     * The value is taken as milliseconds and stored without any range check, so zero or a negative
     * number is kept as it is.
     */
    public void setAgentOperationHeartbeatPeriodMsec(long periodMillis) {
        config.setAgentOperationHeartbeatPeriodMillis(periodMillis);
    }
}
