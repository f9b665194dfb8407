/*
 * Computes, once per UTC week, the peak number of installations holding a grant at the same
 * moment, and posts it as an Ed25519-signed report to a Control endpoint. A scheduled run picks
 * the last completed Monday-to-Monday interval and loads or creates its ing_true_up row, which
 * fixes both the high-water figure and the report ID. It then signs the payload and posts it with
 * that ID as the idempotency key. submitted_at is stamped only after the post returns, so failed
 * runs resend the same stored figures. The figure comes from a sweep over ing_grant_period rows
 * clipped to the interval.
 */
package dev.ralvonex.ing;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ralvonex.ing.crypto.SigningKeyConfiguration;

import java.net.URI;
import java.security.Signature;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

/**
 * Records durable interval high-water marks and delivers one signed Control true-up report.
 *
 * <p>The persisted report ID (intentionally the idempotency key) is reused after any delivery
 * failure, while the database records the submission only after Control acknowledges it.</p>
 */
@Service
public class WeeklyTrueUpService {
    private static final Logger LOG = Logger.getLogger(WeeklyTrueUpService.class.getName());

    private final JdbcTemplate jdbc;
    private final SigningKeyConfiguration.SigningKeys keys;
    private final ObjectMapper mapper;
    /**
     * The three cloud settings are trimmed. A blank value disables submission rather than failing
     * startup.
     */
    private final String baseUrl;
    private final String token;
    private final String licenseId;
    /**
     * Null when built by the public constructor, in which case each run creates a fresh RestClient
     * from baseUrl.
     */
    private final RestClient injectedCloudClient;

    /**
     * Used by Spring; passes no client, so submitPreviousWeek builds one per run.
     */
    @Autowired
    public WeeklyTrueUpService(
            JdbcTemplate jdbc,
            SigningKeyConfiguration.SigningKeys keys,
            ObjectMapper mapper,
            Environment environment
    ) {
        this(jdbc, keys, mapper, environment, null);
    }

