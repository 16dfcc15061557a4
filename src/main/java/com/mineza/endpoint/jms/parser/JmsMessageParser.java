/*
 * Converts messages in both directions between the gateway message model and JMS. On the way out,
 * createJmsMessage builds a text or bytes message, as the producer configuration selects, on the
 * holder's session and sets its ID and correlation ID. On the way in, parseJmsMessage reads the
 * payload from a text or bytes message and builds a gateway message with an ID, the
 * acknowledgement callback and optional tracing attributes. The ID prefix functions are built once
 * in the constructor, so configuration changes after construction have no effect.
 */
package com.mineza.endpoint.jms.parser;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;
import com.mineza.endpoint.jms.factory.JmsProducerFactory;
import com.mineza.endpoint.jms.tracing.TracingAttributesProvider;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.DefaultMessage;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Single;

import jakarta.annotation.Nullable;
import jakarta.jms.BytesMessage;
import jakarta.jms.TextMessage;

import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;

public class JmsMessageParser {

    private static final Logger log = NodeLoggerFactory.getLogger(JmsMessageParser.class);

    /**
     * When null, consumed messages carry no tracing attributes.
     */
    @Nullable
    private final TracingAttributesProvider tracingAttributesProvider;
    private final JmsEndpointConnectorSharedConfiguration.TargetMessageType targetMessageType;
    private final Function<String, String> producerMessageIdTransformation;
    private final Function<String, String> consumerMessageIdTransformation;

    public JmsMessageParser(
        @Nullable TracingAttributesProvider tracingAttributesProvider,
        JmsEndpointConnectorSharedConfiguration.Producer producerConfig,
        JmsEndpointConnectorSharedConfiguration.Consumer consumerConfig
    ) {
        this.tracingAttributesProvider = tracingAttributesProvider;
        targetMessageType = producerConfig.getTargetMessageType();
        // With prefix "gw-", outgoing ID "42" becomes "gw-42"; with the same consumer prefix, an
        // incoming "gw-42" is turned back into "42".
        producerMessageIdTransformation = createPrefixAppender(producerConfig.getMessageIdPrefix());
        consumerMessageIdTransformation = createPrefixStripper(consumerConfig.getMessageIdPrefix());
    }

    /**
     * fromCallable defers all session calls to subscription time and turns any JMSException they
     * throw into the Single's error.
     */
    public Single<jakarta.jms.Message> createJmsMessage(JmsProducerFactory.JmsProducerHolder holder, Message message) {
        return Single.fromCallable(() -> {
            jakarta.jms.Message jmsMessage =
                switch (targetMessageType) {
                    case TEXT -> holder.session().createTextMessage(message.content().toString());
                    case BYTES -> {
                        BytesMessage bytesMessage = holder.session().createBytesMessage();
                        bytesMessage.writeBytes(message.content().getBytes());
                        yield bytesMessage;
                    }
                };

            // Transform message ID before setting it on the JMS message
            String messageId = producerMessageIdTransformation.apply(message.id());
            jmsMessage.setJMSMessageID(messageId);
            jmsMessage.setJMSCorrelationID(message.correlationId());
            return jmsMessage;
        });
    }

    public Single<Message> parseJmsMessage(
        JmsConsumerFactory.JmsConsumerHolder consumerHolder,
        jakarta.jms.Message jmsMessage,
        Runnable ackRunnable
    ) {
        return parsePayloadFromJmsMessage(jmsMessage)
            .map(payload -> {
                // A null JMS message ID stays null through both the identity function and the
                // prefix stripper.
                String messageId = consumerMessageIdTransformation.apply(jmsMessage.getJMSMessageID());
                return DefaultMessage
                    .builder()
                    .content(payload)
                    .ackRunnable(ackRunnable)
                    .tracingAttributes(createTracingAttributesFromJmsMessage(consumerHolder, jmsMessage))
                    .id(messageId)
                    .build();
            });
    }

    /**
     * Any message type other than text or bytes throws at call time rather than as an error signal
     * of the returned Single.
     */
    private static Single<Buffer> parsePayloadFromJmsMessage(jakarta.jms.Message jmsMessage) {
        return switch (jmsMessage) {
            case TextMessage m -> Single.fromCallable(() -> Buffer.buffer(m.getText()));
            case BytesMessage m -> readBytesFromJmsMessage(m);
            default -> throw new RuntimeException("Unsupported JMS message type: " + jmsMessage.getClass().getName());
        };
    }

    private static Single<Buffer> readBytesFromJmsMessage(BytesMessage bytesMessage) {
        return Single.fromCallable(() -> {
            // reset puts the body into read-only mode at its start, which getBodyLength and
            // readBytes need, and makes a body that was already read readable again.
            bytesMessage.reset();
            long length = bytesMessage.getBodyLength();
            // Java arrays are indexed by int, so a body longer than Integer.MAX_VALUE bytes cannot
            // be copied and is rejected.
            if (length > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Message too large");
            }
            byte[] data = new byte[(int) length];
            bytesMessage.readBytes(data);
            return Buffer.buffer(data);
        });
    }

    private Map<String, String> createTracingAttributesFromJmsMessage(
        JmsConsumerFactory.JmsConsumerHolder consumerHolder,
        jakarta.jms.Message jmsMessage
    ) {
        if (tracingAttributesProvider == null) {
            return null;
        }
        return tracingAttributesProvider.createTracingAttributesFromJmsMessage(consumerHolder, jmsMessage);
    }

    /**
     * A null or empty prefix gives the identity function, so IDs pass through unchanged.
     */
    private static @NonNull Function<String, String> createPrefixAppender(@Nullable String prefix) {
        return StringUtils.isNotEmpty(prefix) ? originalValue -> prefix + originalValue : Function.identity();
    }

    private static @NonNull Function<String, String> createPrefixStripper(@Nullable String prefix) {
        // Removal is case-sensitive and only at the start: with prefix "gw-", "gw-42" becomes "42"
        // while "42" and "x-gw-42" stay as they are.
        return StringUtils.isNotEmpty(prefix) ? originalValue -> Strings.CS.removeStart(originalValue, prefix) : Function.identity();
    }
}
