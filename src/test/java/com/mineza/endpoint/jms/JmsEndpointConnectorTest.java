/*
 * Every test builds its connectors from JSON text as the gateway would, so parsing, wiring and
 * lookup run each time. Publishing runs the connector's publish on the event loop and waits for
 * it. Subscribing first runs subscribe, which only installs the response flow, then attaches a
 * TestSubscriber to that flow, which is where consuming starts. The broker lives for the whole
 * class, so each test uses its own destination name and cancels its subscribers.
 */
package com.mineza.endpoint.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.ContextAttributes;
import io.gravitee.gateway.reactive.api.message.DefaultMessage;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.qos.Qos;
import io.gravitee.gateway.reactive.api.qos.QosCapability;
import io.gravitee.gateway.reactive.api.qos.QosRequirement;
import io.gravitee.gateway.reactive.api.tracing.message.TracingMessageAttribute;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.subscribers.TestSubscriber;

import jakarta.jms.JMSException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The connector as the gateway runs it: created by the factory from JSON, called on a Vert.x
 * context, against an embedded broker.
 */
class JmsEndpointConnectorTest extends BrokerTest {

    /**
     * Consumer and producer share the destination type and name, so connectors from one call
     * publish and subscribe to the same destination. durable is inserted unquoted as a JSON
     * boolean, and the deployment context passed is null.
     */
    static JmsEndpointConnector connector(String apiVersion, String type, String destination, String targetType, boolean durable) {
        return new JmsEndpointConnectorFactory().createConnector(
            null,
            """
            {"connectionFactoryClassName": "%s", "apiVersion": "%s", "serverUrl": "%s"}"""
                .formatted(ARTEMIS, apiVersion, broker.serverUrl()),
            """
            {"consumer": {"destinationType": "%1$s", "destinationName": "%2$s", "durableSubscription": %4$s, "messageIdPrefix": "ID:"},
             "producer": {"destinationType": "%1$s", "destinationName": "%2$s", "targetMessageType": "%3$s", "messageIdPrefix": "ID:"}}"""
                .formatted(type, destination, targetType, durable)
        );
    }

    /**
     * Each content string becomes both the id and the payload of one message. The QoS requirement
     * is null since publish never reads it. assertTrue fails if publishing takes over 10 seconds,
     * and an error is rethrown.
     */
    static void publish(JmsEndpointConnector connector, String... contents) {
        Flowable<Message> messages = Flowable
            .fromArray(contents)
            .map(content -> DefaultMessage.builder().id(content).content(Buffer.buffer(content)).build());
        GatewayStandIn gateway = new GatewayStandIn(null, messages);
        assertTrue(Completable.defer(() -> connector.publish(gateway.context())).subscribeOn(eventLoop).blockingAwait(10, TimeUnit.SECONDS));
    }

    /**
     * The first call blocks until the response flow is installed; subscribing the TestSubscriber
     * on the event loop is what starts consuming.
     */
    static TestSubscriber<Message> subscribe(JmsEndpointConnector connector, GatewayStandIn gateway) {
        Completable.defer(() -> connector.subscribe(gateway.context())).subscribeOn(eventLoop).blockingAwait();
        return gateway.responseMessages().subscribeOn(eventLoop).test();
    }

    static GatewayStandIn gateway(Qos qos, QosCapability... capabilities) {
        // Subscribe never reads the request, so its messages are empty.
        return new GatewayStandIn(new QosRequirement(qos, Set.of(capabilities)), Flowable.empty());
    }

    static List<String> contents(TestSubscriber<Message> received, int count) throws InterruptedException {
        // assertValueCount also fails if more than count messages have arrived by then.
        received.awaitCount(count).assertValueCount(count);
        return received.values().stream().map(message -> message.content().toString()).toList();
    }

    static String tracingAttribute(Message message, TracingMessageAttribute attribute) {
        // Assumes the parser emits DefaultMessage; any other Message type fails the cast.
        return ((DefaultMessage) message).tracingAttributes().get(attribute.key());
    }

    @Test
    void publishesTextAndBytesToQueueThenSubscribes() throws Exception {
        // Two connectors with different target types write to one queue, so the single subscriber
        // must read both a text and a bytes message, in send order.
        publish(connector("V3_0", "QUEUE", "orders", "TEXT", false), "hello");
        publish(connector("V3_0", "QUEUE", "orders", "BYTES", false), "world");

        TestSubscriber<Message> received = subscribe(connector("V3_0", "QUEUE", "orders", "TEXT", false), gateway(Qos.NONE));

        assertEquals(List.of("hello", "world"), contents(received, 2));
        for (Message message : received.values()) {
            String brokerId = tracingAttribute(message, TracingMessageAttribute.MESSAGING_MESSAGE_ID);
            // The gateway message id is the broker id without the configured prefix: a broker id
            // of ID:abc must come out as abc.
            assertEquals("ID:" + message.id(), brokerId);
        }
        // Cancelling ends the flow, so the consumer holder is closed before the next test.
        received.cancel();
    }

