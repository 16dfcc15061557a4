/*
 * Binds the endpoint group's JSON to consumer and producer settings through Lombok getters and
 * setters, with defaults for keys the JSON leaves out.
 */
package com.mineza.endpoint.jms.configuration;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorSharedConfiguration;

import lombok.Getter;
import lombok.Setter;

/**
 * Shared configuration read from the endpoint group's JSON; consumer and producer are never null,
 * since the message parser reads both.
 */
@Getter
@Setter
public class JmsEndpointConnectorSharedConfiguration implements EndpointConnectorSharedConfiguration {

    /**
     * If the consumer or producer key is absent, these instances are kept, and their destination
     * fields are then null.
     */
    private Consumer consumer = new Consumer();
    private Producer producer = new Producer();

    @Getter
    @Setter
    public static class Consumer {

        private DestinationType destinationType;
        private String destinationName;
        /**
         * False unless the JSON sets it.
         */
        private boolean durableSubscription;
        private String messageIdPrefix;
    }

    @Getter
    @Setter
    public static class Producer {

        private DestinationType destinationType;
        private String destinationName;
        /**
         * A producer JSON without targetMessageType sends text messages.
         */
        private TargetMessageType targetMessageType = TargetMessageType.TEXT;
        private String messageIdPrefix;
    }

    public enum TargetMessageType {
        TEXT,
        BYTES
    }

    public enum DestinationType {
        QUEUE,
        TOPIC
    }
}
