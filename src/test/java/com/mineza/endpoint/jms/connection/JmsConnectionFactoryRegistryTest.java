/*
 * Checks the registry's connection factory lookup against the broker that BrokerTest provides. A
 * known Artemis factory class yields the broker's host and port, the requested API version and a
 * factory that really connects. An unknown class name ends in a RuntimeException.
 */
package com.mineza.endpoint.jms.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.endpoint.jms.BrokerTest;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionMetadata;

import jakarta.jms.Connection;

import org.junit.jupiter.api.Test;

class JmsConnectionFactoryRegistryTest extends BrokerTest {

    @Test
    void artemisLookupOpensConnectionToBroker() throws Exception {
        var result = lookup(JmsApiVersion.V2_0);

        assertEquals(new JmsConnectionMetadata("localhost", broker.port()), result.connectionMetadata());
        assertEquals(JmsApiVersion.V2_0, result.jmsApiVersion());
        // Creating and starting a real connection, closed again by try-with-resources, shows that
        // the looked-up factory reaches the broker and was not merely built.
        try (Connection connection = result.connectionFactory().createConnection()) {
            connection.start();
        }
    }

    @Test
    void unknownClassNameFails() {
        RuntimeException error = assertThrows(
            RuntimeException.class,
            () -> JmsConnectionFactoryRegistry.lookupConnectionFactory(
                configuration("com.example.UnknownFactory", JmsApiVersion.V3_0),
                new JmsEndpointConnectorSharedConfiguration()
            )
        );
        // The class name is looked for in the cause's message, so the registry is expected to wrap
        // the underlying failure rather than throw it bare.
        assertTrue(error.getCause().getMessage().contains("com.example.UnknownFactory"));
    }
}
