/*
 * Exercises the two kinds of connection holder that JmsConnectionFactory hands out. The shared
 * holder is returned on every request, stays open through close(), and is dropped only after its
 * connection's exception listener fires; the next request then builds a new one. An exclusive
 * holder made for a durable topic consumer carries that consumer's client ID and closes with it. A
 * queue consumer on the shared holder leaves the holder open when it closes.
 */
package com.mineza.endpoint.jms.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.endpoint.jms.BrokerTest;
import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.connection.JmsConnectionHolder;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import org.junit.jupiter.api.Test;

class JmsConnectionFactoryTest extends BrokerTest {

    @Test
    void sharedHolderIsReusedUntilItsConnectionReportsAnError() throws Exception {
        JmsConnectionFactory factory = connectionFactory(JmsApiVersion.V3_0);
        JmsConnectionHolder shared = factory.obtainSharedConnection().blockingGet();
        assertSame(shared, factory.obtainSharedConnection().blockingGet());

        Connection connection = onEventLoop(shared::getConnection);
        // close() on the shared holder must leave it open, since obtainSharedConnection hands the
        // same instance to every caller.
        shared.close();
        assertFalse(shared.isClosed());

        // Calling the connection's own exception listener simulates a lost connection. Afterwards
        // the holder reports closed, getConnection throws IllegalStateException, and
        // obtainSharedConnection returns a fresh holder.
        connection.getExceptionListener().onException(new JMSException("connection lost"));
        assertTrue(shared.isClosed());
        assertThrows(IllegalStateException.class, () -> onEventLoop(shared::getConnection));
        assertNotSame(shared, factory.obtainSharedConnection().blockingGet());
    }

    @Test
    void exclusiveHolderCarriesItsClientIdAndClosesWithItsConsumer() throws Exception {
        JmsConsumerFactory consumerFactory = new JmsConsumerFactory(connectionFactory(JmsApiVersion.V3_0));

        // This durable topic consumer gets its own connection, whose JMS client ID is "client-a",
        // unlike the queue consumer below.
        var durable = onEventLoop(() -> consumerFactory.obtainTopicConsumer("events", Session.AUTO_ACKNOWLEDGE, true, "client-a"));
        assertEquals("client-a", onEventLoop(durable.connectionHolder()::getConnection).getClientID());
        durable.close();
        assertTrue(durable.connectionHolder().isClosed());

        var onShared = onEventLoop(() -> consumerFactory.obtainQueueConsumer("jobs", Session.AUTO_ACKNOWLEDGE));
        onShared.close();
        assertFalse(onShared.connectionHolder().isClosed());
    }
}
