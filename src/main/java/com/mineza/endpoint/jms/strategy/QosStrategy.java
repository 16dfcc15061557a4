/*
 * Contract for a delivery-guarantee strategy: obtain a JMS consumer with the strategy's
 * acknowledge mode, then build a runnable for each received message.
 */
package com.mineza.endpoint.jms.strategy;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;

import io.reactivex.rxjava3.core.Single;

import jakarta.jms.Message;

import java.util.function.Supplier;

public interface QosStrategy {

    /**
     * Shared no-op returned when acknowledging needs no extra action.
     */
    Runnable doNothing = () -> {
    };

    Single<JmsConsumerFactory.JmsConsumerHolder> obtainConsumer(
        JmsEndpointConnectorSharedConfiguration.Consumer consumerConfig,
        Supplier<String> clientIdProvider
    );

    Runnable buildAckRunnable(Message jmsMessage);
}
