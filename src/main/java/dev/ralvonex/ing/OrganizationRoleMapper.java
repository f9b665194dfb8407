/*
 * Turns an authenticated OIDC user or JWT into a membership in the single configured organization,
 * or null when the caller qualifies for none. Both entry points read the issuer, the subject and
 * the configured groups claim, then share one path that picks the strongest role the caller's
 * groups grant. Group lists are read from the environment at construction, and a missing
 * organization, member group list or owner group list stops startup.
 */
package dev.ralvonex.ing;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Component;

@Component
public class OrganizationRoleMapper {

    private final String organizationId;
    private final String groupsClaim;
    private final Set<String> memberGroups;
    private final Set<String> adminGroups;
    private final Set<String> ownerGroups;

    public OrganizationRoleMapper(Environment environment) {
        // The organization ID must parse as a UUID, or construction fails.
        this.organizationId = environment.getRequiredProperty("ralvonex.ing.oidc.organization-id");
        try {
            UUID.fromString(organizationId);
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("ING organization ID must be a UUID", exception);
        }
        this.groupsClaim = environment.getProperty("ralvonex.ing.oidc.groups-claim", "groups");
        this.memberGroups = values(environment, "ralvonex.ing.oidc.member-groups");
        this.adminGroups = values(environment, "ralvonex.ing.oidc.admin-groups");
        this.ownerGroups = values(environment, "ralvonex.ing.oidc.owner-groups");
        // Admin groups may be left empty, and then no caller is mapped to ADMIN.
        if (organizationId.isBlank() || memberGroups.isEmpty() || ownerGroups.isEmpty()) {
            throw new IllegalStateException("ING organization and membership groups must be configured");
        }
    }

    public Membership membership(OidcUser principal) {
        if (principal == null || principal.getIssuer() == null || principal.getSubject() == null
                || principal.getSubject().isBlank()) return null;
        return membership(principal.getIssuer().toString(), principal.getSubject(),
                principal.getClaims().get(groupsClaim));
    }

    public Membership membership(Jwt principal) {
        if (principal == null || principal.getIssuer() == null || principal.getSubject() == null
                || principal.getSubject().isBlank()) return null;
        return membership(principal.getIssuer().toString(), principal.getSubject(), principal.getClaim(groupsClaim));
    }

    /**
     * Subjects are qualified as issuer#subject, so equal subjects from different issuers stay
     * distinct; null means the caller is in none of the configured groups.
     */
    private Membership membership(String issuer, String subject, Object claim) {
        Set<String> groups = strings(claim);
        Role role = highestRole(groups);
        return role == null ? null : new Membership(organizationId, issuer + "#" + subject, role);
    }

    /**
     * Checks from strongest to weakest: a caller in both an admin group and a member group gets
     * ADMIN, and any owner group wins over both.
     */
    private Role highestRole(Set<String> groups) {
        if (groups.stream().anyMatch(ownerGroups::contains)) return Role.OWNER;
        if (groups.stream().anyMatch(adminGroups::contains)) return Role.ADMIN;
        if (groups.stream().anyMatch(memberGroups::contains)) return Role.MEMBER;
        return null;
    }

    /**
     * Trims entries and drops blanks; the returned set cannot be modified.
     */
    private static Set<String> values(Environment environment, String key) {
        String[] entries = environment.getProperty(key, String[].class, new String[0]);
        Set<String> values = new LinkedHashSet<>();
        for (String entry : entries) {
            if (entry != null && !entry.isBlank()) values.add(entry.trim());
        }
        return Set.copyOf(values);
    }

    /**
     * Only a collection claim is read, keeping its non-blank strings as given; a single string or
     * any other type yields no groups and so no membership.
     */
    private static Set<String> strings(Object claim) {
        if (claim instanceof Collection<?> collection) {
            Set<String> values = new LinkedHashSet<>();
            for (Object item : collection) if (item instanceof String text && !text.isBlank()) values.add(text);
            return Set.copyOf(values);
        }
        return Set.of();
    }

    /**
     * Declared from weakest to strongest.
     */
    public enum Role {MEMBER, ADMIN, OWNER}

    /**
     * subject holds the issuer-qualified form that EnterprisePackageService stores and compares.
     */
    public record Membership(String organizationId, String subject, Role role) {}
}
