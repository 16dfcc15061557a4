/*
 * The static broker, Vert.x instance and event-loop scheduler are created once per subclass before
 * its tests and closed after them, Vert.x before the broker. The helpers build configurations
 * aimed at that broker's URL, look up the Artemis factory through the registry, and wrap it in a
 * JmsConnectionFactory. Other helpers run calls on the event loop and poll conditions.
 */
package com.mineza.endpoint.jms;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.connection.JmsConnectionFactoryRegistry;
import com.mineza.endpoint.jms.connection.JmsConnectionFactoryRegistry.JmsConnectionFactoryLookupResult;
import com.mineza.endpoint.jms.factory.JmsConnectionFactory;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Supplier;
import io.vertx.core.Vertx;
import io.vertx.rxjava3.RxHelper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Base of the tests that need the broker or the gateway's event loop: an embedded broker per test
 * class, and a Vert.x context to make connector calls on.
 */
public abstract class BrokerTest {

    /**
     * Same value as the Artemis provider's getFQCN.
     */
    protected static final String ARTEMIS = "org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory";

    protected static EmbeddedBroker broker;
    protected static Vertx vertx;
    protected static Scheduler eventLoop;

    @BeforeAll
    static void startBrokerAndEventLoop() throws Exception {
        broker = new EmbeddedBroker();
        vertx = Vertx.vertx();
        // The scheduler runs subscribeOn work on the context's event-loop thread.
        eventLoop = RxHelper.scheduler(vertx.getOrCreateContext());
    }

    @AfterAll
    static void stopBrokerAndEventLoop() throws Exception {
        vertx.close();
        broker.close();
    }

    /**
     * Reads broker, so it works only after startBrokerAndEventLoop.
     */
    protected static JmsEndpointConnectorConfiguration configuration(String className, JmsApiVersion apiVersion) {
        JmsEndpointConnectorConfiguration configuration = new JmsEndpointConnectorConfiguration();
        configuration.setConnectionFactoryClassName(className);
        configuration.setApiVersion(apiVersion);
        configuration.setServerUrl(broker.serverUrl());
        return configuration;
    }

    /**
     * Uses a shared configuration with the default consumer and producer.
     */
    protected static JmsConnectionFactoryLookupResult lookup(JmsApiVersion apiVersion) {
        return JmsConnectionFactoryRegistry.lookupConnectionFactory(
            configuration(ARTEMIS, apiVersion),
            new JmsEndpointConnectorSharedConfiguration()
        );
    }

    /**
     * A connection factory with an empty shared holder, as the connector factory creates it.
     */
    protected static JmsConnectionFactory connectionFactory(JmsApiVersion apiVersion) {
        return new JmsConnectionFactory(() -> lookup(apiVersion), new AtomicReference<>());
    }

    /**
     * Makes the call on the event loop, as the gateway does, and waits for its result.
     */
    protected static <T> T onEventLoop(Supplier<Single<T>> call) {
        // Defer makes the supplier itself run on the event loop too; only the test thread blocks.
        return Single.defer(call).subscribeOn(eventLoop).blockingGet();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 seconds, then asserts once more; a
     * condition that turns true at 120 ms passes after three sleeps.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
