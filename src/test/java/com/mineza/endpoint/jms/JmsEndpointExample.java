package com.mineza.endpoint.jms;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.DefaultMessage;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.qos.Qos;
import io.gravitee.gateway.reactive.api.qos.QosCapability;
import io.gravitee.gateway.reactive.api.qos.QosRequirement;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Scheduler;
import io.vertx.core.Vertx;
import io.vertx.rxjava3.RxHelper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Runs the connector the way the gateway does: starts an embedded Artemis broker on localhost,
 * creates the connector from JSON, publishes the messages given on the command line to the named
 * queue, then subscribes to it with AUTO QoS and MANUAL_ACK, printing and acknowledging each
 * message until all have arrived. {@link GatewayStandIn} plays the gateway's part.
 */
public class JmsEndpointExample {

    public static void main(String[] args) {
        // The queue name plus at least one message is required, because the subscriber waits for
        // exactly args.length - 1 messages.
        if (args.length < 2) {
            System.err.println("usage: JmsEndpointExample <queue> <message> [<message>...]");
            System.exit(2);
        }

        int status = 0;
        Vertx vertx = Vertx.vertx();
        try (EmbeddedBroker broker = new EmbeddedBroker()) {
            run(broker.serverUrl(), vertx, args);
        } catch (Throwable e) {
            System.err.println("error: " + e);
            e.printStackTrace();
            status = 1;
        }
        // Vert.x is closed after the broker's try block ends, on success or failure, and only then
        // does the process exit with 0 or 1.
        vertx.close();
        System.exit(status);
    }

    private static void run(String serverUrl, Vertx vertx, String[] args) {
        String configuration = """
            {"connectionFactoryClassName": "org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory",
             "apiVersion": "V3_0", "serverUrl": "%s"}""".formatted(serverUrl);
        // %1$s inserts the queue name twice, so the consumer and the producer use the same queue
        // and the subscriber reads what was just published.
        String sharedConfiguration = """
            {"consumer": {"destinationType": "QUEUE", "destinationName": "%1$s", "messageIdPrefix": "ID:"},
             "producer": {"destinationType": "QUEUE", "destinationName": "%1$s", "messageIdPrefix": "ID:"}}""".formatted(args[0]);
        JmsEndpointConnector connector = new JmsEndpointConnectorFactory().createConnector(null, configuration, sharedConfiguration);

        // Connector calls are made on a Vert.x context, as on the gateway's event loop.
        Scheduler eventLoop = RxHelper.scheduler(vertx.getOrCreateContext());
        // The first argument is the queue, so for args ["jobs", "a", "b"] the count is 2 and
        // messages "a" and "b" get ids 1 and 2.
        int count = args.length - 1;

        Flowable<Message> outgoing = Flowable
            .range(1, count)
            .map(i -> DefaultMessage.builder().id(String.valueOf(i)).content(Buffer.buffer(args[i])).build());
        GatewayStandIn publishing = new GatewayStandIn(null, outgoing);
        // defer makes connector.publish itself run on the event loop rather than on the main
        // thread.
        Completable.defer(() -> connector.publish(publishing.context())).subscribeOn(eventLoop).blockingAwait();
        System.out.println("published " + count + " message(s) to queue " + args[0]);

        // The subscribing side sends nothing, so its outgoing flow is empty.
        GatewayStandIn subscribing = new GatewayStandIn(new QosRequirement(Qos.AUTO, Set.of(QosCapability.MANUAL_ACK)), Flowable.empty());
        Completable.defer(() -> connector.subscribe(subscribing.context())).subscribeOn(eventLoop).blockingAwait();
        // take(count) ends the wait once every published message has arrived, and the 30-second
        // timeout fails it if fewer arrive.
        subscribing
            .responseMessages()
            .subscribeOn(eventLoop)
            .timeout(30, TimeUnit.SECONDS)
            .doOnNext(message -> {
                System.out.println("received " + message.id() + ": " + message.content());
                // With MANUAL_ACK each message has to be acknowledged here.
                message.ack();
            })
            .take(count)
            .ignoreElements()
            .blockingAwait();
    }
}
