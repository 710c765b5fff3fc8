/*
 * Stand-in for the Eureka server that the agent registers with: a standalone Spring Cloud Netflix
 * Eureka server on port 8761 (registered apps at http://localhost:8761/eureka/apps). Any default
 * below can be overridden on the command line, e.g. --server.port=8762.
 */
package stubs;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;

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

    /**
     * Eureka's error answers (such as the 404 that asks a client to register again) go out without
     * the server's error page: the agent's Eureka client reads any body of an answer as an instance.
     */
    @Bean
    public FilterRegistrationBean<Filter> errorsWithoutBody() {
        FilterRegistrationBean<Filter> bean = new FilterRegistrationBean<>((request, response, chain) ->
                chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
                    @Override
                    public void sendError(int status) {
                        setStatus(status);
                    }

                    @Override
                    public void sendError(int status, String message) {
                        setStatus(status);
                    }
                }));
        bean.addUrlPatterns("/eureka/*");
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return bean;
    }
}
