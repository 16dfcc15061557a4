package com.mineza.endpoint.jms;

import java.net.ServerSocket;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

/**
 * An Apache ActiveMQ Artemis broker embedded in this JVM, on a free localhost port, without
 * persistence or security; for the tests and the example.
 */
public class EmbeddedBroker implements AutoCloseable {

    private final EmbeddedActiveMQ server = new EmbeddedActiveMQ();
    private final int port;

    public EmbeddedBroker() throws Exception {
        // Binding port 0 gets a free port from the OS. The socket is closed at once so the broker
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server.setConfiguration(
            new ConfigurationImpl()
                .setPersistenceEnabled(false)
                .setSecurityEnabled(false)
                .addAcceptorConfiguration("tcp", serverUrl())
        );
        server.start();
    }

    public int port() {
        return port;
    }

    public String serverUrl() {
        return "tcp://localhost:" + port;
    }

    /**
     * Consumers attached to the queue; 0 while it doesn't exist.
     */
    public int consumerCount(String queueName) {
        var queue = server.getActiveMQServer().locateQueue(queueName);
        return queue == null ? 0 : queue.getConsumerCount();
    }

    /**
     * Messages the broker still holds for the queue, delivered but unacknowledged ones included.
     */
    public long messageCount(String queueName) {
        // Unlike consumerCount, this expects the queue to exist already.
        return server.getActiveMQServer().locateQueue(queueName).getMessageCount();
    }

    /**
     * Client connections the broker holds open.
     */
    public int connectionCount() {
        return server.getActiveMQServer().getConnectionCount();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
