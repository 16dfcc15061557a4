/*
 * Verifies the QoS strategies that DefaultQosStrategyFactory builds from a QosRequirement. It
 * checks which JMS session acknowledge mode each strategy asks the consumer factory for. It checks
 * that only AUTO with MANUAL_ACK yields an action that acknowledges the message. It checks that a
 * missing requirement or QoS is refused. No broker is used; a recording consumer factory and proxy
 * messages are enough.
 */
package com.mineza.endpoint.jms.strategy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;
import com.mineza.endpoint.jms.strategy.QosStrategy;

import io.gravitee.gateway.reactive.api.qos.Qos;
import io.gravitee.gateway.reactive.api.qos.QosCapability;
import io.gravitee.gateway.reactive.api.qos.QosRequirement;
import io.reactivex.rxjava3.core.Single;

import jakarta.jms.Message;
import jakarta.jms.Session;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DefaultQosStrategyFactoryTest {

    /**
     * Records the session mode a strategy asks for instead of opening a consumer.
     */
    static class RecordingConsumerFactory extends JmsConsumerFactory {

        /**
         * Stays -1 unless obtainQueueConsumer is called, so a strategy that never asks for a queue
         * consumer shows up as -1.
         */
        int ackMode = -1;

        RecordingConsumerFactory() {
            super(null);
        }

        @Override
        public Single<JmsConsumerHolder> obtainQueueConsumer(String queueName, int ackMode) {
            this.ackMode = ackMode;
            // A Single that never emits, so nothing is opened, yet the requested mode is already
            // recorded.
            return Single.never();
        }
    }

    static QosStrategy strategy(JmsConsumerFactory consumerFactory, Qos qos, QosCapability... capabilities) {
        return new DefaultQosStrategyFactory().createQosStrategy(consumerFactory, new QosRequirement(qos, Set.of(capabilities)));
    }

    static int sessionMode(Qos qos, QosCapability... capabilities) {
        RecordingConsumerFactory consumerFactory = new RecordingConsumerFactory();
        var consumerConfig = new JmsEndpointConnectorSharedConfiguration.Consumer();
        consumerConfig.setDestinationType(JmsEndpointConnectorSharedConfiguration.DestinationType.QUEUE);
        // The returned value is never subscribed, so the mode is recorded only if obtainConsumer
        // calls obtainQueueConsumer while building its result. QUEUE is set so that queue path is
        // taken.
        strategy(consumerFactory, qos, capabilities).obtainConsumer(consumerConfig, () -> null);
        return consumerFactory.ackMode;
    }

    @Test
    void eachQosGetsItsSessionMode() {
        // NONE and AT_LEAST_ONCE get DUPS_OK_ACKNOWLEDGE, AT_MOST_ONCE and plain AUTO get
        // AUTO_ACKNOWLEDGE, and only AUTO with MANUAL_ACK gets CLIENT_ACKNOWLEDGE, where each
        // message must be acknowledged explicitly.
        assertEquals(Session.DUPS_OK_ACKNOWLEDGE, sessionMode(Qos.NONE));
        assertEquals(Session.DUPS_OK_ACKNOWLEDGE, sessionMode(Qos.AT_LEAST_ONCE));
        assertEquals(Session.AUTO_ACKNOWLEDGE, sessionMode(Qos.AT_MOST_ONCE));
        assertEquals(Session.AUTO_ACKNOWLEDGE, sessionMode(Qos.AUTO));
        assertEquals(Session.CLIENT_ACKNOWLEDGE, sessionMode(Qos.AUTO, QosCapability.MANUAL_ACK));
    }

    @Test
    void onlyAutoWithManualAckAcknowledgesTheMessage() {
        AtomicInteger acknowledged = new AtomicInteger();
        // The proxy counts acknowledge() calls; the Integer it returns is ignored because
        // acknowledge is void.
        Message message = (Message) Proxy.newProxyInstance(
            Message.class.getClassLoader(),
            new Class<?>[] { Message.class },
            (proxy, method, args) -> method.getName().equals("acknowledge") ? acknowledged.incrementAndGet() : null
        );

        for (Qos qos : Qos.values()) {
            // Without capabilities, every Qos value must return the very same doNothing instance,
            // compared by identity, with the Qos name as the failure message.
            assertSame(QosStrategy.doNothing, strategy(null, qos).buildAckRunnable(message), qos.name());
        }
        QosStrategy manual = strategy(null, Qos.AUTO, QosCapability.MANUAL_ACK);
        // Even with MANUAL_ACK, a null message yields doNothing rather than an acknowledging
        // action.
        assertSame(QosStrategy.doNothing, manual.buildAckRunnable(null));
        manual.buildAckRunnable(message).run();
        assertEquals(1, acknowledged.get());
    }

    @Test
    void missingRequirementOrQosIsRefused() {
        DefaultQosStrategyFactory factory = new DefaultQosStrategyFactory();
        assertThrows(IllegalArgumentException.class, () -> factory.createQosStrategy(null, null));
        assertThrows(IllegalArgumentException.class, () -> factory.createQosStrategy(null, new QosRequirement(null, Set.of())));
    }
}
