/*
 * Enrolls desktop installations into one organization, enforces a shared limit on active seats,
 * and issues a signed grant plus a signed network policy for each installation. enroll creates or
 * rebinds the ing_installation row, while refresh and getPackage go through reissue, which demands
 * an owned, unreleased installation; all three end in issue. A seat is an unreleased
 * ing_grant_period row whose validity window covers the current instant, so every issue opens a
 * new period and release closes them. Policy content is read from the environment once at
 * construction, and the master grace deadline caps every expiry.
 */
package dev.ralvonex.ing;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ralvonex.ing.crypto.Ed25519ArtifactSigner;
import dev.ralvonex.ing.crypto.SignedArtifactEnvelope;
import dev.ralvonex.ing.crypto.SigningKeyConfiguration;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EnterprisePackageService {

    /**
     * Upper bounds on lifetimes; issue shortens either one to the master grace deadline when that
     * comes first.
     */
    private static final Duration DEFAULT_GRANT_TTL = Duration.ofDays(90);
    private static final Duration DEFAULT_POLICY_TTL = Duration.ofDays(30);

    private final JdbcTemplate jdbc;
    private final Ed25519ArtifactSigner signer;
    private final ObjectMapper mapper;
    /**
     * Supplies the active key id and private key used for both signatures, and the keyId stamped
     * into both payloads.
     */
    private final SigningKeyConfiguration.SigningKeys keys;
    private final String issuer;
    private final String masterGraceProperty;
    private final String networkMode;
    private final List<String> allowedProviders;
    private final List<String> deniedProviders;
    /**
     * Parsed and checked once at startup by parseDestinations, then copied unchanged into every
     * policy.
     */
    private final List<Map<String, Object>> destinations;
    private final Map<String, Boolean> featurePolicy;
    private final List<String> connectorAllowlist;

    public EnterprisePackageService(JdbcTemplate jdbc, Ed25519ArtifactSigner signer, ObjectMapper mapper,
                                    SigningKeyConfiguration.SigningKeys keys, Environment environment) {
        this.jdbc = jdbc;
        this.signer = signer;
        this.mapper = mapper;
        this.keys = keys;
        // The issuer is required, so a missing property stops construction; the other settings
        // fall back to defaults.
        this.issuer = environment.getRequiredProperty("ralvonex.ing.issuer");
        this.masterGraceProperty = environment.getProperty("ralvonex.ing.master-grace-until", "");
        this.networkMode = environment.getProperty("ralvonex.ing.policy.network-mode", "INTERNAL_ONLY");
        // Only the two listed modes are accepted; any other value fails bean creation instead of
        // reaching a signed policy.
        if (!List.of("INTERNAL_ONLY", "INTERNET_ALLOWED").contains(networkMode)) {
            throw new IllegalStateException("Invalid ING network policy mode");
        }
        this.allowedProviders = listProperty(environment, "ralvonex.ing.policy.allowed-providers");
        this.deniedProviders = listProperty(environment, "ralvonex.ing.policy.denied-providers");
        this.connectorAllowlist = listProperty(environment, "ralvonex.ing.policy.connector-allowlist");
        // All three feature flags default to false, so an unset property leaves that feature
        // disabled in the policy.
        this.featurePolicy = Map.of(
                "ralvonexAiFree", environment.getProperty("ralvonex.ing.policy.ralvonex-ai-free", Boolean.class, false),
                "ralvonexAiPremium", environment.getProperty("ralvonex.ing.policy.ralvonex-ai-premium", Boolean.class, false),
                "publicUpdates", environment.getProperty("ralvonex.ing.policy.public-updates", Boolean.class, false));
        // An empty JSON array is the default, which gives a policy with no destinations.
        this.destinations = parseDestinations(environment.getProperty("ralvonex.ing.policy.destinations-json", "[]"));
    }

    /**
     * One transaction covers the identity check, the seat check, the installation write and the
     * grant period written by issue, so they commit or roll back together.
     */
    @Transactional
    public EnterprisePackage enroll(OrganizationRoleMapper.Membership member, UUID installationId, String platform) {
        if (member == null) throw new ForbiddenException("No active organization membership");
        // The platform must match one of the three uppercase names exactly; lowercase values are
        // rejected.
        if (!List.of("WINDOWS", "MACOS", "LINUX").contains(platform)) {
            throw new IllegalArgumentException("Unsupported platform");
        }
        List<Installation> matches = jdbc.query("""
            SELECT organization_id, subject, released_at FROM ing_installation
            WHERE installation_id = ?""", (rs, row) -> new Installation(
                rs.getString(1), rs.getString(2), rs.getObject(3)), installationId.toString());
        // An existing row may only be re-enrolled by the same organization and subject it was
        // first bound to.
        if (!matches.isEmpty()) {
            Installation existing = matches.getFirst();
            if (!existing.organizationId().equals(member.organizationId())
                    || !existing.subject().equals(member.subject())) {
                throw new ConflictException("Installation is already bound to another identity");
            }
            // A released installation, or one without a current unreleased grant period, must take
            // a new seat; one still holding a seat is renewed without counting against the limit.
            if (existing.releasedAt() != null || !holdsActiveSeat(installationId)) {
                requireAvailableSeat();
            }
            // Re-enrolling clears released_at and takes the role from the caller's current
            // membership, so a changed group assignment is picked up here.
            jdbc.update("""
                UPDATE ing_installation SET role = ?, platform = ?, released_at = NULL, last_seen_at = ?
                WHERE installation_id = ?""",
                    member.role().name(), platform, Instant.now(), installationId.toString());
        } else {
            // A new installation always needs a free seat before its row is inserted.
            requireAvailableSeat();
            Instant now = Instant.now();
            jdbc.update("""
                INSERT INTO ing_installation
                (installation_id, organization_id, subject, role, platform, enrolled_at, last_seen_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)""",
                    installationId.toString(), member.organizationId(), member.subject(), member.role().name(),
                    platform, now, now);
        }
        // The grant is built from the caller's membership, not from the stored row.
        return issue(installationId, member);
    }

    /**
     * refresh and getPackage both issue a fresh package on every call, so each call advances both
     * sequences and records a new grant period.
     */
    @Transactional
    public EnterprisePackage refresh(OrganizationRoleMapper.Membership member, UUID installationId) {
        return reissue(member, installationId);
    }

    @Transactional
    public EnterprisePackage getPackage(OrganizationRoleMapper.Membership member, UUID installationId) {
        return reissue(member, installationId);
    }

    /**
     * Rejects unknown, foreign or released installations through owned, then claims a seat only if
     * the installation no longer holds one.
     */
    private EnterprisePackage reissue(OrganizationRoleMapper.Membership member, UUID installationId) {
        InstallationRecord record = owned(member, installationId);
        if (!holdsActiveSeat(installationId)) {
            requireAvailableSeat();
        }
        jdbc.update("UPDATE ing_installation SET last_seen_at = ? WHERE installation_id = ?",
                Instant.now(), installationId.toString());
        // The package uses the organization, subject and role stored at enrollment, not the
        // caller's current role; only enroll rewrites the stored role.
        return issue(installationId, new OrganizationRoleMapper.Membership(
                record.organizationId(), record.subject(), record.role()));
    }

    @Transactional
    public void release(OrganizationRoleMapper.Membership member, UUID installationId) {
        // Unlike owned, this lookup accepts an already released installation, so releasing twice
        // succeeds.
        if (member == null) throw new ForbiddenException("No active organization membership");
        List<InstallationRecord> rows = jdbc.query("""
            SELECT organization_id, subject, role, released_at
            FROM ing_installation WHERE installation_id = ?""",
                (rs, row) -> new InstallationRecord(rs.getString(1), rs.getString(2),
                        OrganizationRoleMapper.Role.valueOf(rs.getString(3)), rs.getObject(4)),
                installationId.toString());
        if (rows.isEmpty()) throw new NotFoundException("Installation not found");
        InstallationRecord record = rows.getFirst();
        if (!record.organizationId().equals(member.organizationId())
                || !record.subject().equals(member.subject())) {
            throw new ForbiddenException("Installation belongs to another identity");
        }
        // COALESCE keeps the first release time on repeats; marking every grant period of the
        // installation as released frees its seat, since seat counts skip released periods.
        jdbc.update("UPDATE ing_installation SET released_at = COALESCE(released_at, ?) WHERE installation_id = ?",
                Instant.now(), installationId.toString());
        jdbc.update("UPDATE ing_grant_period SET released_at = COALESCE(released_at, ?) WHERE installation_id = ?",
                Instant.now(), installationId.toString());
    }

    /**
     * Builds and signs the grant and policy payloads; callers must already have checked ownership
     * and seats.
     */
    private EnterprisePackage issue(UUID installationId, OrganizationRoleMapper.Membership member) {
        Instant now = Instant.now();
        Instant graceUntil = masterGraceUntil();
        // Issuance stops once now reaches the deadline; an instant exactly equal to it is already
        // refused.
        if (!now.isBefore(graceUntil)) {
            throw new ForbiddenException("Master license grace period has expired");
        }
        // Each call advances both counters, so every grant and policy carries a higher sequence
        // than the previous one for this installation.
        long grantSequence = increment(installationId, "grant_sequence");
        long policySequence = increment(installationId, "policy_sequence");
        // With 10 days of grace left, the grant gets 10 days instead of 90 and the policy 10
        // instead of 30.
        Instant grantExpiry = min(now.plus(DEFAULT_GRANT_TTL), graceUntil);
        Instant policyExpiry = min(now.plus(DEFAULT_POLICY_TTL), graceUntil);
        String grantId = UUID.randomUUID().toString();
        // This period is what holdsActiveSeat and requireAvailableSeat count as a seat until it
        // expires or is released; its grantId is also the one signed into the grant.
        jdbc.update("""
            INSERT INTO ing_grant_period (grant_id, installation_id, valid_from, valid_until)
            VALUES (?, ?, ?, ?)""", grantId, installationId.toString(), now, grantExpiry);

        Map<String, Object> grant = Map.ofEntries(
                Map.entry("schema", "ralvonex.enterprise-grant.v1"),
                Map.entry("grantId", grantId),
                Map.entry("organizationId", member.organizationId()),
                Map.entry("subject", member.subject()),
                Map.entry("role", member.role().name()),
                Map.entry("installationId", installationId.toString()),
                Map.entry("issuedAt", now.toString()),
                Map.entry("notBefore", now.toString()),
                Map.entry("expiresAt", grantExpiry.toString()),
                Map.entry("sequence", grantSequence),
                Map.entry("masterGraceUntil", graceUntil.toString()),
                Map.entry("capabilities", List.of("local-inference", "organization-read", "organization-write")),
                Map.entry("issuer", issuer),
                Map.entry("keyId", keys.activeKeyId()));
        // policyVersion and sequence both carry the same policy counter.
        Map<String, Object> policy = Map.ofEntries(
                Map.entry("schema", "ralvonex.signed-policy.v1"),
                Map.entry("organizationId", member.organizationId()),
                Map.entry("installationId", installationId.toString()),
                Map.entry("policyVersion", policySequence),
                Map.entry("issuedAt", now.toString()),
                Map.entry("expiresAt", policyExpiry.toString()),
                Map.entry("networkMode", networkMode),
                Map.entry("providers", Map.of("allow", allowedProviders, "deny", deniedProviders)),
                Map.entry("destinations", destinations),
                Map.entry("features", featurePolicy),
                Map.entry("connectorAllowlist", connectorAllowlist),
                Map.entry("sequence", policySequence),
                Map.entry("issuer", issuer),
                Map.entry("keyId", keys.activeKeyId()));
        // Both envelopes are signed with the same active key, and serverTime is the instant used
        // for issuedAt and notBefore.
        return new EnterprisePackage(
                signer.sign(grant, keys.activeKeyId(), keys.privateKey()),
                signer.sign(policy, keys.activeKeyId(), keys.privateKey()),
                now);
    }

    private long increment(UUID id, String column) {
        // The column name is concatenated into SQL, so only known sequence columns are accepted.
        if (!List.of("grant_sequence", "policy_sequence").contains(column)) {
            throw new IllegalArgumentException();
        }
        // Increments and then reads the column inside the caller's transaction and returns the new
        // value: a stored 4 becomes 5 and 5 is returned.
        jdbc.update("UPDATE ing_installation SET " + column + " = " + column + " + 1 WHERE installation_id = ?",
                id.toString());
        return jdbc.queryForObject("SELECT " + column + " FROM ing_installation WHERE installation_id = ?",
                Long.class, id.toString());
    }

    /**
     * True when the installation has at least one unreleased grant period whose window holds the
     * current instant, with valid_from inclusive and valid_until exclusive.
     */
    private boolean holdsActiveSeat(UUID installationId) {
        Instant now = Instant.now();
        Long active = jdbc.queryForObject("""
            SELECT COUNT(*) FROM ing_grant_period
            WHERE installation_id = ? AND valid_from <= ? AND valid_until > ? AND released_at IS NULL""",
                Long.class, installationId.toString(), now, now);
        return active != null && active > 0;
    }

    /**
     * FOR UPDATE locks the limit row for the rest of the transaction, so concurrent seat checks
     * that read it wait for one another.
     */
    private void requireAvailableSeat() {
        // A missing or non-positive seat limit means no seats are available.
        int maximum = jdbc.query("SELECT state_value FROM ing_state WHERE state_key = ? FOR UPDATE",
                rs -> rs.next() ? Integer.parseInt(rs.getString(1)) : 0,
                "master_max_active_installations");
        // Counts distinct installations, so an installation with several current periods uses a
        // single seat.
        long active = jdbc.queryForObject("""
            SELECT COUNT(DISTINCT installation_id) FROM ing_grant_period
            WHERE valid_from <= ? AND valid_until > ? AND released_at IS NULL""",
                Long.class, Instant.now(), Instant.now());
        // With a limit of 5, enrollment passes while 4 installations hold seats and fails once 5
        // do.
        if (maximum <= 0 || active >= maximum) {
            throw new ForbiddenException("No active network license seat is available");
        }
    }

    /**
     * Requires the installation to exist, to belong to the caller's organization and subject, and
     * to be unreleased; the returned record supplies the stored role.
     */
    private InstallationRecord owned(OrganizationRoleMapper.Membership member, UUID id) {
        if (member == null) throw new ForbiddenException("No active organization membership");
        List<InstallationRecord> rows = jdbc.query("""
            SELECT organization_id, subject, role, released_at
            FROM ing_installation WHERE installation_id = ?""",
                (rs, row) -> new InstallationRecord(rs.getString(1), rs.getString(2),
                        OrganizationRoleMapper.Role.valueOf(rs.getString(3)), rs.getObject(4)), id.toString());
        if (rows.isEmpty()) throw new NotFoundException("Installation not found");
        InstallationRecord record = rows.getFirst();
        if (!record.organizationId().equals(member.organizationId()) || !record.subject().equals(member.subject())) {
            throw new ForbiddenException("Installation belongs to another identity");
        }
        if (record.releasedAt() != null) {
            throw new NotFoundException("Installation was released");
        }
        return record;
    }

    private Instant masterGraceUntil() {
        List<String> persisted = jdbc.query(
                "SELECT state_value FROM ing_state WHERE state_key = 'master_grace_until'",
                (rs, row) -> rs.getString(1));
        if (!persisted.isEmpty()) {
            // A stored deadline always wins over the property and must be an ISO-8601 instant, or
            // Instant.parse throws.
            return Instant.parse(persisted.getFirst());
        }
        // With no stored row and no property, nothing can be issued.
        if (masterGraceProperty.isBlank()) {
            throw new ForbiddenException("Master license has not been provisioned");
        }
        // The configured deadline is persisted on first use and takes precedence afterwards.
        Instant configured = Instant.parse(masterGraceProperty);
        // MERGE with KEY(state_key) inserts the row or overwrites one with the same key.
        jdbc.update("MERGE INTO ing_state (state_key, state_value) KEY(state_key) VALUES (?, ?)",
                "master_grace_until", configured.toString());
        return configured;
    }

    /**
     * Returns the earlier instant, or b when the two are equal.
     */
    private static Instant min(Instant a, Instant b) {
        return a.isBefore(b) ? a : b;
    }

    /**
     * Drops null and blank entries, trims the rest and removes duplicates after trimming, keeping
     * first-seen order; an unset property yields an empty list.
     */
    private static List<String> listProperty(Environment environment, String key) {
        return Arrays.stream(environment.getProperty(key, String[].class, new String[0]))
                .filter(value -> value != null && !value.isBlank()).map(String::trim).distinct().toList();
    }

    /**
     * Each destination needs an https origin with a host, no user info and no path, a
     * tlsServerName equal to that host ignoring case, and a non-blank id; an origin that ends in a
     * path segment is refused.
     */
    private List<Map<String, Object>> parseDestinations(String json) {
        try {
            List<Map<String, Object>> parsed = mapper.readerForListOf(Map.class).readValue(json);
            for (Map<String, Object> destination : parsed) {
                URI uri = URI.create(String.valueOf(destination.get("origin")));
                if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                        || uri.getUserInfo() != null || uri.getPath() != null && !uri.getPath().isEmpty()
                        || !uri.getHost().equalsIgnoreCase(String.valueOf(destination.get("tlsServerName")))
                        || String.valueOf(destination.get("id")).isBlank()) {
                    throw new IllegalStateException("Policy destinations must be HTTPS origins");
                }
                // pathPrefix defaults to a single slash and must start with one.
                String pathPrefix = String.valueOf(destination.getOrDefault("pathPrefix", "/"));
                if (!pathPrefix.startsWith("/")) {
                    throw new IllegalStateException("Destination path prefix must be absolute");
                }
            }
            return List.copyOf(parsed);
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid ING destination policy JSON", exception);
        }
    }

    /**
     * releasedAt holds the raw JDBC value and is only compared with null.
     */
    private record Installation(String organizationId, String subject, Object releasedAt) {}

    private record InstallationRecord(String organizationId, String subject,
                                      OrganizationRoleMapper.Role role, Object releasedAt) {}

    /**
     * The two signed envelopes handed back to the installation, together with the instant they
     * were issued.
     */
    public record EnterprisePackage(SignedArtifactEnvelope<Map<String, Object>> grant,
                                    SignedArtifactEnvelope<Map<String, Object>> policy,
                                    Instant serverTime) {}
}
