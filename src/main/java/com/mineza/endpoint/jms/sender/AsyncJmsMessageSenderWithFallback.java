/*
 * Sends JMS messages with the asynchronous send that reports through a CompletionListener, bridged
 * into a Completable. The blocking part runs on the io scheduler and completion is observed on the
 * Vert.x context current when sendMessage is called. When the provider throws
 * UnsupportedOperationException, the message is resent through the synchronous fallback and a
 * shared flag makes every later call go straight to that fallback.
 */
package com.mineza.endpoint.jms.sender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.core.Vertx;
import io.vertx.rxjava3.RxHelper;

import jakarta.jms.CompletionListener;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@RequiredArgsConstructor
public class AsyncJmsMessageSenderWithFallback implements JmsMessageSender {

    private static final Logger log = NodeLoggerFactory.getLogger(AsyncJmsMessageSenderWithFallback.class);

    private final MessageProducer messageProducer;
    /**
     * Volatile so a switch made on one thread is seen by sends on other threads; it is never set
     * back to false.
     */
    private volatile boolean shouldFallback = false;

    private final SyncJmsMessageSender fallback;

    @Override
    public Completable sendMessage(Message jmsMessage) {
        if (shouldFallback) {
            return fallback.sendMessage(jmsMessage);
        }
        // The Vert.x context is read when sendMessage is called, not when the Completable is
        // subscribed.
        return Completable
            .create(emitter -> messageProducer.send(jmsMessage, createJmsPublisherCompletionListener(emitter)))
            .subscribeOn(Schedulers.io())
            .observeOn(RxHelper.scheduler(Vertx.currentContext()))
            .onErrorResumeNext(error -> {
                // Only this exception switches to sync mode; the same message is resent through
                // the fallback and any other error is passed on unchanged.
                if (error instanceof UnsupportedOperationException) {
                    log.debug("Async send not supported, will fallback to sync send");
                    this.shouldFallback = true;
                    return fallback.sendMessage(jmsMessage);
                } else {
                    return Completable.error(error);
                }
            })
            .doOnError(e -> log.error("Error occurred while sending jms message", e));
    }

    /**
     * Bridges the provider's callback into the emitter: success completes it, failure logs and
     * signals the exception.
     */
    private static CompletionListener createJmsPublisherCompletionListener(CompletableEmitter emitter) {
        return new CompletionListener() {
            @Override
            public void onCompletion(Message message) {
                emitter.onComplete();
            }

            @Override
            public void onException(Message message, Exception exception) {
                log.error("Error occurred on jms message publisher: {}", exception.getMessage(), exception);
                emitter.onError(exception);
            }
        };
    }
}
