/*
 * Sends a JMS message with the blocking MessageProducer.send on the io scheduler so the call does
 * not block the caller's thread. The result is observed on the Vert.x context current when
 * sendMessage is called; failures are logged and passed on. The async sender also uses it as its
 * fallback.
 */
package com.mineza.endpoint.jms.sender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.core.Vertx;
import io.vertx.rxjava3.RxHelper;

import jakarta.jms.Message;
import jakarta.jms.MessageProducer;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

@AllArgsConstructor
public class SyncJmsMessageSender implements JmsMessageSender {

    private static final Logger log = NodeLoggerFactory.getLogger(SyncJmsMessageSender.class);

    private final MessageProducer messageProducer;

    @Override
    public Completable sendMessage(Message jmsMessage) {
        // fromAction defers the send until subscription, so nothing is sent unless the returned
        // Completable is subscribed.
        return Completable
            .fromAction(() -> messageProducer.send(jmsMessage))
            .subscribeOn(Schedulers.io())
            .observeOn(RxHelper.scheduler(Vertx.currentContext()))
            .doOnError(e -> log.error("Error occurred while sending jms message", e));
    }
}
