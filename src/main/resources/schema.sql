-- Runs after Hibernate has created the tables from the entities (spring.jpa.defer-datasource-initialization).
-- Holds only what Hibernate cannot create. Every statement is idempotent.

-- Stock revision numbers sent with deduct-sale and release-sale (SaleRepository).
CREATE SEQUENCE IF NOT EXISTS sale_stock_revision_seq;

-- ---- Domain seeds (journals) -------------------------------------------------------------
-- The preset journals, one per JournalKind up to PEST_CONTROL, in the enum's order and named by
-- its title. Fixed ids, so every till seeds the same rows; the journal check and the form
-- publisher find them by id. They start switched off, with no times and open to entries on demand,
-- and with no form (fields_json NULL). Rows already present, edited or not, are left alone.
INSERT INTO journals (id, name, kind, active, in_tasks, on_demand, sort_order)
VALUES
    ('a2000000-0000-0000-0000-000000000001', 'Температура на хладилните съоръжения', 'TEMPERATURE', false, false, true, 1),
    ('a2000000-0000-0000-0000-000000000002', 'Входящ контрол на доставките', 'INCOMING_CONTROL', false, false, true, 2),
    ('a2000000-0000-0000-0000-000000000003', 'Почистване и дезинфекция', 'CLEANING', false, false, true, 3),
    ('a2000000-0000-0000-0000-000000000004', 'Негодни храни и храни с изтекъл срок', 'UNFIT_FOOD', false, false, true, 4),
    ('a2000000-0000-0000-0000-000000000005', 'Лична хигиена и здравословно състояние на персонала', 'STAFF_HEALTH', false, false, true, 5),
    ('a2000000-0000-0000-0000-000000000006', 'Обучение на персонала по хигиена', 'TRAINING', false, false, true, 6),
    ('a2000000-0000-0000-0000-000000000007', 'ДДД - дезинсекция, дератизация, дезинфекция', 'PEST_CONTROL', false, false, true, 7)
ON CONFLICT (id) DO NOTHING;
-- ---- End of domain seeds -----------------------------------------------------------------

-- ===== BEGIN replication library storage (stubs/replication: bg.market.replication) =====
-- Every version of every replicated row, made here or pulled from a peer (ChangeLog).
CREATE TABLE IF NOT EXISTS replication_change_log (
    seq         BIGSERIAL PRIMARY KEY,
    origin_node VARCHAR(64)  NOT NULL,
    entity_type VARCHAR(100) NOT NULL,
    entity_id   UUID         NOT NULL,
    operation   VARCHAR(10)  NOT NULL,
    payload     TEXT,
    changed_at  TIMESTAMPTZ  NOT NULL,
    changed_by  VARCHAR(200)
);
CREATE INDEX IF NOT EXISTS idx_replication_change_log_row
    ON replication_change_log (entity_type, entity_id, changed_at DESC);
CREATE INDEX IF NOT EXISTS idx_replication_change_log_origin
    ON replication_change_log (origin_node);

-- How far each peer's changes feed was read (ReplicationStore.cursor).
CREATE TABLE IF NOT EXISTS replication_cursors (
    peer_node       VARCHAR(64) PRIMARY KEY,
    last_seq        BIGINT      NOT NULL,
    last_success_at TIMESTAMPTZ
);

-- Small key/value markers (ReplicationStore.state / putState).
CREATE TABLE IF NOT EXISTS replication_state (
    state_key   VARCHAR(200) PRIMARY KEY,
    state_value TEXT
);

-- Each peer's public sign/seal keys, capabilities and newest secret epoch held (PeerIdentities).
CREATE TABLE IF NOT EXISTS replication_peer_identities (
    node_id       VARCHAR(64) PRIMARY KEY,
    sign_key      TEXT        NOT NULL,
    seal_key      TEXT        NOT NULL,
    caps          TEXT,
    rekeyed_epoch INT         NOT NULL DEFAULT 0
);
-- ===== END replication library storage =====
