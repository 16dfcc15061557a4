/*
 * Unit-tests JmsMessageParser on JMS messages faked with dynamic proxies, with no broker involved.
 * An ID lacking the configured "ID:" consumer prefix passes through unchanged, with the text body
 * as the content. An ObjectMessage is refused.
 */
package com.mineza.endpoint.jms.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.strategy.QosStrategy;

import jakarta.jms.Message;
import jakarta.jms.ObjectMessage;
import jakarta.jms.TextMessage;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class JmsMessageParserTest {

    static JmsMessageParser parser() {
        var consumer = new JmsEndpointConnectorSharedConfiguration.Consumer();
        consumer.setMessageIdPrefix("ID:");
        return new JmsMessageParser(null, new JmsEndpointConnectorSharedConfiguration.Producer(), consumer);
    }

    /**
     * Builds a proxy of the given JMS message interface. It answers getJMSMessageID with id,
     * getText with "body", and every other call with null.
     */
    static <T extends Message> T message(Class<T> type, String id) {
        return type.cast(
            Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class<?>[] { type },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getJMSMessageID" -> id;
                    case "getText" -> "body";
                    default -> null;
                }
            )
        );
    }

    @Test
    void idWithoutTheConsumerPrefixIsLeftAsItIs() {
        var message = parser().parseJmsMessage(null, message(TextMessage.class, "plain-42"), QosStrategy.doNothing).blockingGet();

        assertEquals("plain-42", message.id());
        assertEquals("body", message.content().toString());
    }

    @Test
    void unsupportedMessageTypeIsRefused() {
        // No blockingGet is called here, so the RuntimeException must come from parseJmsMessage
        // itself, before any Single is returned.
        assertThrows(
            RuntimeException.class,
            () -> parser().parseJmsMessage(null, message(ObjectMessage.class, "ID:1"), QosStrategy.doNothing)
        );
    }
}
