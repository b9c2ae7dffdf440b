package disserver;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the central DIS server, which commands many hosts and is not rebuilt here. It only
 * offers what the agent talks to: an ActiveMQ broker on localhost:8405 (named DIS-Server-..., with
 * the mq.user / password of the served config.conf), config.conf at
 * http://localhost:9096/config/config.conf, a printout of every message reaching to.server and
 * to.server.repair, and a way to send one command text to an agent's queue on localhost:8406.
 * It computes nothing for the agent.
 * <p>
 * {@code DisServerStandIn serve} runs it until killed; {@code DisServerStandIn send <host> <file> [repair]}
 * sends the text of the file (a message as XML) to the agent of host;
 * {@code DisServerStandIn share <setup-file> <repository-folder>} offers the setup by torrent
 * ({@link RepositoryTorrentHost}) until killed.
 */
public class DisServerStandIn {
    public static final String BROKER_NAME = "DIS-Server-StandIn";
    public static final String BROKER_URL = "tcp://localhost:8405";
    public static final String AGENT_BROKER_URL = "tcp://localhost:8406";
    public static final int HTTP_PORT = 9096;
    public static final String TO_SERVER = "to.server";
    public static final String TO_SERVER_REPAIR = "to.server.repair";
    /** The plain password; config.conf carries it encrypted. */
    static final String MQ_USER = "dis-agent";
    static final String MQ_PASSWORD = "standin-secret";

    private final Path configConf;
    private final BlockingQueue<String> toServer = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> toServerRepair = new LinkedBlockingQueue<>();
    private BrokerService broker;
    private HttpServer http;
    private Connection connection;

    public DisServerStandIn(Path configConf) {
        this.configConf = configConf;
    }

    /** stubs/dis-server/config.conf of the project whose target/test-classes holds this class. */
    public static Path defaultConfigConf() throws Exception {
        Path classes = Path.of(DisServerStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return classes.getParent().getParent().resolve("stubs/dis-server/config.conf");
    }

    public void start() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName(BROKER_NAME);
        broker.setUseJmx(false);
        broker.setPersistent(false);
        broker.setPlugins(new BrokerPlugin[]{DisServerStandIn::authentication});
        broker.addConnector(BROKER_URL);
        broker.start();
        broker.waitUntilStarted();

        http = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
        http.createContext("/config/config.conf", exchange -> {
            byte[] body = Files.readAllBytes(configConf);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();

        connection = new ActiveMQConnectionFactory(MQ_USER, MQ_PASSWORD, "vm://" + BROKER_NAME + "?create=false")
                .createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        listen(session, TO_SERVER, toServer);
        listen(session, TO_SERVER_REPAIR, toServerRepair);
        connection.start();
        System.out.println("DIS server stand-in: broker " + BROKER_NAME + " on " + BROKER_URL
                + ", config.conf on http://localhost:" + HTTP_PORT + "/config/config.conf");
    }

    /** Accepts only connections that log in with MQ_USER / MQ_PASSWORD. */
    private static Broker authentication(Broker next) {
        return new BrokerFilter(next) {
            @Override
            public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
                if (!MQ_USER.equals(info.getUserName()) || !MQ_PASSWORD.equals(info.getPassword())) {
                    throw new SecurityException("User name [" + info.getUserName() + "] or password is invalid.");
                }
                super.addConnection(context, info);
            }
        };
    }

    private void listen(Session session, String queue, BlockingQueue<String> received) throws JMSException {
        MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
        consumer.setMessageListener(message -> {
            try {
                String text = message instanceof TextMessage ? ((TextMessage) message).getText() : String.valueOf(message);
                System.out.println("[" + queue + "] " + text);
                received.add(text);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        });
    }

    public void stop() throws Exception {
        if (connection != null) {
            connection.close();
        }
        if (http != null) {
            http.stop(0);
        }
        if (broker != null) {
            broker.stop();
            broker.waitUntilStopped();
        }
    }

    /** Sends text to the queue of host (lower-cased, dots as dashes) or to its -repair queue. */
    public static void send(String host, String text, boolean repair) throws JMSException {
        String queue = String.format("Consumer.%s%s.VirtualTopic.hosts",
                host.toLowerCase().replace('.', '-'), repair ? "-repair" : "");
        Connection agentConnection = new ActiveMQConnectionFactory(AGENT_BROKER_URL).createConnection();
        try {
            Session session = agentConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(session.createQueue(queue)).send(session.createTextMessage(text));
        } finally {
            agentConnection.close();
        }
    }

    /**
     * Waits for the next text on to.server (or to.server.repair) that matches; texts that do not
     * match are dropped. Returns null when none came within the timeout.
     */
    public String awaitMessage(boolean repair, Predicate<String> matcher, long timeoutMillis) throws InterruptedException {
        BlockingQueue<String> received = repair ? toServerRepair : toServer;
        long end = System.currentTimeMillis() + timeoutMillis;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            String text = received.poll(left, TimeUnit.MILLISECONDS);
            if (text != null && matcher.test(text)) {
                return text;
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 1 && args[0].equals("serve")) {
            DisServerStandIn standIn = new DisServerStandIn(defaultConfigConf());
            standIn.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    standIn.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            Thread.currentThread().join();
        } else if (args.length >= 3 && args[0].equals("send")) {
            String text = Files.readString(new File(args[2]).toPath(), StandardCharsets.UTF_8);
            send(args[1], text, args.length >= 4 && args[3].equals("repair"));
            System.out.println("Sent " + args[2] + " to " + args[1]);
        } else if (args.length >= 3 && args[0].equals("share")) {
            RepositoryTorrentHost host = new RepositoryTorrentHost(Path.of(args[1]), Path.of(args[2]));
            Runtime.getRuntime().addShutdownHook(new Thread(host::close));
            Thread.currentThread().join();
        } else {
            System.out.println("Usage: DisServerStandIn serve | send <host> <file> [repair] | share <setup-file> <repository-folder>");
        }
    }
}
