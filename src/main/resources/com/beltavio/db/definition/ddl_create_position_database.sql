-- Position repository database (H2): the positions that clients send, and the schema version.
CREATE SEQUENCE position_id_seq;
CREATE TABLE position (id INTEGER PRIMARY KEY, identity VARCHAR(36), timestamp TIMESTAMP, latitude DOUBLE, longitude DOUBLE, altitude DOUBLE, save_time TIMESTAMP);
CREATE INDEX position_timestamp_idx ON position (timestamp);
CREATE TABLE database_version (id INTEGER AUTO_INCREMENT PRIMARY KEY, version INTEGER, upgraded TIMESTAMP, upgraded_from VARCHAR(36));
