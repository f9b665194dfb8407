/*
 * Answers GET /healthz with a fixed UP status without checking any dependency.
 */
package dev.ralvonex.ing;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthController {

    @GetMapping("/healthz")
    public Health health() {
        return new Health("UP");
    }

    public record Health(String status) {}
}
