package com.mineza.endpoint.jms.connection;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionFactoryProvider;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionFactoryWithMetadata;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionMetadata;

import jakarta.jms.ConnectionFactory;

import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import lombok.CustomLog;

/**
 * Central registry and resolver for JMS connection factories.
 *
 * <p>This class maintains a registry of {@link JmsConnectionFactoryProvider} implementations,
 * discovered via the Java {@link ServiceLoader} mechanism, and provides a single lookup
 * method for resolving fully configured {@link ConnectionFactory} instances from high-level
 * configuration.</p>
 *
 * <p>The registry supports multiple combinations of connection factory class name and
 * JMS API version. Providers must explicitly declare the API versions
 * they support, and lookups will succeed only if a matching provider is registered.</p>
 *
 * <p>Providers are registered at class-loading time and are considered immutable after
 * initialization. The registry is therefore thread-safe for concurrent lookups.</p>
 */
@CustomLog
public class JmsConnectionFactoryRegistry {

    /**
     * Registry mapping connection factory class name and API version
     * to a compatible {@link JmsConnectionFactoryProvider}.
     */
    private static final Map<RegistryKey, JmsConnectionFactoryProvider> REGISTRY = new ConcurrentHashMap<>();

    /**
     * Discovers all available {@link JmsConnectionFactoryProvider}
     * implementations using {@link ServiceLoader} and registers them for
     * all declared API versions.
     *
     * <p>Provider discovery is performed once during class initialization.</p>
     */
    static {
        // Providers are loaded through this class's own class loader rather than the thread
        // context loader, so only providers visible to the plugin's loader are found.
        ServiceLoader<JmsConnectionFactoryProvider> loader = ServiceLoader.load(
            JmsConnectionFactoryProvider.class,
            JmsConnectionFactoryRegistry.class.getClassLoader()
        );

        // If two providers declare the same class name and API version, the one iterated last
        // silently replaces the earlier entry, because put overwrites without warning.
        loader.forEach(provider -> {
            JmsApiVersion[] supportedApiVersions = provider.getApiVersions();

            // A provider that declares no API versions is never registered and can never be
            // resolved.
            for (JmsApiVersion jmsApiVersion : supportedApiVersions) {
                RegistryKey registryKey = new RegistryKey(provider.getFQCN(), jmsApiVersion);
                log.debug("Registering connection factory provider: {}", registryKey);
                // Writes happen only during static initialization; after that the map is only
                // read, so concurrent lookups see a fully populated registry.
                REGISTRY.put(registryKey, provider);
            }
        });
    }

    /**
     * Resolves a {@link ConnectionFactory} from the provided configuration.
     *
     * <p>The factory class name and JMS API version are matched against
     * registered {@link JmsConnectionFactoryProvider} implementations.
     * If a compatible provider is found, it is delegated for factory creation.
     *
     * @param configuration        JMS endpoint connector configuration containing
     *                             connectivity and API version details
     * @param sharedConfiguration  shared broker configuration
     * @return the created {@link ConnectionFactory} together with its name, API version and metadata
     * @throws RuntimeException if no compatible provider is registered or the factory cannot be created
     */
    public static JmsConnectionFactoryLookupResult lookupConnectionFactory(JmsEndpointConnectorConfiguration configuration, JmsEndpointConnectorSharedConfiguration sharedConfiguration) {
        // Every failure, including the IllegalArgumentException for an unknown combination and
        // errors thrown by the provider, is wrapped into one RuntimeException with the original as
        // cause.
        try {
            JmsConnectionFactoryProvider provider = resolveProvider(configuration.getConnectionFactoryClassName(), configuration.getApiVersion());
            JmsConnectionFactoryWithMetadata factoryWithMetadata = provider.createConnectionFactory(configuration, sharedConfiguration);

            // The name and version come from the configuration, not from the provider, so the
            // result echoes exactly what was asked for.
            return new JmsConnectionFactoryLookupResult(factoryWithMetadata.connectionFactory(), configuration.getConnectionFactoryClassName(), configuration.getApiVersion(), factoryWithMetadata.connectionMetadata());
        } catch (Throwable e) {
            throw new RuntimeException("Unable to resolve connection factory from given configuration", e);
        }
    }

    /**
     * Resolves the provider responsible for the given connection factory
     * class name and JMS API version combination.
     *
     * @param connectionFactoryClassName fully qualified class name of the connection factory
     * @param apiVersion                 JMS API version
     * @return compatible {@link JmsConnectionFactoryProvider}
     * @throws IllegalArgumentException if no compatible provider is registered
     */
    private static JmsConnectionFactoryProvider resolveProvider(
        String connectionFactoryClassName,
        JmsApiVersion apiVersion
    ) {
        // Lookup needs an exact match on both class name and version; a provider registered only
        // for another version of the same class does not qualify.
        return Optional
            .ofNullable(REGISTRY.get(new RegistryKey(connectionFactoryClassName, apiVersion)))
            .orElseThrow(() ->
                new IllegalArgumentException(
                    "Unsupported connection factory class: "
                        + connectionFactoryClassName
                        + " for JMS version: " + apiVersion
                )
            );
    }

    /**
     * Immutable key used to identify a connection factory provider
     * by class name and JMS API version.
     */
    private record RegistryKey(
        String factoryClassName,
        JmsApiVersion apiVersion
    ) {}

    /**
     * Carries everything a connection holder needs, so the holder never has to consult the
     * registry again.
     */
    public record JmsConnectionFactoryLookupResult(
        ConnectionFactory connectionFactory,
        String connectionFactoryName,
        JmsApiVersion jmsApiVersion,
        JmsConnectionMetadata connectionMetadata
    ) {}
}
