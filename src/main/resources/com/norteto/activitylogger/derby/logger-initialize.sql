CREATE TABLE log_subjects (
    id_string VARCHAR(1000) PRIMARY KEY,
    name VARCHAR(1000) NOT NULL
);
CREATE TABLE activity_log (
    id BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    "timestamp" TIMESTAMP NOT NULL,
    type_id VARCHAR(255) NOT NULL,
    user_id_string VARCHAR(1000),
    subject_id_string VARCHAR(1000),
    info VARCHAR(255)
)
