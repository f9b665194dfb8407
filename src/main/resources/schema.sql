CREATE TABLE IF NOT EXISTS ing_state (
    state_key VARCHAR(64) PRIMARY KEY,
    state_value VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS ing_installation (
    installation_id VARCHAR(36) PRIMARY KEY,
    organization_id VARCHAR(36) NOT NULL,
    subject VARCHAR(1024) NOT NULL,
    role VARCHAR(16) NOT NULL,
    platform VARCHAR(16) NOT NULL,
    enrolled_at TIMESTAMP WITH TIME ZONE NOT NULL,
    last_seen_at TIMESTAMP WITH TIME ZONE NOT NULL,
    released_at TIMESTAMP WITH TIME ZONE,
    grant_sequence BIGINT DEFAULT 0 NOT NULL,
    policy_sequence BIGINT DEFAULT 0 NOT NULL
);

CREATE TABLE IF NOT EXISTS ing_grant_period (
    grant_id VARCHAR(36) PRIMARY KEY,
    installation_id VARCHAR(36) NOT NULL,
    valid_from TIMESTAMP WITH TIME ZONE NOT NULL,
    valid_until TIMESTAMP WITH TIME ZONE NOT NULL,
    released_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS ing_true_up (
    interval_start DATE PRIMARY KEY,
    interval_end DATE NOT NULL,
    high_water_installations BIGINT NOT NULL,
    report_id VARCHAR(36) NOT NULL,
    submitted_at TIMESTAMP WITH TIME ZONE
);
