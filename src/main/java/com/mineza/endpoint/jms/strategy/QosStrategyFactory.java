/*
 * Chooses and builds a QoS strategy for a consumer factory from the requested QoS requirement.
 */
package com.mineza.endpoint.jms.strategy;

import com.mineza.endpoint.jms.factory.JmsConsumerFactory;

import io.gravitee.gateway.reactive.api.qos.QosRequirement;

public interface QosStrategyFactory {
    QosStrategy createQosStrategy(JmsConsumerFactory jmsConsumerFactory, QosRequirement qosRequirement);
}
