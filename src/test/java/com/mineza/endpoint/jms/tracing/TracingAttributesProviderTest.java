/*
 * Checks the tracing attributes that TracingAttributesProvider derives from a received JMS message
 * and the consumer holder it came through. The destination name, message ID, correlation ID as
 * conversation ID, the holder's client ID and the "receive" operation are all expected. Server
 * address and port come from the connection metadata. They are left out when that metadata is null
 * or has an empty host and port -1.
 */
package com.mineza.endpoint.jms.tracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.connection.JmsConnectionHolder;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionMetadata;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;

import io.gravitee.gateway.reactive.api.tracing.message.TracingMessageAttribute;

import jakarta.jms.Destination;
import jakarta.jms.Message;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.apache.activemq.artemis.jms.client.ActiveMQQueue;
import org.apache.activemq.artemis.jms.client.ActiveMQTopic;
import org.junit.jupiter.api.Test;

class TracingAttributesProviderTest {

    static Map<String, String> attributes(JmsConnectionMetadata metadata, Destination destination) {
        // The connection is null, so the provider must build everything from the holder's metadata
        // and its client ID "client-7" alone.
        var connectionHolder = new JmsConnectionHolder(null, "factory", JmsApiVersion.V3_0, metadata, "client-7");
        Message message = (Message) Proxy.newProxyInstance(
            Message.class.getClassLoader(),
            new Class<?>[] { Message.class },
            (proxy, method, args) -> switch (method.getName()) {
                case "getJMSDestination" -> destination;
                case "getJMSMessageID" -> "ID:1";
                case "getJMSCorrelationID" -> "conversation-1";
                default -> null;
            }
        );
        return new TracingAttributesProvider()
            .createTracingAttributesFromJmsMessage(new JmsConsumerFactory.JmsConsumerHolder(connectionHolder, null, null), message);
    }

    static String get(Map<String, String> attributes, TracingMessageAttribute attribute) {
        // The provider's map is keyed by each attribute's key() string, not by the enum constant.
        return attributes.get(attribute.key());
    }

    @Test
    void receivedMessageAttributes() {
        var fromQueue = attributes(new JmsConnectionMetadata("broker.local", 61616), new ActiveMQQueue("orders"));

        assertEquals("orders", get(fromQueue, TracingMessageAttribute.MESSAGING_DESTINATION_NAME));
        assertEquals("broker.local", get(fromQueue, TracingMessageAttribute.SERVER_ADDRESS));
        // The port comes back as the string "61616", since every attribute value in the map is a
        // string.
        assertEquals("61616", get(fromQueue, TracingMessageAttribute.SERVER_PORT));
        assertEquals("ID:1", get(fromQueue, TracingMessageAttribute.MESSAGING_MESSAGE_ID));
        assertEquals("conversation-1", get(fromQueue, TracingMessageAttribute.MESSAGING_MESSAGE_CONVERSATION_ID));
        assertEquals("client-7", get(fromQueue, TracingMessageAttribute.MESSAGING_CLIENT_ID));
        assertEquals("receive", get(fromQueue, TracingMessageAttribute.MESSAGING_OPERATION_TYPE));

        // With null metadata a topic still yields its name, "news", so the destination name does
        // not depend on the metadata.
        var fromTopic = attributes(null, new ActiveMQTopic("news"));
        assertEquals("news", get(fromTopic, TracingMessageAttribute.MESSAGING_DESTINATION_NAME));
    }

    @Test
    void serverAddressAndPortOnlyWhenKnown() {
        // A null metadata and one with an empty host and port -1 both count as unknown. In either
        // case the keys are absent altogether, not merely empty.
        for (JmsConnectionMetadata unknown : new JmsConnectionMetadata[] { null, new JmsConnectionMetadata("", -1) }) {
            var attributes = attributes(unknown, new ActiveMQQueue("orders"));
            assertFalse(attributes.containsKey(TracingMessageAttribute.SERVER_ADDRESS.key()));
            assertFalse(attributes.containsKey(TracingMessageAttribute.SERVER_PORT.key()));
        }
    }
}
