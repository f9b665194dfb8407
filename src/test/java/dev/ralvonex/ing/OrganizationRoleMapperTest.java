/*
 * Checks that the organization role mapper turns a token's groups claim into a role and an
 * issuer-qualified subject. It returns null when no group matches, or when the claim is a string
 * rather than a list.
 */
package dev.ralvonex.ing;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.security.oauth2.jwt.Jwt;

class OrganizationRoleMapperTest {
    /**
     * The member groups are written as "members, staff"; staff matching below shows that the list
     * entries are trimmed.
     */
    private final OrganizationRoleMapper mapper = new OrganizationRoleMapper(new MockEnvironment()
            .withProperty("ralvonex.ing.oidc.organization-id", "6f1c2b3a-4d5e-4f60-8a7b-9c0d1e2f3a4b")
            .withProperty("ralvonex.ing.oidc.member-groups", "members, staff")
            .withProperty("ralvonex.ing.oidc.admin-groups", "admins")
            .withProperty("ralvonex.ing.oidc.owner-groups", "owners"));

    @Test
    void theStrongestGroupWinsAndTheSubjectIsIssuerQualified() {
        // Groups from all three levels yield OWNER, and member plus admin yields ADMIN, so the
        // highest matching role wins.
        assertThat(role(List.of("staff", "admins", "owners"))).isEqualTo(OrganizationRoleMapper.Role.OWNER);
        assertThat(role(List.of("members", "admins"))).isEqualTo(OrganizationRoleMapper.Role.ADMIN);
        // Unknown groups are ignored as long as one group matches.
        assertThat(role(List.of("contractors", "staff"))).isEqualTo(OrganizationRoleMapper.Role.MEMBER);
        // The subject is the issuer, "#", then the token subject.
        assertThat(mapper.membership(token(List.of("staff"))).subject())
                .isEqualTo("https://idp.localhost/corporate#alice");
    }

    @Test
    void givesNoMembershipOutsideTheGroupsOrForAStringClaim() {
        assertThat(mapper.membership(token(List.of("contractors")))).isNull();
        // The same group given as a single string instead of a list gives no membership.
        assertThat(mapper.membership(token("members"))).isNull();
    }

    private OrganizationRoleMapper.Role role(List<String> groups) {
        return mapper.membership(token(groups)).role();
    }

    private static Jwt token(Object groups) {
        // The token is built directly with an "alg" of none, so only its claims matter to the
        // mapper.
        return Jwt.withTokenValue("token").header("alg", "none").issuer("https://idp.localhost/corporate")
                .subject("alice").claim("groups", groups).build();
    }
}
