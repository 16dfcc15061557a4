package com.mineza.endpoint.jms.connection.provider;

/**
 * Broker address for tracing; a null host or a port of 0 or less means unknown.
 */
public record JmsConnectionMetadata(String serverHost, int serverPort) {}
