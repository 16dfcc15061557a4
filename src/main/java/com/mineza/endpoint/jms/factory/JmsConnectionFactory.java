/*
 * Hands out connection holders built from a lookup supplier: either one holder shared by all
 * callers, kept in an AtomicReference and replaced once it closes, or a new exclusive holder per
 * call, which its owner must close.
 */
package com.mineza.endpoint.jms.factory;

import com.mineza.endpoint.jms.connection.JmsConnectionFactoryRegistry;
import com.mineza.endpoint.jms.connection.JmsConnectionHolder;

import io.reactivex.rxjava3.core.Single;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class JmsConnectionFactory {

    private final Supplier<JmsConnectionFactoryRegistry.JmsConnectionFactoryLookupResult> lookupFunction;
    private final AtomicReference<JmsConnectionHolder> sharedConnection;

    public Single<JmsConnectionHolder> obtainSharedConnection() {
        // The lookup runs only on subscription, and an exception from it errors the Single.
        return Single.fromCallable(() -> {
            JmsConnectionHolder currentSharedConnection = sharedConnection.get();

            if (isValidSharedConnection(currentSharedConnection)) {
                return currentSharedConnection;
            }

            // updateAndGet may rerun the function when threads race, so the lookup can run more
            // than once; a discarded holder has no open connection, as holders connect lazily.
            return sharedConnection.updateAndGet(current -> {
                if (!isValidSharedConnection(current)) {
                    return JmsConnectionHolder.fromLookupResult(lookupFunction.get(), null, true);
                }

                return current;
            });
        });
    }

    public Single<JmsConnectionHolder> obtainExclusiveConnection(String clientId) {
        return Single.fromCallable(() ->
            JmsConnectionHolder.fromLookupResult(lookupFunction.get(), clientId, false)
        );
    }

    /**
     * A null, non-shared or closed holder counts as invalid.
     */
    private static boolean isValidSharedConnection(JmsConnectionHolder currentSharedConnection) {
        return (
            currentSharedConnection != null &&
            currentSharedConnection.isSharedConnection() &&
            !currentSharedConnection.isClosed()
        );
    }
}
