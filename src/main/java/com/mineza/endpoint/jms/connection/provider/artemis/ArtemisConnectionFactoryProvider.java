package com.mineza.endpoint.jms.connection.provider.artemis;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionFactoryProvider;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionFactoryWithMetadata;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionMetadata;

import java.net.URI;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;

/**
 * Provider for the Apache ActiveMQ Artemis Jakarta client, which speaks every JMS API version.
 */
public class ArtemisConnectionFactoryProvider implements JmsConnectionFactoryProvider {

    @Override
    public String getFQCN() {
        // The test configurations use this same class name as connectionFactoryClassName.
        return ActiveMQConnectionFactory.class.getName();
    }

    @Override
    public JmsApiVersion[] getApiVersions() {
        // All three versions map to this one provider.
        return JmsApiVersion.values();
    }

    @Override
    public JmsConnectionFactoryWithMetadata createConnectionFactory(
        JmsEndpointConnectorConfiguration configuration,
        JmsEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        // Host and port come from the server URL, e.g. tcp://localhost:61616; a URL without a
        // port gives -1, which tracing treats as unknown.
        URI serverUri = URI.create(configuration.getServerUrl());
        // The URL is parsed before the factory is built, so a malformed URL throws
        // IllegalArgumentException and no factory is created. Both the factory and the metadata
        // come from the same string.
        return new JmsConnectionFactoryWithMetadata(
            new ActiveMQConnectionFactory(configuration.getServerUrl()),
            new JmsConnectionMetadata(serverUri.getHost(), serverUri.getPort())
        );
    }
}
