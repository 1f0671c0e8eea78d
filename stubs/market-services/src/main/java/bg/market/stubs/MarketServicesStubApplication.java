// Stand-in for inventory-, product- and partner-service (and the sign-in service) for running
// sales-service locally. Not part of sales-service.
package bg.market.stubs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the stand-in on port 8090 (setting {@code server.port}), the address sales-service
 * expects its neighbours at ({@code market.services-url}).
 */
@SpringBootApplication
public class MarketServicesStubApplication {

    public static void main(String[] args) {
        SpringApplication.run(MarketServicesStubApplication.class, args);
    }
}
