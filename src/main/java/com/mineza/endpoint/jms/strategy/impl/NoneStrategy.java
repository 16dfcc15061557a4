package com.mineza.endpoint.jms.strategy.impl;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;

import io.reactivex.rxjava3.core.Single;

import jakarta.jms.Message;
import jakarta.jms.Session;

import java.util.function.Supplier;

/**
 * Strategy for "no guarantee".
 * Message can be lost on gateway crash and even duplicated, since the session acknowledges lazily.
 */
class NoneStrategy extends AbstractStrategy {

    /**
     * Same DUPS_OK mode as at-least-once; the two differ only in the guarantee they are selected
     * for.
     */
    public NoneStrategy(JmsConsumerFactory consumerFactory){
        super(consumerFactory);
    }

    @Override
    public Single<JmsConsumerFactory.JmsConsumerHolder> obtainConsumer(
        JmsEndpointConnectorSharedConfiguration.Consumer consumerConfig, Supplier<String> clientIdProvider
    ) {
        return obtainConsumer(consumerConfig, clientIdProvider, Session.DUPS_OK_ACKNOWLEDGE);
    }

    @Override
    public Runnable buildAckRunnable(Message jmsMessage) {
        // Nothing to acknowledge; the session handles it lazily.
        return doNothing;
    }

}
