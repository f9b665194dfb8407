/*
 * Maps HTTP calls for enrolling desktop installations and for fetching, refreshing and releasing
 * their packages. Every handler turns the caller's JWT into a membership through
 * OrganizationRoleMapper. It then hands that membership and the installation id to
 * EnterprisePackageService, which does all the work. The controller itself only binds requests,
 * validates the enrollment body and sets response codes.
 */
package dev.ralvonex.ing;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/enterprise/v1/installations")
public class EnterpriseInstallationController {
    private final OrganizationRoleMapper roles;
    private final EnterprisePackageService packages;

    public EnterpriseInstallationController(
            OrganizationRoleMapper roles,
            EnterprisePackageService packages) {
        this.roles = roles;
        this.packages = packages;
    }

    /**
     * The body is validated before the handler runs, so a missing id or an unknown platform never
     * reaches the service. A successful enrollment answers 201.
     */
    @PostMapping("/enroll")
    @ResponseStatus(HttpStatus.CREATED)
    public EnterprisePackageService.EnterprisePackage enroll(
            @AuthenticationPrincipal Jwt principal,
            @Valid @RequestBody EnrollmentRequest request) {
        return packages.enroll(roles.membership(principal), request.installationId(), request.platform());
    }

    /**
     * A path segment that is not a UUID fails conversion before the handler is called.
     */
    @GetMapping("/{installationId}/package")
    public EnterprisePackageService.EnterprisePackage getPackage(
            @AuthenticationPrincipal Jwt principal,
            @PathVariable UUID installationId) {
        return packages.getPackage(roles.membership(principal), installationId);
    }

    @PostMapping("/{installationId}/refresh")
    public EnterprisePackageService.EnterprisePackage refresh(
            @AuthenticationPrincipal Jwt principal,
            @PathVariable UUID installationId) {
        return packages.refresh(roles.membership(principal), installationId);
    }

    /**
     * Answers 204 with no body on success.
     */
    @PostMapping("/{installationId}/release")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void release(
            @AuthenticationPrincipal Jwt principal,
            @PathVariable UUID installationId) {
        packages.release(roles.membership(principal), installationId);
    }

    /**
     * The pattern must match the whole string and is case-sensitive, so "WINDOWS" passes while
     * "windows" or "WIN" fail.
     */
    public record EnrollmentRequest(@NotNull UUID installationId,
            @NotNull @Pattern(regexp = "WINDOWS|MACOS|LINUX") String platform) {}
}
