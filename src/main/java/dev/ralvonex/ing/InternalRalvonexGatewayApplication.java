/*
 * Spring Boot entry point for the gateway; scheduling is enabled so @Scheduled methods in the
 * context run.
 */
package dev.ralvonex.ing;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class InternalRalvonexGatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(InternalRalvonexGatewayApplication.class, args);
    }
}
