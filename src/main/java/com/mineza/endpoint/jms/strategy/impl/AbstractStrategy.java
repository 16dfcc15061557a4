/*
 * Base for the QoS strategies: each subclass picks a JMS session acknowledge mode and delegates
 * here, where that mode goes to the shared consumer factory for the configured destination.
 */
package com.mineza.endpoint.jms.strategy.impl;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;
import com.mineza.endpoint.jms.strategy.QosStrategy;

import io.reactivex.rxjava3.core.Single;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;

/**
 * Shared base class for all QoS strategies.
 * <p>
 * Each strategy picks the JMS session acknowledge mode used to obtain its consumer.
 */
@AllArgsConstructor
public abstract class AbstractStrategy implements QosStrategy {

    private final JmsConsumerFactory consumerFactory;

    protected Single<JmsConsumerFactory.JmsConsumerHolder> obtainConsumer(
        JmsEndpointConnectorSharedConfiguration.Consumer consumerConfig,
        Supplier<String> clientIdProvider,
        int ackMode
    ) {
        // Both branches forward the same acknowledge mode, so the subclass's choice applies to
        // queues and topics alike.
        return switch (consumerConfig.getDestinationType()) {
            // Only the topic branch calls the client id supplier, along with the
            // durable-subscription flag; the queue branch never reads it.
            case TOPIC ->
                consumerFactory.obtainTopicConsumer(
                    consumerConfig.getDestinationName(),
                    ackMode,
                    consumerConfig.isDurableSubscription(),
                    clientIdProvider.get()
                );
            case QUEUE -> consumerFactory.obtainQueueConsumer(consumerConfig.getDestinationName(), ackMode);
        };
    }

}
