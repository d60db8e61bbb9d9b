-- Schema of the RBAC role-binding store (PostgreSQL 15). db/postgres.sh applies it as postgres to
-- database rbac, and the build generates jOOQ's classes from it. The service connects as rbac.

CREATE SEQUENCE role_binding_id_seq;
CREATE SEQUENCE role_binding_last_change_id_seq;
CREATE SEQUENCE extractor_events_kafka_message_sequence_id;

-- Deletion is soft: a deleted row keeps its id and sets deleted.
CREATE TABLE role_binding (
  id varchar(255) PRIMARY KEY,
  user_id varchar(255) NOT NULL,
  role_name varchar(255) NOT NULL,
  organization_id varchar(255),
  account_id varchar(255),
  cloud_cluster_id varchar(255),
  cluster_type varchar(255),
  logical_cluster_id varchar(255),
  resource_type varchar(255),
  resource_name varchar(255),
  pattern_type varchar(255),
  created timestamp NOT NULL DEFAULT now(),
  created_by varchar(255),
  modified timestamp NOT NULL DEFAULT now(),
  modified_by varchar(255),
  deleted boolean NOT NULL DEFAULT false,
  reason jsonb,
  last_change_id bigint NOT NULL
);

-- What the extractor-publisher has sent: one row per successful publish.
CREATE TABLE extractor_publisher_state (
  events_kafka_message_sequence_id bigint NOT NULL,
  role_binding_last_change_id bigint NOT NULL,
  publish_type varchar(255),
  created timestamp NOT NULL DEFAULT now()
);

-- [jooq ignore start]
-- One live row per binding: an insert of an existing live binding is ignored (ON CONFLICT).
CREATE UNIQUE INDEX role_binding_live_key ON role_binding (user_id, role_name, organization_id,
    account_id, cloud_cluster_id, cluster_type, logical_cluster_id, resource_type, resource_name,
    pattern_type) NULLS NOT DISTINCT WHERE NOT deleted;

-- Every insert and update gets a new last_change_id, and an update a new modified time.
CREATE FUNCTION role_binding_change() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  NEW.last_change_id := nextval('role_binding_last_change_id_seq');
  IF TG_OP = 'UPDATE' THEN
    NEW.modified := now();
  END IF;
  RETURN NEW;
END $$;
CREATE TRIGGER role_binding_change BEFORE INSERT OR UPDATE ON role_binding
    FOR EACH ROW EXECUTE FUNCTION role_binding_change();

GRANT SELECT, INSERT, UPDATE ON role_binding, extractor_publisher_state TO rbac;
GRANT USAGE, SELECT ON role_binding_id_seq, role_binding_last_change_id_seq,
    extractor_events_kafka_message_sequence_id TO rbac;

-- The root admin binding: no organization, so its scope contains every scope.
INSERT INTO role_binding (id, user_id, role_name, created_by, modified_by)
    VALUES ('rb-root', 'admin', 'Admin', 'schema', 'schema');
-- [jooq ignore stop]
