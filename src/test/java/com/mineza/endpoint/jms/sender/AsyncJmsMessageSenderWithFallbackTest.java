/*
 * Checks how senders handle async sending. AsyncJmsMessageSenderWithFallback switches for good to
 * its sync sender once an async send throws UnsupportedOperationException, and passes any other
 * async error on. JmsProducerFactory picks the sync sender for JMS 1.1 and the fallback sender
 * from 2.0. A proxy producer logs each send, so the call order can be compared as a list.
 */
package com.mineza.endpoint.jms.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mineza.endpoint.jms.BrokerTest;
import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.factory.JmsProducerFactory;

import io.reactivex.rxjava3.core.Completable;

import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AsyncJmsMessageSenderWithFallbackTest extends BrokerTest {

    /**
     * A producer whose async send fails with the given error; it records "async" and "sync" sends.
     */
    static MessageProducer producer(List<String> sends, Exception asyncError) {
        return (MessageProducer) Proxy.newProxyInstance(
            MessageProducer.class.getClassLoader(),
            new Class<?>[] { MessageProducer.class },
            (proxy, method, args) -> {
                // A call with two arguments is logged as "async" and made to fail with asyncError;
                // any other call is logged as "sync" and succeeds.
                boolean async = args.length == 2;
                sends.add(async ? "async" : "sync");
                if (async) {
                    throw asyncError;
                }
                return null;
            }
        );
    }

    static void send(JmsMessageSender sender) {
        // Errors surface here through blockingAwait, which wraps a checked exception such as
        // JMSException in a RuntimeException.
        Completable.defer(() -> sender.sendMessage(null)).subscribeOn(eventLoop).blockingAwait();
    }

    @Test
    void fallsBackToSyncAfterUnsupportedAsyncAndStaysThere() {
        List<String> sends = new ArrayList<>();
        MessageProducer producer = producer(sends, new UnsupportedOperationException());
        JmsMessageSender sender = new AsyncJmsMessageSenderWithFallback(producer, new SyncJmsMessageSender(producer));

        send(sender);
        send(sender);

        // The first message is tried async and then resent sync; the second goes straight to sync,
        // so the switch is remembered.
        assertEquals(List.of("async", "sync", "sync"), sends);
    }

    @Test
    void otherAsyncErrorsArePassedOn() {
        List<String> sends = new ArrayList<>();
        MessageProducer producer = producer(sends, new JMSException("refused"));
        JmsMessageSender sender = new AsyncJmsMessageSenderWithFallback(producer, new SyncJmsMessageSender(producer));

        RuntimeException error = assertThrows(RuntimeException.class, () -> send(sender));

        assertInstanceOf(JMSException.class, error.getCause());
        // Only the single async attempt is logged, so a JMSException triggers no sync retry.
        assertEquals(List.of("async"), sends);
    }

    @Test
    void apiVersion11GetsTheSyncSenderAndLaterOnesTheAsyncOne() {
        JmsProducerFactory v11 = new JmsProducerFactory(connectionFactory(JmsApiVersion.V1_1));
        JmsProducerFactory v20 = new JmsProducerFactory(connectionFactory(JmsApiVersion.V2_0));

        // JMS 1.1 has no asynchronous send with a CompletionListener, so that version gets only
        // the sync sender.
        assertInstanceOf(SyncJmsMessageSender.class, onEventLoop(() -> v11.obtainQueueProducer("senders")).sender());
        assertInstanceOf(AsyncJmsMessageSenderWithFallback.class, onEventLoop(() -> v20.obtainQueueProducer("senders")).sender());
    }
}
