/*
 * Built from three java.lang.reflect.Proxy instances for Request, Response and ExecutionContext;
 * each dispatches on the method name and throws UnsupportedOperationException for anything else.
 * The context proxy serves two attribute maps and the other two proxies. The request proxy runs
 * the constructor's message flow through the connector's transformer, and the response proxy
 * records the flow the connector hands over. Call order matters: responseMessages() stays null
 * until the connector's subscribe has run.
 */
package com.mineza.endpoint.jms;

import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.ListenerType;
import io.gravitee.gateway.reactive.api.connector.entrypoint.async.EntrypointAsyncConnector;
import io.gravitee.gateway.reactive.api.context.ExecutionContext;
import io.gravitee.gateway.reactive.api.context.InternalContextAttributes;
import io.gravitee.gateway.reactive.api.context.Request;
import io.gravitee.gateway.reactive.api.context.Response;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.qos.QosRequirement;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Stands in for the gateway, which can't run here: one request's execution context, with its
 * attributes, its request messages and its response messages, and the entrypoint connector that
 * holds the QoS requirement. It answers only the calls the connector makes. Like the gateway, it
 * consumes the request's messages once the endpoint's transformer is applied; the subscriber of
 * {@link #responseMessages()} plays the client of a subscription.
 */
public class GatewayStandIn {

    /**
     * Filled through attribute(); an unset name, such as a missing subscription id, reads as null.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * Holds only the entrypoint, under the key the connector reads.
     */
    private final Map<String, Object> internalAttributes = new HashMap<>();
    private Flowable<Message> requestMessages;
    private Flowable<Message> responseMessages;

    private final Request request = proxy(Request.class, (method, args) -> {
        if (method.getName().equals("onMessages")) {
            @SuppressWarnings("unchecked")
            var transformer = (FlowableTransformer<Message, Message>) args[0];
            // Each onMessages call resubscribes the request flow; ignoreElements drops the
            // transformed messages and keeps only completion or error.
            return requestMessages.compose(transformer).ignoreElements();
        }
        throw new UnsupportedOperationException(method.toString());
    });

    private final Response response = proxy(Response.class, (method, args) -> {
        // A proxy handler gets null args for a no-argument method, so the getter form of messages
        // falls through to the exception and only the one-argument setter is answered.
        if (method.getName().equals("messages") && args != null) {
            @SuppressWarnings("unchecked")
            var messages = (Flowable<Message>) args[0];
            responseMessages = messages;
            // The connector ignores what messages returns.
            return null;
        }
        throw new UnsupportedOperationException(method.toString());
    });

    /**
     * Names are matched without checking parameter types, and args[0] is the attribute key.
     */
    private final ExecutionContext context = proxy(ExecutionContext.class, (method, args) ->
        switch (method.getName()) {
            case "getAttribute" -> attributes.get(args[0]);
            case "getInternalAttribute" -> internalAttributes.get(args[0]);
            case "request" -> request;
            case "response" -> response;
            default -> throw new UnsupportedOperationException(method.toString());
        }
    );

    public GatewayStandIn(QosRequirement qosRequirement, Flowable<Message> requestMessages) {
        this.requestMessages = requestMessages;
        // The requirement may be null when only publish runs, since publish never reads the
        // entrypoint.
        internalAttributes.put(InternalContextAttributes.ATTR_INTERNAL_ENTRYPOINT_CONNECTOR, new Entrypoint(qosRequirement));
    }

    public ExecutionContext context() {
        return context;
    }

    /**
     * Returns this so a test can chain attributes onto gateway(...).
     */
    public GatewayStandIn attribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    /**
     * What the connector's subscribe handed to the response.
     */
    public Flowable<Message> responseMessages() {
        return responseMessages;
    }

    /**
     * The proxy argument is dropped. toString, hashCode and equals also go through the handler, so
     * they throw UnsupportedOperationException unless matched.
     */
    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> handler) {
        return type.cast(
            Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> handler.apply(method, args))
        );
    }

    /**
     * The entrypoint of the request; the endpoint reads only its QoS requirement.
     */
    private static class Entrypoint extends EntrypointAsyncConnector {

        private final QosRequirement qosRequirement;

        Entrypoint(QosRequirement qosRequirement) {
            this.qosRequirement = qosRequirement;
        }

        @Override
        public QosRequirement qosRequirement() {
            return qosRequirement;
        }

        @Override
        public String id() {
            return "gateway-stand-in";
        }

        /**
         * The remaining overrides only complete the abstract class; the connector calls none of
         * them.
         */
        @Override
        public Set<ConnectorMode> supportedModes() {
            return Set.of(ConnectorMode.SUBSCRIBE, ConnectorMode.PUBLISH);
        }

        @Override
        public ListenerType supportedListenerType() {
            return ListenerType.HTTP;
        }

        @Override
        public int matchCriteriaCount() {
            return 0;
        }

        @Override
        public boolean matches(ExecutionContext ctx) {
            return true;
        }

        @Override
        public Completable handleRequest(ExecutionContext ctx) {
            return Completable.complete();
        }

        @Override
        public Completable handleResponse(ExecutionContext ctx) {
            return Completable.complete();
        }
    }
}
