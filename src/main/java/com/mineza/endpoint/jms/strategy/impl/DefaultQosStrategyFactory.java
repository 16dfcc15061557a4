package com.mineza.endpoint.jms.strategy.impl;

import com.mineza.endpoint.jms.factory.JmsConsumerFactory;
import com.mineza.endpoint.jms.strategy.QosStrategy;
import com.mineza.endpoint.jms.strategy.QosStrategyFactory;

import io.gravitee.gateway.reactive.api.qos.QosRequirement;

/**
 * Default implementation of the {@link QosStrategyFactory} interface,
 * responsible for creating an appropriate QoS strategy based on the QoS requirement
 */
public class DefaultQosStrategyFactory implements QosStrategyFactory {

    /**
     * Creates a QoS strategy for the specified endpoint
     */
    @Override
    public QosStrategy createQosStrategy(JmsConsumerFactory jmsConsumerFactory, QosRequirement qosRequirement) {
        // Rejects a missing requirement or level up front, since the switch below would otherwise
        // throw a NullPointerException.
        if (qosRequirement == null || qosRequirement.getQos() == null) {
            throw new IllegalArgumentException("QoS cannot be null");
        }

        // No default branch, so adding a QoS level breaks compilation until a strategy is chosen
        // for it.
        return switch (qosRequirement.getQos()) {
            case NONE -> new NoneStrategy(jmsConsumerFactory);
            // Only AUTO receives the requirement, because only it reads the capabilities.
            case AUTO -> new AutoStrategy(jmsConsumerFactory, qosRequirement);
            case AT_MOST_ONCE -> new AtMostOnceStrategy(jmsConsumerFactory);
            case AT_LEAST_ONCE -> new AtLeastOnceStrategy(jmsConsumerFactory);
        };
    }
}
