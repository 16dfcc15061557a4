package com.mineza.endpoint.jms.configuration.connection;

/**
 * JMS API version spoken by the connection factory; V1_1 has no async send.
 */
public enum JmsApiVersion {
    /**
     * Producers for this version send synchronously, since it has no async send.
     */
    V1_1,
    V2_0,
    V3_0
}
