/*
 * Builds JMS consumers for queues and topics, each returned together with its session and
 * connection holder. Every path takes a holder from JmsConnectionFactory, opens a non-transacted
 * session with the requested acknowledge mode, resolves the destination on it and creates the
 * consumer; a failure after the session exists closes that session. Queue consumers always use the
 * shared connection, while topic consumers use an exclusive one whenever a client id is given or a
 * durable subscription needs one. Closing the returned holder closes the session and, for an
 * exclusive connection, the connection too.
 */
package com.mineza.endpoint.jms.factory;

import com.mineza.endpoint.jms.connection.JmsConnectionHolder;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.Single;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.Optional;
import java.util.UUID;

import lombok.CustomLog;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@CustomLog
@RequiredArgsConstructor
public class JmsConsumerFactory {

    private final JmsConnectionFactory connectionFactory;

    public Single<JmsConsumerHolder> obtainQueueConsumer(String queueName, int ackMode) {
        ConsumerSpec consumerSpec = createQueueConsumerSpec(queueName, ackMode);

        return connectionFactory
            .obtainSharedConnection()
            .flatMap(connectionHolder -> createQueueConsumer(queueName, connectionHolder, consumerSpec));
    }

    public Single<JmsConsumerHolder> obtainTopicConsumer(
        String topicName,
        int ackMode,
        boolean durableSubscription,
        String clientId
    ) {
        // Only a durable subscription gets a generated id: with a null client id, durable true
        // yields a random UUID and an exclusive connection, while durable false stays null and
        // uses the shared connection. Each durable call without an id therefore subscribes under a
        // new name.
        String effectiveClientId = Optional
            .ofNullable(clientId)
            .orElseGet(() -> fallbackClientId(durableSubscription));

        ConsumerSpec consumerSpec =
            createTopicConsumerSpec(topicName, ackMode, durableSubscription, effectiveClientId);

        // A client id can only be set on a dedicated connection
        Single<JmsConnectionHolder> connectionSingle = (effectiveClientId != null)
            ? connectionFactory.obtainExclusiveConnection(effectiveClientId)
            : connectionFactory.obtainSharedConnection();

        // An exclusive connection is closed when no consumer holder is made to close it; close
        // leaves a shared one open.
        return connectionSingle.flatMap(connectionHolder ->
            (durableSubscription
                ? createDurableTopicConsumer(topicName, connectionHolder, consumerSpec)
                : createNonDurableTopicConsumer(topicName, connectionHolder, consumerSpec))
                .doOnError(e -> connectionHolder.close())
        );
    }

    private static Single<JmsConsumerHolder> createQueueConsumer(
        String queueName,
        JmsConnectionHolder connectionHolder,
        ConsumerSpec consumerSpec
    ) {
        // doOnError here covers queue lookup and consumer creation; a failed session creation
        // leaves no session to close.
        return createSession(connectionHolder, consumerSpec)
            .flatMap(session ->
                JmsDestinationFactory.createQueueOnSession(queueName, session)
                    .map(session::createConsumer)
                    .map(consumer -> new JmsConsumerHolder(connectionHolder, session, consumer))
                    .doOnError(e -> session.close())
            );
    }

    private static Single<JmsConsumerHolder> createNonDurableTopicConsumer(
        String topicName,
        JmsConnectionHolder connectionHolder,
        ConsumerSpec consumerSpec
    ) {
        return createSession(connectionHolder, consumerSpec)
            .flatMap(session ->
                JmsDestinationFactory.createTopicOnSession(topicName, session)
                    .map(session::createConsumer)
                    .map(consumer -> new JmsConsumerHolder(connectionHolder, session, consumer))
                    .doOnError(e -> session.close())
            );
    }

    /**
     * The spec's client id also serves as the durable subscription name, so with a generated UUID
     * the connection's client id and the subscription name are the same value.
     */
    private static Single<JmsConsumerHolder> createDurableTopicConsumer(
        String topicName,
        JmsConnectionHolder connectionHolder,
        ConsumerSpec consumerSpec
    ) {
        return createSession(connectionHolder, consumerSpec)
            .flatMap(session ->
                JmsDestinationFactory.createTopicOnSession(topicName, session)
                    .map(topic -> session.createDurableConsumer(topic, consumerSpec.clientId))
                    .map(consumer -> new JmsConsumerHolder(connectionHolder, session, consumer))
                    .doOnError(e -> session.close())
            );
    }

    private static Single<Session> createSession(
        JmsConnectionHolder connectionHolder,
        ConsumerSpec consumerSpec
    ) {
        // The session is created on whichever thread emits the connection: the caller's when it is
        // cached, the Vert.x context after a fresh open. Passing false makes it non-transacted, so
        // ackMode decides acknowledgement.
        return connectionHolder
            .getConnection()
            .map(connection -> connection.createSession(false, consumerSpec.ackMode))
            .doOnError(e -> log.error("Unable to create JMS session for consumer: {}", consumerSpec, e));
    }

    private static ConsumerSpec createQueueConsumerSpec(String queueName, int ackMode) {
        return new ConsumerSpec(queueName, false, ackMode, false, null);
    }

    private static ConsumerSpec createTopicConsumerSpec(
        String topicName,
        int ackMode,
        boolean durableSubscription,
        String clientId
    ) {
        return new ConsumerSpec(topicName, false, ackMode, durableSubscription, clientId);
    }

    private static @Nullable String fallbackClientId(boolean durableSubscription) {
        return durableSubscription
            ? UUID.randomUUID().toString()
            : null;
    }

    public record JmsConsumerHolder(
        JmsConnectionHolder connectionHolder,
        Session session,
        MessageConsumer consumer
    ) implements AutoCloseable {

        public void attachMessageListenerEmittingTo(
            @NonNull FlowableEmitter<Message> emitter
        ) throws JMSException {
            // Runs on the provider's delivery thread; once the subscriber cancels, messages are
            // dropped without being emitted, and the listener stays set until the session is
            // closed.
            consumer.setMessageListener(jmsMessage -> {
                if (emitter.isCancelled()) {
                    return;
                }

                emitter.onNext(jmsMessage);
            });
        }

        @Override
        public void close() {
            try {
                session.close();
            } catch (JMSException e) {
                log.warn("Unable to close JMS session", e);
            } finally {
                // In finally so an exclusive connection is released even when closing the session
                // fails.
                if (!connectionHolder.isSharedConnection()) {
                    connectionHolder.close();
                }
            }
        }
    }

    /**
     * Carries the destination, ack mode, durability and client id into session and consumer
     * creation, and is printed in the session error log.
     */
    protected record ConsumerSpec(
        String destinationName,
        boolean isTopic,
        int ackMode,
        boolean durableSubscription,
        String clientId
    ) { }
}
