/*
 * Builds JMS producers for a named queue or topic on top of the shared connection supplied by the
 * connection factory. Each obtain method asks for that connection, opens a session on it, resolves
 * the destination through the given function, creates a MessageProducer and wraps connection,
 * session and a sender in a JmsProducerHolder. The holder is what callers close: closing it always
 * closes the session and also closes the connection when it is not shared. The kind of sender
 * depends on the JMS API version reported by the connection holder.
 */
package com.mineza.endpoint.jms.factory;

import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.connection.JmsConnectionHolder;
import com.mineza.endpoint.jms.sender.AsyncJmsMessageSenderWithFallback;
import com.mineza.endpoint.jms.sender.JmsMessageSender;
import com.mineza.endpoint.jms.sender.SyncJmsMessageSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Single;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.util.function.BiFunction;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

@AllArgsConstructor
public class JmsProducerFactory {

    private static final Logger log = NodeLoggerFactory.getLogger(JmsProducerFactory.class);

    private final JmsConnectionFactory connectionFactory;

    /**
     * The producer spec built here is only used for the log line written when session creation
     * fails.
     */
    public Single<JmsProducerHolder> obtainQueueProducer(String queueName) {
        ProducerSpec producerSpec = createProducerSpec(queueName);
        return connectionFactory
            .obtainSharedConnection()
            .flatMap(sharedConnection -> createProducer(queueName, sharedConnection, producerSpec, JmsDestinationFactory::createQueueOnSession));
    }

    public Single<JmsProducerHolder> obtainTopicProducer(String topicName) {
        ProducerSpec producerSpec = createProducerSpec(topicName);
        return connectionFactory
            .obtainSharedConnection()
            .flatMap(sharedConnection -> createProducer(topicName, sharedConnection, producerSpec, JmsDestinationFactory::createTopicOnSession));
    }

    /**
     * Steps run in order: session, then destination, then producer, then holder. If the
     * destination lookup or producer creation fails, the session just opened is closed so it does
     * not stay open on the connection; the connection itself is left to its holder.
     */
    private static Single<JmsProducerHolder> createProducer(
        String destinationName,
        JmsConnectionHolder connectionHolder,
        ProducerSpec producerSpec,
        BiFunction<String, Session, Single<? extends Destination>> destinationProvider
    ) {
        return createSession(connectionHolder, producerSpec)
            .flatMap(session ->
                destinationProvider
                    .apply(destinationName, session)
                    .map(session::createProducer)
                    .map(producer -> new JmsProducerHolder(connectionHolder, session, producer))
                    .doOnError(e -> session.close())
            );
    }

    /**
     * The session is not transacted and uses automatic acknowledgement; a failure is logged
     * together with the spec and still passed on as the Single's error.
     */
    private static Single<Session> createSession(JmsConnectionHolder connectionHolder, ProducerSpec producerSpec) {
        return connectionHolder
            .getConnection()
            .map(connection -> connection.createSession(false, Session.AUTO_ACKNOWLEDGE))
            .doOnError(throwable -> log.error("Unable to create JMS session for producer: {}", producerSpec, throwable));
    }

    private static ProducerSpec createProducerSpec(String destinationName) {
        return new ProducerSpec(destinationName, false);
    }

    protected record ProducerSpec(String destinationName, boolean isTopic) {}

    /**
     * Owns the session and, for a non-shared connection, the connection, so one holder is meant to
     * be closed once when its producer is no longer needed.
     */
    public record JmsProducerHolder(JmsConnectionHolder connectionHolder, Session session, JmsMessageSender sender)
        implements AutoCloseable {
        /**
         * Lets the factory pass a raw MessageProducer and derives the sender from the connection's
         * API version.
         */
        JmsProducerHolder(JmsConnectionHolder connectionHolder, Session session, MessageProducer producer) {
            this(connectionHolder, session, createSender(producer, connectionHolder.getJmsApiVersion()));
        }

        @Override
        public void close() {
            try {
                session.close();
            } catch (JMSException e) {
                log.warn("Unable to close JMS session", e);
            } finally {
                // Runs in finally so a non-shared connection is closed even when closing the
                // session throws; a shared connection is left open for its other users.
                if (!connectionHolder.isSharedConnection()) {
                    connectionHolder.close();
                }
            }
        }

        /**
         * JMS 1.1 has no asynchronous send with a CompletionListener, so only the blocking sender
         * is used there; later versions try async first and keep the sync sender as fallback.
         */
        private static JmsMessageSender createSender(MessageProducer producer, JmsApiVersion jmsApiVersion) {
            SyncJmsMessageSender syncSender = new SyncJmsMessageSender(producer);
            if (jmsApiVersion == JmsApiVersion.V1_1) {
                return syncSender;
            }
            return new AsyncJmsMessageSenderWithFallback(producer, syncSender);
        }
    }
}
