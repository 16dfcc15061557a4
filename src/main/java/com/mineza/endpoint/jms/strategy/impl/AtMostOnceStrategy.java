package com.mineza.endpoint.jms.strategy.impl;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;

import io.reactivex.rxjava3.core.Single;

import jakarta.jms.Message;
import jakarta.jms.Session;

import java.util.function.Supplier;

/**
 * One of the simplest strategies: "at-most-once" means that under all the circumstances message will be
 * "delivered at most one time". So, if gateway crashes, the current consumed message will be locked as "consumed"
 * by message broker, and don't be delivered again to anybody.
 * <p>
 * Consequences:
 * <ol>
 *   <li>max throughput and performance</li>
 *   <li>message lost on a crash</li>
 *   <li>no message duplication</li>
 * </ol>
 */
class AtMostOnceStrategy extends AbstractStrategy {

    /**
     * Uses AUTO_ACKNOWLEDGE, so each message counts as consumed once the session delivers it.
     */
    public AtMostOnceStrategy(JmsConsumerFactory consumerFactory){
        super(consumerFactory);
    }

    @Override
    public Single<JmsConsumerFactory.JmsConsumerHolder> obtainConsumer(
        JmsEndpointConnectorSharedConfiguration.Consumer consumerConfig, Supplier<String> clientIdProvider
    ) {
        // With AUTO_ACKNOWLEDGE a crash after receipt loses the message rather than redelivering
        // it.
        return obtainConsumer(consumerConfig, clientIdProvider, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * Nothing to do, message was already acked
     */
    @Override
    public Runnable buildAckRunnable(Message jmsMessage) {
        // Acknowledgement already happened on receipt, so running this has no effect.
        return doNothing;
    }

}
