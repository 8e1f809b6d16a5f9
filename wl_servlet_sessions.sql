-- The table of the jdbc session store (weblogic.httpd.session.persistentStoreType=jdbc), for
-- PostgreSQL: psql -h 127.0.0.1 -U postgres -d test -f wl_servlet_sessions.sql
CREATE TABLE IF NOT EXISTS wl_servlet_sessions (
  wl_id             VARCHAR(100) NOT NULL,
  wl_context_path   VARCHAR(255) NOT NULL,
  wl_is_new         BOOLEAN      NOT NULL,
  wl_create_time    BIGINT       NOT NULL,
  wl_session_values BYTEA,
  wl_is_valid       BOOLEAN      NOT NULL,
  wl_access_time    BIGINT       NOT NULL,
  PRIMARY KEY (wl_context_path, wl_id)
);