    @Test
    void durableTopicSubscriptionUsesTheSubscriptionAsClientId() throws Exception {
        TestSubscriber<Message> received = subscribe(
            connector("V3_0", "TOPIC", "news", "TEXT", true),
            gateway(Qos.AT_LEAST_ONCE).attribute(ContextAttributes.ATTR_SUBSCRIPTION_ID, "reader")
        );
        // Artemis names a durable subscription's queue after the client id and the subscription.
        await(() -> broker.consumerCount("reader.reader") == 1);

        // Publishing waits for the subscriber's consumer, since a topic message sent before the
        // durable subscription exists is not kept for it.
        publish(connector("V3_0", "TOPIC", "news", "TEXT", true), "breaking");

        assertEquals(List.of("breaking"), contents(received, 1));
        // The subscription id given to the request is reported as the client id.
        assertEquals("reader", tracingAttribute(received.values().get(0), TracingMessageAttribute.MESSAGING_CLIENT_ID));
        received.cancel();
    }

    @Test
    void refusedDurableSubscriptionsLeaveNoConnectionOpen() throws Exception {
        TestSubscriber<Message> active = subscribe(
            connector("V3_0", "TOPIC", "alerts", "TEXT", true),
            gateway(Qos.AT_LEAST_ONCE).attribute(ContextAttributes.ATTR_SUBSCRIPTION_ID, "watcher")
        );
        await(() -> broker.consumerCount("watcher.watcher") == 1);
        // Baseline taken with the active subscription open, before the refused attempts add
        // connections.
        int connections = broker.connectionCount();

        // The broker refuses the client id, which the active subscription holds.
        subscribe(
            connector("V3_0", "TOPIC", "alerts", "TEXT", true),
            gateway(Qos.AT_LEAST_ONCE).attribute(ContextAttributes.ATTR_SUBSCRIPTION_ID, "watcher")
        ).awaitDone(5, TimeUnit.SECONDS).assertError(RuntimeException.class);
        // The broker refuses the empty topic name once the connection and its session are open.
        subscribe(
            connector("V3_0", "TOPIC", "", "TEXT", true),
            gateway(Qos.AT_LEAST_ONCE).attribute(ContextAttributes.ATTR_SUBSCRIPTION_ID, "nameless")
        ).awaitDone(5, TimeUnit.SECONDS).assertError(JMSException.class);

        // Staying at or below the baseline means neither refused attempt left a connection open;
        // await polls because the count can lag.
        await(() -> broker.connectionCount() <= connections);
        active.cancel();
    }

    @Test
    void autoQosWithManualAckAcknowledgesOnlyWhenTheMessageIsAcked() throws Exception {
        publish(connector("V3_0", "QUEUE", "payments", "TEXT", false), "pay");
        JmsEndpointConnector consumer = connector("V3_0", "QUEUE", "payments", "TEXT", false);

        // The same connector serves both subscriptions, so they share one connection factory.
        TestSubscriber<Message> unacknowledged = subscribe(consumer, gateway(Qos.AUTO, QosCapability.MANUAL_ACK));
        assertEquals(List.of("pay"), contents(unacknowledged, 1));
        // Cancelling without an ack leaves the message unacknowledged, so the broker delivers it
        // again to the next consumer.
        unacknowledged.cancel();

        TestSubscriber<Message> redelivered = subscribe(consumer, gateway(Qos.AUTO, QosCapability.MANUAL_ACK));
        assertEquals(List.of("pay"), contents(redelivered, 1));
        // Acking the gateway message runs the strategy's ack action. messageCount includes
        // delivered but unacknowledged messages, so reaching 0 shows the broker got the
        // acknowledgement.
        redelivered.values().get(0).ack();
        redelivered.cancel();
        await(() -> broker.messageCount("payments") == 0);
    }

    @Test
    void apiVersion11PublishesThroughTheSyncSender() throws Exception {
        // Publish and subscribe both run with API version 1.1, the subscriber under AT_MOST_ONCE.
        publish(connector("V1_1", "QUEUE", "legacy", "TEXT", false), "old");

        TestSubscriber<Message> received = subscribe(connector("V1_1", "QUEUE", "legacy", "TEXT", false), gateway(Qos.AT_MOST_ONCE));

        assertEquals(List.of("old"), contents(received, 1));
        received.cancel();
    }

    @Test
    void lookupErrorsReachTheGatewayThroughTheFlows() {
        // The configuration has no serverUrl and names a class no provider declares;
        // createConnector still returns a connector, because the lookup is deferred.
        JmsEndpointConnector unknownFactory = new JmsEndpointConnectorFactory().createConnector(
            null,
            """
            {"connectionFactoryClassName": "com.example.UnknownFactory", "apiVersion": "V3_0"}""",
            """
            {"consumer": {"destinationType": "QUEUE", "destinationName": "lost"},
             "producer": {"destinationType": "QUEUE", "destinationName": "lost"}}"""
        );
        GatewayStandIn gateway = new GatewayStandIn(
            new QosRequirement(Qos.NONE, Set.of()),
            Flowable.just(DefaultMessage.builder().id("1").content(Buffer.buffer("lost")).build())
        );

        // Subscribe completes because it only installs the response flow.
        Completable.defer(() -> unknownFactory.subscribe(gateway.context())).subscribeOn(eventLoop).test().awaitDone(5, TimeUnit.SECONDS).assertComplete();
        // The lookup error appears once the response flow is subscribed.
        gateway.responseMessages().subscribeOn(eventLoop).test().awaitDone(5, TimeUnit.SECONDS).assertError(RuntimeException.class);
        // Publish surfaces the same kind of error through its Completable.
        Completable.defer(() -> unknownFactory.publish(gateway.context())).subscribeOn(eventLoop).test().awaitDone(5, TimeUnit.SECONDS).assertError(RuntimeException.class);
    }
}