    WeeklyTrueUpService(
            JdbcTemplate jdbc,
            SigningKeyConfiguration.SigningKeys keys,
            ObjectMapper mapper,
            Environment environment,
            RestClient injectedCloudClient
    ) {
        this.jdbc = jdbc;
        this.keys = keys;
        this.mapper = mapper;
        this.baseUrl = environment.getProperty("ralvonex.ing.cloud.base-url", "").trim();
        this.token = environment.getProperty("ralvonex.ing.cloud.service-token", "").trim();
        this.licenseId = environment.getProperty("ralvonex.ing.cloud.license-id", "").trim();
        this.injectedCloudClient = injectedCloudClient;
        // A blank URL skips validation entirely; submitPreviousWeek then returns early on every
        // run.
        if (!baseUrl.isBlank()) {
            URI uri = URI.create(baseUrl);
            // Requires the https scheme, a host, no user info and no fragment. Text that
            // URI.create cannot parse throws IllegalArgumentException, so a bad URL always stops
            // construction.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getFragment() != null) {
                throw new IllegalStateException("Cloud control URL must use HTTPS");
            }
        }
    }

    /**
     * Fires every five minutes at second zero, UTC. Once the week's row has submitted_at, each run
     * only reads that row and returns.
     */
    @Scheduled(cron = "0 */5 * * * *", zone = "UTC")
    public void submitPreviousWeek() {
        // Returns before touching the database, so no row is created while the service is
        // unconfigured.
        if (baseUrl.isBlank() || token.isBlank() || licenseId.isBlank()) {
            return;
        }
        // If today is a Wednesday, weekEnd is this week's Monday and weekStart the Monday before.
        // If today is a Monday, weekEnd is today, so the interval is always a fully elapsed week
        // ending at midnight UTC.
        LocalDate weekEnd = LocalDate.now(ZoneOffset.UTC)
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate weekStart = weekEnd.minusDays(7);
        // The row is written before any delivery attempt, so the figure and ID are frozen at the
        // first run; grant changes made later never alter a pending report.
        Report report = loadOrCreate(weekStart, weekEnd);
        if (report.submittedAt() != null) {
            return;
        }
        try {
            // These six entries are exactly what the signature covers. Map.of rejects null values,
            // and reportId always comes from the stored row.
            Map<String, Object> payload = Map.of(
                    "schema", "ralvonex.ing-true-up.v1",
                    "organizationLicenseId", licenseId,
                    "intervalStart", weekStart.atStartOfDay().toInstant(ZoneOffset.UTC).toString(),
                    "intervalEnd", weekEnd.atStartOfDay().toInstant(ZoneOffset.UTC).toString(),
                    "maxConcurrentActiveInstallations", report.highWater(),
                    "reportId", report.reportId()
            );
            // Map.of is immutable, so the signature is added to a copy; it is therefore never part
            // of the signed bytes.
            Map<String, Object> body = new HashMap<>(payload);
            body.put("signature", sign(payload));
            RestClient cloudClient = injectedCloudClient == null
                    ? RestClient.create(baseUrl)
                    : injectedCloudClient;
            // retrieve() makes RestClient throw on 4xx and 5xx responses, so the update below runs
            // only after a successful status.
            cloudClient.post()
                    .uri("/control/v1/enterprise/true-up")
                    .header("Authorization", "Bearer " + token)
                    .header("Idempotency-Key", report.reportId())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(body)
                    .retrieve()
                    .toBodilessEntity();
            // The submitted_at IS NULL guard keeps the first acknowledgement time if two runs
            // overlap.
            jdbc.update("UPDATE ing_true_up SET submitted_at = ? WHERE interval_start = ? AND submitted_at IS NULL",
                    Instant.now(), weekStart);
        } catch (Exception e) {
            // Signing, HTTP and database errors are only logged, without the exception itself. If
            // the post succeeded but this update failed, the next run resends under the same
            // Idempotency-Key.
            LOG.log(Level.WARNING, "ING weekly true-up delivery failed; report will be retried with the same ID");
        }
    }

    /**
     * Rows are looked up by interval_start alone, and only the first match is used. A new row is
     * inserted only when none exists yet.
     */
    private Report loadOrCreate(LocalDate start, LocalDate end) {
        List<Report> existing = jdbc.query(
                "SELECT report_id, high_water_installations, submitted_at FROM ing_true_up WHERE interval_start = ?",
                (rs, n) -> new Report(rs.getString(1), rs.getLong(2),
                        rs.getTimestamp(3) == null ? null : rs.getTimestamp(3).toInstant()),
                start
        );
        if (!existing.isEmpty()) {
            return existing.getFirst();
        }
        // Computed only on first creation; an existing row's stored figure is never recalculated.
        long highWater = highWater(start, end);
        String reportId = UUID.randomUUID().toString();
        jdbc.update(
                "INSERT INTO ing_true_up (interval_start, interval_end, high_water_installations, report_id) VALUES (?, ?, ?, ?)",
                start, end, highWater, reportId
        );
        // submittedAt is null because the row was just inserted without it.
        return new Report(reportId, highWater, null);
    }

    private long highWater(LocalDate startDate, LocalDate endDate) {
        Instant start = startDate.atStartOfDay().toInstant(ZoneOffset.UTC);
        Instant end = endDate.atStartOfDay().toInstant(ZoneOffset.UTC);
        // Selects periods overlapping [start, end): those starting before end and ending after
        // start. Released periods are still returned and trimmed below.
        List<Period> periods = jdbc.query(
                "SELECT installation_id, valid_from, valid_until, released_at FROM ing_grant_period "
                        + "WHERE valid_from < ? AND valid_until > ?",
                (rs, n) -> new Period(rs.getString(1), rs.getTimestamp(2).toInstant(),
                        rs.getTimestamp(3).toInstant(),
                        rs.getTimestamp(4) == null ? null : rs.getTimestamp(4).toInstant()),
                end, start
        );
        TreeMap<Instant, List<Event>> events = new TreeMap<>();
        for (Period p : periods) {
            Instant from = max(start, p.from());
            // The end is the earliest of interval end, valid_until and released_at. Example: a
            // period valid from before the week until after it, released mid-week, becomes [start,
            // releasedAt).
            Instant until = min(end, p.releasedAt() == null ? p.until() : min(p.until(), p.releasedAt()));
            // Skips periods that are empty after clipping, such as one released before the
            // interval began.
            if (!from.isBefore(until)) {
                continue;
            }
            // Keys are instants in a TreeMap, so the loop below visits event times in ascending
            // order.
            events.computeIfAbsent(from, ignored -> new ArrayList<>()).add(new Event(p.installationId(), true));
            events.computeIfAbsent(until, ignored -> new ArrayList<>()).add(new Event(p.installationId(), false));
        }
        // Counts distinct installation IDs active at each event time; each ID keeps the number of
        // its open periods, so one of several overlapping periods ending leaves it active.
        Map<String, Integer> active = new HashMap<>();
        long maximum = 0L;
        for (List<Event> atTime : events.values()) {
            // End before start at the same timestamp, so replacement does not double-count.
            atTime.stream().filter(e -> !e.start()).forEach(e -> active.computeIfPresent(e.installationId(),
                    (id, open) -> open > 1 ? open - 1 : null));
            atTime.stream().filter(Event::start).forEach(e -> active.merge(e.installationId(), 1, Integer::sum));
            // Example: A holds [t0, t2) and B holds [t2, t3). At t2, A is removed before B is
            // added, so the size stays 1 and the maximum is 1, not 2.
            maximum = Math.max(maximum, active.size());
        }
        // Zero when no period overlaps the interval.
        return maximum;
    }

    /**
     * Keys are sorted so the signed bytes do not depend on Map.of iteration order. The result is
     * an unpadded base64url Ed25519 signature made with the configured private key.
     */
    private String sign(Map<String, Object> payload) throws Exception {
        byte[] canonical = mapper.writeValueAsBytes(sort(payload));
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(keys.privateKey());
        signature.update(canonical);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
    }

    /**
     * Recursively converts maps to TreeMaps with stringified keys in natural order. Iterables
     * become lists in their original order, and scalars pass through unchanged.
     */
    @SuppressWarnings("unchecked")
    private static Object sort(Object value) {
        if (value instanceof Map<?, ?> map) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            map.forEach((k, v) -> sorted.put(String.valueOf(k), sort(v)));
            return sorted;
        }
        if (value instanceof Iterable<?> iterable) {
            List<Object> sorted = new ArrayList<>();
            iterable.forEach(item -> sorted.add(sort(item)));
            return sorted;
        }
        return value;
    }

    private static Instant min(Instant one, Instant two) {
        return one.isBefore(two) ? one : two;
    }

    private static Instant max(Instant one, Instant two) {
        return one.isAfter(two) ? one : two;
    }

    /**
     * Report mirrors an ing_true_up row. Period is one grant row. Event marks an installation
     * gaining or losing a grant at an instant.
     */
    private record Report(String reportId, long highWater, Instant submittedAt) { }
    private record Period(String installationId, Instant from, Instant until, Instant releasedAt) { }
    private record Event(String installationId, boolean start) { }
}
