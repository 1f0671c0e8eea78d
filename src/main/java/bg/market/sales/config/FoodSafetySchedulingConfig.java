package bg.market.sales.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Enables Spring @Scheduled in sales-service.
 */
@Configuration
@EnableScheduling
public class FoodSafetySchedulingConfig {
}
