/*
 * Adapts JMS to the gateway's message flows in two directions: subscribe feeds broker messages
 * into the response, and publish sends the request's messages to the broker. On subscribe, a QoS
 * strategy picked from the entrypoint's requirement obtains a consumer holder and builds the ack
 * action for each message. The parser converts between JMS and gateway messages using the shared
 * configuration's settings. Publish obtains a producer holder for the configured destination type.
 * Each holder belongs to one flow and is closed on the io scheduler when that flow completes,
 * fails or is cancelled.
 */
package com.mineza.endpoint.jms;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.factory.JmsConsumerFactory;
import com.mineza.endpoint.jms.factory.JmsProducerFactory;
import com.mineza.endpoint.jms.parser.JmsMessageParser;
import com.mineza.endpoint.jms.strategy.QosStrategy;
import com.mineza.endpoint.jms.strategy.QosStrategyFactory;

import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.connector.endpoint.async.EndpointAsyncConnector;
import io.gravitee.gateway.reactive.api.connector.entrypoint.async.EntrypointAsyncConnector;
import io.gravitee.gateway.reactive.api.context.ContextAttributes;
import io.gravitee.gateway.reactive.api.context.ExecutionContext;
import io.gravitee.gateway.reactive.api.context.InternalContextAttributes;
import io.gravitee.gateway.reactive.api.qos.Qos;
import io.gravitee.gateway.reactive.api.qos.QosCapability;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import jakarta.jms.Message;

import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * Subscribes to the consumer's destination and publishes to the producer's one; every JMS resource
 * is obtained when the gateway subscribes to the returned flows, so their errors reach it there.
 */
@RequiredArgsConstructor
public class JmsEndpointConnector extends EndpointAsyncConnector {

    /**
     * The factory reports these same sets, so the gateway sees the same modes and QoS levels
     * before and after a connector exists.
     */
    static final Set<ConnectorMode> SUPPORTED_MODES = Set.of(ConnectorMode.SUBSCRIBE, ConnectorMode.PUBLISH);
    static final Set<Qos> SUPPORTED_QOS = Set.of(Qos.NONE, Qos.AUTO, Qos.AT_MOST_ONCE, Qos.AT_LEAST_ONCE);

    private final JmsEndpointConnectorSharedConfiguration sharedConfiguration;
    private final JmsConsumerFactory consumerFactory;
    private final JmsProducerFactory producerFactory;
    private final QosStrategyFactory qosStrategyFactory;
    private final JmsMessageParser parser;

    @Override
    public String id() {
        return "jms";
    }

    @Override
    public Set<ConnectorMode> supportedModes() {
        return SUPPORTED_MODES;
    }

    @Override
    public Set<Qos> supportedQos() {
        return SUPPORTED_QOS;
    }

    @Override
    public Set<QosCapability> supportedQosCapabilities() {
        // With MANUAL_ACK, a message is acknowledged to the broker only when the gateway acks it,
        // as the AUTO QoS test checks.
        return Set.of(QosCapability.MANUAL_ACK);
    }

    /**
     * The strategy follows the entrypoint's QoS requirement; the request's subscription, if any,
     * is the client id of topic consumers.
     */
    @Override
    public Completable subscribe(ExecutionContext ctx) {
        // Because the work is in a runnable, the entrypoint is read and the strategy created only
        // when the gateway subscribes, and any exception thrown here becomes this Completable's
        // error.
        return Completable.fromRunnable(() -> {
            EntrypointAsyncConnector entrypoint = ctx.getInternalAttribute(InternalContextAttributes.ATTR_INTERNAL_ENTRYPOINT_CONNECTOR);
            QosStrategy strategy = qosStrategyFactory.createQosStrategy(consumerFactory, entrypoint.qosRequirement());

            // The subscription id is passed as a supplier, so it is read only if the strategy asks
            // for it. BUFFER keeps every message the listener pushes until the gateway requests
            // it. concatMapSingle parses one message at a time, which keeps broker order.
            ctx.response().messages(
                strategy
                    .obtainConsumer(sharedConfiguration.getConsumer(), () -> ctx.getAttribute(ContextAttributes.ATTR_SUBSCRIPTION_ID))
                    .flatMapPublisher(consumerHolder ->
                        Flowable
                            .<Message>create(consumerHolder::attachMessageListenerEmittingTo, BackpressureStrategy.BUFFER)
                            .concatMapSingle(jmsMessage ->
                                parser.parseJmsMessage(consumerHolder, jmsMessage, strategy.buildAckRunnable(jmsMessage))
                            )
                            // Closing blocks, so it runs on the io scheduler; this also keeps a flow
                            // that ends inside the message listener from closing the listener's own
                            // session, which JMS refuses.
                            .doFinally(() -> Schedulers.io().scheduleDirect(consumerHolder::close))
                    )
            );
        });
    }

    /**
     * One producer per request; each message is passed on once the broker has it.
     */
    @Override
    public Completable publish(ExecutionContext ctx) {
        // Defer makes onMessages run at subscription time. Each message is emitted downstream
        // unchanged, and only after sendMessage completes. concatMapSingle waits for that before
        // converting the next message, so messages reach the broker in request order, and a failed
        // send ends the flow with its error.
        return Completable.defer(() ->
            ctx.request().onMessages(messages ->
                obtainProducer(sharedConfiguration.getProducer())
                    .flatMapPublisher(producerHolder ->
                        messages
                            .concatMapSingle(message ->
                                parser
                                    .createJmsMessage(producerHolder, message)
                                    .flatMap(jmsMessage -> producerHolder.sender().sendMessage(jmsMessage).toSingleDefault(message))
                            )
                            .doFinally(() -> Schedulers.io().scheduleDirect(producerHolder::close))
                    )
            )
        );
    }

    /**
     * Picks the queue or topic producer by destination type; a null type makes the switch throw a
     * NullPointerException.
     */
    private Single<JmsProducerFactory.JmsProducerHolder> obtainProducer(JmsEndpointConnectorSharedConfiguration.Producer producerConfig) {
        return switch (producerConfig.getDestinationType()) {
            case QUEUE -> producerFactory.obtainQueueProducer(producerConfig.getDestinationName());
            case TOPIC -> producerFactory.obtainTopicProducer(producerConfig.getDestinationName());
        };
    }
}
