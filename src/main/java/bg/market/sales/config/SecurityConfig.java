/*
 * Builds the one filter chain for the service: no CSRF protection, no HTTP session, path-based
 * access rules, and the JWT filter placed before the username/password filter. Every request is
 * therefore authenticated from its own token. Matchers are checked in declaration order and the
 * first match decides, so a narrower rule must precede a broader one.
 */
package bg.market.sales.config;

import bg.market.sales.security.JwtAuthenticationFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Stateless, JWT-based security configuration for sales-service, with method-level security enabled.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityConfig {

    /**
     * Injected once and added to the chain in filterChain.
     */
    private final JwtAuthenticationFilter jwtAuthenticationFilter;

    public SecurityConfig(JwtAuthenticationFilter jwtAuthenticationFilter) {
        this.jwtAuthenticationFilter = jwtAuthenticationFilter;
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http
                .csrf(csrf -> csrf.disable())
                .sessionManagement(session -> session
                        .sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/actuator/**").permitAll()
                        // The replication inbox is admin-only; the rest of the replication API is open.
                        .requestMatchers("/api/replication/inbox/**").hasRole("ADMIN")
                        .requestMatchers("/api/replication/**").permitAll()
                        // Public cluster endpoints: login info, removal notice and pairing.
                        .requestMatchers(HttpMethod.GET, "/api/cluster/login-info").permitAll()
                        .requestMatchers(HttpMethod.GET, "/api/cluster/removed-notice").permitAll()
                        .requestMatchers(HttpMethod.POST, "/api/cluster/pair").permitAll()
                        // Relay tunnel and the mobile app.
                        .requestMatchers(HttpMethod.GET, "/api/cluster/relay/**").permitAll()
                        .requestMatchers(HttpMethod.GET, "/api/sales/mobile",
                                "/api/sales/mobile/", "/api/sales/mobile/**").permitAll()
                        // Everything else requires authentication.
                        .anyRequest().authenticated()
                )
                .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);

        // Builds the chain with the rules above in the order given.
        return http.build();
    }
}
