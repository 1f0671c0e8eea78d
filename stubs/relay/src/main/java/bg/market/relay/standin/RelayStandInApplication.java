// Plain stand-in for the relay server (the connection server that sales-service tills reach at
// cluster.relay.url). It refuses every till after sign-in: see RelayHandler. Not part of sales-service.
package bg.market.relay.standin;

import bg.market.relay.protocol.RelayLimits;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * Starts the stand-in on 127.0.0.1:8099 ({@code RELAY_PORT}); tills connect to
 * {@code ws://127.0.0.1:8099/relay}. {@link RelayHandler} signs each till in and then refuses it,
 * since no licence can be checked here.
 */
@SpringBootApplication
@EnableWebSocket
public class RelayStandInApplication implements WebSocketConfigurer {

    public static void main(String[] args) {
        SpringApplication.run(RelayStandInApplication.class, args);
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(new RelayHandler(), "/relay");
    }

    /** One frame is one binary message, up to the protocol's largest frame. */
    @Bean
    public ServletServerContainerFactoryBean webSocketContainer() {
        ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
        container.setMaxBinaryMessageBufferSize(RelayLimits.MAX_FRAME_BYTES);
        return container;
    }
}
