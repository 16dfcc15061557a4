/*
 * Builds the tracing attribute map for a message received through a JMS consumer. The map gets
 * fixed receive and system values and the destination name. It adds server host and port from the
 * connection metadata when they are usable, then the message, correlation and client ids. Each JMS
 * lookup catches JMSException, logs it and yields null, so a bad header does not stop the
 * attribute map from being built.
 */
package com.mineza.endpoint.jms.tracing;

import com.mineza.endpoint.jms.connection.provider.JmsConnectionMetadata;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;

import io.gravitee.gateway.reactive.api.tracing.message.TracingMessageAttribute;
import io.gravitee.gateway.reactive.api.tracing.message.TracingMessageOperationType;
import io.gravitee.node.logging.NodeLoggerFactory;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Queue;
import jakarta.jms.Topic;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;

public class TracingAttributesProvider {

    private static final Logger log = NodeLoggerFactory.getLogger(TracingAttributesProvider.class);

    public static final String JMS_MESSAGING_SYSTEM_TRACING_ID = "jms";

    public Map<String, String> createTracingAttributesFromJmsMessage(JmsConsumerFactory.JmsConsumerHolder consumerHolder, Message jmsMessage) {
        // HashMap accepts null values, so lookups that fail or return null are stored as null
        // entries rather than throwing.
        final Map<String, String> tracingAttributes = new HashMap<>();

        tracingAttributes.put(TracingMessageAttribute.MESSAGING_OPERATION_NAME.key(), TracingMessageOperationType.RECEIVE.value());
        tracingAttributes.put(TracingMessageAttribute.MESSAGING_OPERATION_TYPE.key(), TracingMessageOperationType.RECEIVE.value());
        tracingAttributes.put(TracingMessageAttribute.MESSAGING_SYSTEM.key(), JMS_MESSAGING_SYSTEM_TRACING_ID);
        tracingAttributes.put(TracingMessageAttribute.MESSAGING_DESTINATION_NAME.key(), parseDestinationName(jmsMessage));

        // Connection metadata may be null; in that case neither server address nor port is added.
        JmsConnectionMetadata connectionMetadata = consumerHolder.connectionHolder().getConnectionMetadata();
        Optional.ofNullable(connectionMetadata)
            .ifPresent(metadata -> {
                // A null or empty host is skipped, and a port of zero or below is left out; for
                // example, port 0 adds no SERVER_PORT entry while port 61616 adds "61616".
                if (metadata.serverHost() != null && !metadata.serverHost().isEmpty()) {
                    tracingAttributes.put(TracingMessageAttribute.SERVER_ADDRESS.key(), metadata.serverHost());
                }
                if (metadata.serverPort() > 0) {
                    tracingAttributes.put(TracingMessageAttribute.SERVER_PORT.key(), String.valueOf(metadata.serverPort()));
                }
            });

        tracingAttributes.put(TracingMessageAttribute.MESSAGING_MESSAGE_ID.key(), getMessageID(jmsMessage));
        tracingAttributes.put(TracingMessageAttribute.MESSAGING_MESSAGE_CONVERSATION_ID.key(), getCorrelationID(jmsMessage));
        tracingAttributes.put(TracingMessageAttribute.MESSAGING_CLIENT_ID.key(), consumerHolder.connectionHolder().getClientId());
        return tracingAttributes;
    }

    /**
     * Returns null on JMSException so the caller still stores the key, with a null value.
     */
    private static String getCorrelationID(Message jmsMessage) {
        try {
            return jmsMessage.getJMSCorrelationID();
        } catch (JMSException e) {
            log.error("Unable to parse correlationId from JMS message", e);
            return null;
        }
    }

    /**
     * Same pattern as the correlation id: a provider failure is logged and turned into null.
     */
    private static String getMessageID(Message jmsMessage) {
        try {
            return jmsMessage.getJMSMessageID();
        } catch (JMSException e) {
            log.error("Unable to parse messageId from JMS message", e);
            return null;
        }
    }

    private static String parseDestinationName(Message jmsMessage) {
        try {
            final Destination destination = jmsMessage.getJMSDestination();
            // Pattern switch on the destination type: queue and topic names are read directly, and
            // any other implementation is logged and labelled "unsupported".
            return switch (destination) {
                case Queue q -> q.getQueueName();
                case Topic t -> t.getTopicName();
                default -> {
                    log.warn("Unsupported destination type: {}", destination.getClass().getName());
                    yield "unsupported";
                }
            };
        } catch (JMSException e) {
            log.error("Unable to parse JMS destination from JMS message", e);
            return null;
        }
    }
}
