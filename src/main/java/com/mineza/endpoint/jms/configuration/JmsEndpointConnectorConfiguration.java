package com.mineza.endpoint.jms.configuration;

import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorConfiguration;

import lombok.Getter;
import lombok.Setter;

/**
 * Endpoint configuration read from the endpoint's JSON: which connection factory to use, for which
 * JMS API version, and the broker it connects to.
 */
@Getter
@Setter
public class JmsEndpointConnectorConfiguration implements EndpointConnectorConfiguration {

    private String connectionFactoryClassName;
    /**
     * With V1_1, messages are published through the synchronous sender.
     */
    private JmsApiVersion apiVersion;
    /**
     * The Artemis provider parses this as a URI, so it must be a valid URI; a null value fails
     * there.
     */
    private String serverUrl;
}
