/*
 * Turns the endpoint's two JSON strings into a fully wired JmsEndpointConnector. One
 * JmsConnectionFactory, holding a lookup supplier and an empty connection holder, is handed to
 * both the consumer factory and the producer factory. The parser gets the shared configuration's
 * producer and consumer parts. Because the registry lookup sits behind a supplier, an unknown
 * factory class still yields a connector, and its error surfaces only in the flows, as the lookup
 * test checks.
 */
package com.mineza.endpoint.jms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.connection.JmsConnectionFactoryRegistry;
import com.mineza.endpoint.jms.factory.JmsConnectionFactory;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;
import com.mineza.endpoint.jms.factory.JmsProducerFactory;
import com.mineza.endpoint.jms.parser.JmsMessageParser;
import com.mineza.endpoint.jms.strategy.impl.DefaultQosStrategyFactory;
import com.mineza.endpoint.jms.tracing.TracingAttributesProvider;

import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.connector.endpoint.async.EndpointAsyncConnectorFactory;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.qos.Qos;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.CustomLog;

/**
 * The plugin's entry point: the gateway creates one connector per endpoint from its JSON
 * configuration.
 */
@CustomLog
public class JmsEndpointConnectorFactory implements EndpointAsyncConnectorFactory<JmsEndpointConnector> {

    /**
     * Jackson's default mapper fails on unknown properties, so a misspelled JSON key is a
     * JsonProcessingException here and the connector is null.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @Override
    public Set<ConnectorMode> supportedModes() {
        // Delegates to the connector's constants so both report identical sets.
        return JmsEndpointConnector.SUPPORTED_MODES;
    }

    @Override
    public Set<Qos> supportedQos() {
        return JmsEndpointConnector.SUPPORTED_QOS;
    }

    /**
     * Gives each connector its own connection factory, so the shared connection is shared by the
     * consumers and producers of one endpoint only. Returns null when the configuration can't be
     * read.
     */
    @Override
    public JmsEndpointConnector createConnector(DeploymentContext deploymentContext, String configuration, String sharedConfiguration) {
        try {
            // Keys missing from the JSON leave their fields null; the lookup test's configuration
            // has no serverUrl.
            JmsEndpointConnectorConfiguration connectorConfiguration =
                OBJECT_MAPPER.readValue(configuration, JmsEndpointConnectorConfiguration.class);
            JmsEndpointConnectorSharedConfiguration connectorSharedConfiguration =
                OBJECT_MAPPER.readValue(sharedConfiguration, JmsEndpointConnectorSharedConfiguration.class);

            // The supplier captures both configurations and runs the registry lookup on demand.
            JmsConnectionFactory connectionFactory = new JmsConnectionFactory(
                () -> JmsConnectionFactoryRegistry.lookupConnectionFactory(connectorConfiguration, connectorSharedConfiguration),
                new AtomicReference<>()
            );

            return new JmsEndpointConnector(
                connectorSharedConfiguration,
                new JmsConsumerFactory(connectionFactory),
                new JmsProducerFactory(connectionFactory),
                new DefaultQosStrategyFactory(),
                new JmsMessageParser(
                    new TracingAttributesProvider(),
                    connectorSharedConfiguration.getProducer(),
                    connectorSharedConfiguration.getConsumer()
                )
            );
        } catch (JsonProcessingException e) {
            log.error("Unable to read the JMS endpoint configuration", e);
            // The gateway gets null instead of an exception; the error is only logged.
            return null;
        }
    }
}
