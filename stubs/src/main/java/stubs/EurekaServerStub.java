/*
 * Stand-in for the Eureka server that the agent registers with: a standalone Spring Cloud Netflix
 * Eureka server on port 8761 (registered apps at http://localhost:8761/eureka/apps). Any default
 * below can be overridden on the command line, e.g. --server.port=8762.
 */
package stubs;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;

@SpringBootApplication
@EnableEurekaServer
public class EurekaServerStub {

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(EurekaServerStub.class);
        app.setDefaultProperties(Map.<String, Object>ofEntries(
                Map.entry("server.port", "8761"),
                Map.entry("spring.application.name", "eureka-stub"),
                Map.entry("spring.main.banner-mode", "off"),
                Map.entry("eureka.instance.hostname", "localhost"),
                Map.entry("eureka.client.register-with-eureka", "false"),
                Map.entry("eureka.client.fetch-registry", "false"),
                Map.entry("eureka.client.service-url.defaultZone", "http://localhost:${server.port}/eureka/"),
                // No waiting for peers, no self-preservation, and no cached answers: a registered
                // or cancelled instance shows in /eureka/apps at once.
                Map.entry("eureka.server.wait-time-in-ms-when-sync-empty", "0"),
                Map.entry("eureka.server.registry-sync-retries", "0"),
                Map.entry("eureka.server.enable-self-preservation", "false"),
                Map.entry("eureka.server.eviction-interval-timer-in-ms", "1000"),
                Map.entry("eureka.server.use-read-only-response-cache", "false")));
        app.run(args);
    }
}
