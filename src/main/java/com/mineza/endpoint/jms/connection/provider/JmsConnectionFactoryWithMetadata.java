/*
 * Pairs a JMS connection factory with the broker address used for tracing.
 */
package com.mineza.endpoint.jms.connection.provider;

import jakarta.jms.ConnectionFactory;

public record JmsConnectionFactoryWithMetadata(ConnectionFactory connectionFactory, JmsConnectionMetadata connectionMetadata) {}
