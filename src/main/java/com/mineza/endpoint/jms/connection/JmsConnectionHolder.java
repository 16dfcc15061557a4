/*
 * Holds one JMS connection factory with the name, API version and metadata it was looked up with,
 * and opens at most one Connection from it when first asked. getConnection returns the cached
 * connection or opens it once, under the holder's lock and off the calling thread. After the
 * closed flag is set, every later call fails, so a caller must build a new holder. The flag is set
 * by close for exclusive holders and by the connection's exception listener for any holder, and
 * setting it again has no further effect.
 */
package com.mineza.endpoint.jms.connection;

import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionMetadata;

import io.reactivex.rxjava3.annotations.Nullable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.core.Vertx;
import io.vertx.rxjava3.RxHelper;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.CustomLog;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.jspecify.annotations.NonNull;

@Getter
@RequiredArgsConstructor
@CustomLog
public class JmsConnectionHolder implements AutoCloseable {

    private final ConnectionFactory connectionFactory;
    private final String connectionFactoryName;

    private final JmsApiVersion jmsApiVersion;
    private final JmsConnectionMetadata connectionMetadata;

    /**
     * When null no client id is set on the connection; the shared holders built by
     * JmsConnectionFactory pass null.
     */
    @Nullable
    private final String clientId;

    /**
     * Decides whether close does anything: a shared holder is closed only through the exception
     * listener.
     */
    @Setter
    private boolean sharedConnection;

    /**
     * Written under the holder's lock and read without it by getConnection, hence volatile;
     * doClose keeps the reference, which is why the closed check comes first.
     */
    private volatile Connection connection;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public static JmsConnectionHolder fromLookupResult(
        JmsConnectionFactoryRegistry.JmsConnectionFactoryLookupResult lookupResult,
        String clientId,
        boolean sharedConnection
    ) {
        JmsConnectionHolder jmsConnectionHolder = new JmsConnectionHolder(
            lookupResult.connectionFactory(),
            lookupResult.connectionFactoryName(),
            lookupResult.jmsApiVersion(),
            lookupResult.connectionMetadata(),
            clientId
        );

        jmsConnectionHolder.setSharedConnection(sharedConnection);

        return jmsConnectionHolder;
    }

    public Single<Connection> getConnection() {
        if (closed.get()) {
            return Single.error(
                new IllegalStateException("Unable to get connection from already closed JMS connection holder")
            );
        }

        if (connection != null) {
            return Single.just(connection);
        }

        // Opening the connection blocks, so it runs on the io scheduler and the result is handed back to the Vert.x context
        return Single
            .fromCallable(this::doOpen)
            .subscribeOn(Schedulers.io())
            .observeOn(RxHelper.scheduler(Vertx.currentContext()));
    }

    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void close() {
        // Exclusive holders close here; a shared one stays open for its other users.
        if (!sharedConnection) {
            doClose();
        }
    }

    private @NonNull ExceptionListener createExceptionListener() {
        return exception -> {
            // Called by the JMS provider when the connection fails; once closed,
            // JmsConnectionFactory treats the holder as invalid and builds a replacement on the
            // next request.
            log.warn("Error occurred on JMS connection, Marking connection as closed for recovery.", exception);

            doClose();
        };
    }

    private Connection doOpen() {
        synchronized (this) {
            if (closed.get()) {
                throw new IllegalStateException("Unable to get connection from already closed JMS connection holder");
            }

            // Checked again inside the lock because several getConnection calls can miss the cache
            // at once; only the first one opens a connection.
            if (connection == null) {
                ExceptionListener exceptionListener = createExceptionListener();
                connection = createAndStartConnection(connectionFactory, connectionFactoryName, clientId, exceptionListener);
            }

            return connection;
        }
    }

    private void doClose() {
        synchronized (this) {
            // getAndSet under the same lock as doOpen makes a repeated close a no-op, closes a
            // connection opened just before, and makes any later open fail.
            boolean wasClosed = closed.getAndSet(true);

            if (wasClosed) {
                return;
            }

            Optional.ofNullable(connection).ifPresent(JmsConnectionHolder::closeConnection);
        }
    }

    private static Connection createAndStartConnection(
        ConnectionFactory connectionFactory,
        String connectionFactoryName,
        @Nullable String clientId,
        ExceptionListener exceptionListener
    ) {
        Connection conn = null;
        try {
            log.info("Instantiating JMS connection using connection factory: {}", connectionFactoryName);

            conn = connectionFactory.createConnection();

            // setClientID comes right after creation because JMS allows it only before any other
            // use of the connection.
            if (clientId != null) {
                conn.setClientID(clientId);
            }

            conn.setExceptionListener(exceptionListener);
            // The connection must be started for consumers on it to receive messages.
            conn.start();

            log.info("Successfully instantiated JMS connection using connection factory: {}", connectionFactoryName);

            return conn;
        } catch (JMSException e) {
            log.error("Unable to create JMS connection", e);
            // A connection created before the failure, e.g. one whose client id is already in use,
            // is closed so it does not stay open on the broker.
            Optional.ofNullable(conn).ifPresent(JmsConnectionHolder::closeConnection);
            throw new RuntimeException("Unable to create JMS connection", e);
        }
    }

    /**
     * Close failures are only logged, so they never escape doClose or the error path of
     * createAndStartConnection.
     */
    private static void closeConnection(Connection connection) {
        try {
            connection.close();
        } catch (JMSException e) {
            log.warn("Unable to close JMS connection", e);
        }
    }
}
