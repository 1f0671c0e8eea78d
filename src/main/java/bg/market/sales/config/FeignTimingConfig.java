package bg.market.sales.config;

import bg.market.replication.timing.ServiceTimingLog;

import feign.Capability;
import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Times outbound Feign calls. A {@link Capability} wraps each Feign client when a {@link ServiceTimingLog} is
 * available; without one it does nothing. Only calls slower than {@code ctrl36.timing.feign-slow-ms} (default 50 ms,
 * {@code market.timing.feign-slow-ms} fallback) are written, with method, URL, status and duration. Failures of the
 * log itself are swallowed so they never break the call.
 */
@Configuration(proxyBeanMethods = false)
public class FeignTimingConfig {

    @Bean
    Capability feignTimingCapability(ObjectProvider<ServiceTimingLog> log,
                                     @Value("${ctrl36.timing.feign-slow-ms:${market.timing.feign-slow-ms:50}}")
                                     long slowMs) {
        return new FeignTiming(log.getIfAvailable(), slowMs);
    }

    /** {@link Capability} wrapping each Feign client in a {@link Timed} one when a log is available. */
    public static final class FeignTiming implements Capability {
        private final ServiceTimingLog log;
        private final long slowMs;

        FeignTiming(ServiceTimingLog log, long slowMs) {
            this.log = log;
            // A negative threshold is clamped to 0, which makes every call slow enough to be
            // written.
            this.slowMs = Math.max(0L, slowMs);
        }

        @Override
        public Client enrich(Client client) {
            // Without a log the original client is returned unchanged, so timing adds no wrapper.
            return log == null ? client : new Timed(client, log, slowMs);
        }
    }

    /** Delegates every call to the real {@link Client} and records how long it took. */
    public record Timed(Client delegate, ServiceTimingLog log, long slowMs) implements Client {
        @Override
        public Response execute(Request request, Request.Options options) throws IOException {
            long t0 = System.nanoTime();
            // Stays 0 when the delegate throws, so a 0 in the log marks a failed call.
            int status = 0;
            try {
                Response response = delegate.execute(request, options);
                status = response.status();
                return response;
            } finally {
                // Integer division truncates. For example, 49.9 ms becomes 49 and is not written
                // under the 50 ms default.
                long durationMs = (System.nanoTime() - t0) / 1_000_000L;
                // Only slow calls are written.
                if (durationMs >= slowMs) {
                    try {
                        log.call("feign", request.httpMethod() == null ? "" : request.httpMethod().name(),
                                request.url(), status, durationMs);           // status 0 ⇒ call threw
                    } catch (RuntimeException ignored) { /* never let timing I/O break the call */ }
                }
            }
        }
    }
}
