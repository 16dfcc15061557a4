package com.mineza.endpoint.jms.connection.provider;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;

/**
 * Creates the connection factory of one JMS provider; implementations are found through
 * {@link java.util.ServiceLoader} and registered for every API version they declare.
 */
public interface JmsConnectionFactoryProvider {

    /**
     * Fully qualified class name of the connection factory this provider creates.
     */
    String getFQCN();

    /**
     * The provider is registered under each version listed here.
     */
    JmsApiVersion[] getApiVersions();

    /**
     * This runs on every lookup, not once per provider. Errors thrown by an implementation
     * propagate to the flow that needed the connection.
     */
    JmsConnectionFactoryWithMetadata createConnectionFactory(
        JmsEndpointConnectorConfiguration configuration,
        JmsEndpointConnectorSharedConfiguration sharedConfiguration
    );
}
