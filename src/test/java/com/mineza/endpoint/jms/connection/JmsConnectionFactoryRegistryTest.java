package com.mineza.endpoint.jms.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.endpoint.jms.EmbeddedBroker;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionMetadata;

import jakarta.jms.Connection;

import org.junit.jupiter.api.Test;

class JmsConnectionFactoryRegistryTest {

    static final String ARTEMIS = "org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory";

    static JmsEndpointConnectorConfiguration configuration(String className, JmsApiVersion apiVersion, String serverUrl) {
        JmsEndpointConnectorConfiguration configuration = new JmsEndpointConnectorConfiguration();
        configuration.setConnectionFactoryClassName(className);
        configuration.setApiVersion(apiVersion);
        configuration.setServerUrl(serverUrl);
        return configuration;
    }

    @Test
    void artemisLookupOpensConnectionToBroker() throws Exception {
        try (EmbeddedBroker broker = new EmbeddedBroker()) {
            var result = JmsConnectionFactoryRegistry.lookupConnectionFactory(
                configuration(ARTEMIS, JmsApiVersion.V2_0, broker.serverUrl()),
                new JmsEndpointConnectorSharedConfiguration()
            );

            assertEquals(new JmsConnectionMetadata("localhost", broker.port()), result.connectionMetadata());
            assertEquals(JmsApiVersion.V2_0, result.jmsApiVersion());
            try (Connection connection = result.connectionFactory().createConnection()) {
                connection.start();
            }
        }
    }

    @Test
    void unknownClassNameFails() {
        RuntimeException error = assertThrows(
            RuntimeException.class,
            () -> JmsConnectionFactoryRegistry.lookupConnectionFactory(
                configuration("com.example.UnknownFactory", JmsApiVersion.V3_0, "tcp://localhost:1"),
                new JmsEndpointConnectorSharedConfiguration()
            )
        );
        assertTrue(error.getCause().getMessage().contains("com.example.UnknownFactory"));
    }
}
