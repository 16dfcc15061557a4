package com.mineza.endpoint.jms.strategy.impl;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;

import io.gravitee.gateway.reactive.api.qos.QosCapability;
import io.gravitee.gateway.reactive.api.qos.QosRequirement;
import io.reactivex.rxjava3.core.Single;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

import java.util.function.Supplier;

/**
 * Special strategy that chooses behaviour based on the QoS requirement capabilities.
 *
 * If API has declared {@link QosCapability#MANUAL_ACK}, the strategy doesn't initiate own ACK,
 * but gives control to API service.
 */
class AutoStrategy extends AbstractStrategy {

    /**
     * Read on every call, so the capability check reflects the requirement's current capabilities.
     */
    private final QosRequirement qosRequirement;

    public AutoStrategy(JmsConsumerFactory consumerFactory, QosRequirement qosRequirement) {
        super(consumerFactory);
        this.qosRequirement = qosRequirement;
    }

    @Override
    public Single<JmsConsumerFactory.JmsConsumerHolder> obtainConsumer(
        JmsEndpointConnectorSharedConfiguration.Consumer consumerConfig, Supplier<String> clientIdProvider
    ) {
        // CLIENT_ACKNOWLEDGE is needed for manual ack; under AUTO_ACKNOWLEDGE an explicit
        // acknowledge would have no effect, so both methods must agree on the capability check.
        var ackMode = isManualAckCapabilitySet() ? Session.CLIENT_ACKNOWLEDGE : Session.AUTO_ACKNOWLEDGE;
        return obtainConsumer(consumerConfig, clientIdProvider, ackMode);
    }

    /**
     * For "auto" strategy, based on QoS requirements platform:
     * <ul>
     *             <li> If API has declared {@link QosCapability#MANUAL_ACK}, per-message ack runnable implements manual
     *             message acknowledgement to enable flow control for application.</li>
     *             <li> If API hasn't declared {@link QosCapability#MANUAL_ACK}, it becomes similar to `At Most Once`
     *             semantic, so message is acknowledged automatically on receive.</li>
     *         </ul>
     */
    @Override
    public Runnable buildAckRunnable(Message jmsMessage) {
        // Must use the same check as obtainConsumer; a mismatch would leave CLIENT_ACKNOWLEDGE
        // messages never acknowledged.
        return isManualAckCapabilitySet() ? buildPerMessageAcknowledgeRunnable(jmsMessage) : doNothing;
    }

    protected Runnable buildPerMessageAcknowledgeRunnable(Message jmsMessage) {
        // A null message yields the no-op instead of a runnable that fails later.
        return (jmsMessage == null) ? doNothing : () -> {
            try {
                // Under CLIENT_ACKNOWLEDGE this acknowledges every message consumed so far in the
                // session, not only this one.
                jmsMessage.acknowledge();
            } catch (JMSException e) {
                // Wrapped as unchecked because Runnable cannot throw JMSException; the failure
                // surfaces to whoever runs the ack.
                throw new RuntimeException("Failed to acknowledge JMS message", e);
            }
        };
    }

    private boolean isManualAckCapabilitySet() {
        return qosRequirement.getCapabilities().contains(QosCapability.MANUAL_ACK);
    }

}
