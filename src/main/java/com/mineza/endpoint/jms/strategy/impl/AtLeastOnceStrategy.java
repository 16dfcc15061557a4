package com.mineza.endpoint.jms.strategy.impl;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;

import io.reactivex.rxjava3.core.Single;

import jakarta.jms.Message;
import jakarta.jms.Session;

import java.util.function.Supplier;

/**
 * At-least-once delivery strategy.
 * <p>
 * The session acknowledges messages lazily ({@link Session#DUPS_OK_ACKNOWLEDGE}), so a message may be delivered
 * more than once.
 * <p>
 * Strategy contract:
 * <ul>
 *   <li>Application doesn't have control on manual messages commit, and can not decide what to do if message is failed
 *   to deliver.</li>
 *   <li>Message acknowledgement is managed by JMS provider. The way of message failed-delivery handling depends on
 *   specific JMS provider.</li>
 * </ul>
 */
class AtLeastOnceStrategy extends AbstractStrategy {

    /**
     * Uses the lazy DUPS_OK acknowledge mode, so the provider may redeliver messages after a
     * failure.
     */
    public AtLeastOnceStrategy(JmsConsumerFactory consumerFactory){
        super(consumerFactory);
    }


    @Override
    public Single<JmsConsumerFactory.JmsConsumerHolder> obtainConsumer(
        JmsEndpointConnectorSharedConfiguration.Consumer consumerConfig, Supplier<String> clientIdProvider
    ) {
        // DUPS_OK lets the session acknowledge in batches, trading possible duplicates for fewer
        // acknowledgements.
        return obtainConsumer(consumerConfig, clientIdProvider, Session.DUPS_OK_ACKNOWLEDGE);
    }

    /**
     * Nothing to do, acknowledgement is handled by the session
     */
    @Override
    public Runnable buildAckRunnable(Message jmsMessage) {
        // No per-message acknowledgement is needed, because the session acknowledges on its own
        // schedule.
        return doNothing;
    }

}
