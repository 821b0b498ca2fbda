-- Metadata database of the service (database sqlmaestro). Run once on an empty database:
--   psql -d sqlmaestro -f src/main/resources/db/sqlmaestro.sql

create table t_system_settings (
    param_name  varchar(128) primary key,
    param_value varchar(1024)
);

insert into t_system_settings (param_name, param_value) values
    ('config_abc_vaccum_seconds', '900'),
    ('config_job_max_alive_seconds', '43200'),
    ('config_onstage_buffer', '1000'),
    ('config_abc_rollup_seconds', '1200'),
    ('config_job_log_hist_seconds', '3888000'),
    ('config_control_test_log_hist_seconds', '3888000');

-- user_role: 0 user, 1 developer, 2 admin
create table t_user (
    user_id      varchar(128) primary key,
    password_md5 char(32) not null,
    user_role    integer not null default 0,
    is_locked    boolean not null default false,
    create_ts    timestamp not null default current_timestamp
);

create table t_user_session (
    token     char(32) primary key,
    user_id   varchar(128) not null,
    create_ts timestamp not null default current_timestamp
);

create table t_service_audit (
    user_id     varchar(128),
    remote_host varchar(256),
    log_type    varchar(32),
    log_msg     varchar(512),
    log_ts      timestamp not null default current_timestamp
);

create table t_service_audit_invalid_auth (
    user_id   varchar(128),
    create_ts timestamp not null default current_timestamp
);

create table t_event_log (
    sender_name  varchar(128),
    method_name  varchar(128),
    event_detail text,
    token        varchar(64),
    event_date   timestamp not null default current_timestamp
);

-- JDBC connections; agent_id names the remote agent that serves a connection, null when direct
create table t_jdbc (
    connection_id     varchar(128),
    connection_name   varchar(128) primary key,
    connection_string varchar(2048) not null,
    jdbc_driver_name  varchar(256) not null,
    user_name         varchar(256),
    password64        varchar(1024),
    jdbc_driver_jar   varchar(256) not null,
    agent_id          varchar(128),
    create_ts         timestamp not null default current_timestamp
);

create table t_jdbc_column (
    connection_name    varchar(256),
    database_name      varchar(256),
    schema_name        varchar(256),
    table_name         varchar(256),
    column_ordinal     integer,
    column_name        varchar(256),
    sql_type           integer,
    sql_length         bigint,
    sql_precision      bigint,
    sql_scale          integer,
    data_type_platform varchar(256),
    table_type         varchar(64),
    column_tags        text
);

create table t_jdbc_database (
    driver_name   varchar(256),
    database_name varchar(256)
);

create table t_jdbc_schema (
    driver_name   varchar(256),
    database_name varchar(256),
    schema_name   varchar(256)
);

create table t_jdbc_table (
    driver_name   varchar(256),
    database_name varchar(256),
    schema_name   varchar(256),
    table_name    varchar(256)
);

-- the cached lists above, rebuilt from t_jdbc_column (keyed by driver jar)
create function f_refresh_jdbc_meta() returns integer language plpgsql as $$
begin
    delete from t_jdbc_table;
    delete from t_jdbc_schema;
    delete from t_jdbc_database;
    insert into t_jdbc_database select distinct connection_name, database_name from t_jdbc_column;
    insert into t_jdbc_schema select distinct connection_name, database_name, schema_name from t_jdbc_column;
    insert into t_jdbc_table select distinct connection_name, database_name, schema_name, table_name from t_jdbc_column;
    return 1;
end $$;

-- SSH connections (connection_type_cd 'H')
create table connection2 (
    connection_nm              varchar(128) primary key,
    port_num                   integer not null default 22,
    host_distinguished_nm      varchar(256),
    secondary_distinguished_nm varchar(256),
    login_nm                   varchar(256),
    password_encrypted_txt     varchar(1024),
    connection_type_cd         char(1) not null default 'H',
    database_instance_nm       varchar(1024)
);

create table t_connection_general (
    connection_type_name  varchar(128),
    connection_name       varchar(128) primary key,
    connection_parameters text
);

-- what each role may use: object_type is JDBC, SSH or a general connection type
create table t_component_role_permission (
    user_role               integer not null,
    object_type             varchar(128) not null,
    object_name             varchar(256) not null,
    role_permission_enabled char(1) not null default 'T'
);

create view v_component_role_permission as
    select u.user_id as user_name, p.object_type, p.object_name, p.role_permission_enabled
    from t_user u join t_component_role_permission p on p.user_role = u.user_role;

create table t_mpp_routines (
    f_platform  varchar(64),
    f_type      varchar(32),
    f_name      varchar(256),
    f_signature text,
    f_output    varchar(256),
    f_desc1     text,
    f_desc2     text,
    f_url       varchar(1024)
);

create view v_mpp_routines as select * from t_mpp_routines;

-- deployed job files and their edit locks
create table t_job_meta (
    job_name        varchar(512) primary key,
    job_type        varchar(128),
    job_description text,
    job_platform    varchar(128),
    job_tags        text,
    last_comment    text,
    service_notes   text,
    service_url     varchar(1024),
    lock_id         varchar(128),
    created_by      varchar(128),
    updated_by      varchar(128),
    create_ts       timestamp not null default current_timestamp,
    update_ts       timestamp not null default current_timestamp
);

-- writes a job's metadata; false while another lock code holds the job
create function assert_job(p_job_name text, p_job_type text, p_lock_id text, p_job_description text, p_job_platform text,
        p_job_tags text, p_last_comment text, p_service_notes text, p_service_url text) returns boolean language plpgsql as $$
begin
    if exists (select 1 from t_job_meta where job_name = p_job_name and coalesce(lock_id, '') not in ('', coalesce(p_lock_id, ''))) then
        return false;
    end if;
    insert into t_job_meta (job_name, job_type, job_description, job_platform, job_tags, last_comment, service_notes, service_url)
        values (p_job_name, p_job_type, p_job_description, p_job_platform, p_job_tags, p_last_comment, p_service_notes, p_service_url)
    on conflict (job_name) do update set job_type = excluded.job_type, job_description = excluded.job_description,
        job_platform = excluded.job_platform, job_tags = excluded.job_tags, last_comment = excluded.last_comment,
        service_notes = excluded.service_notes, service_url = excluded.service_url, update_ts = current_timestamp;
    return true;
end $$;

-- takes the job's lock for p_lock_id; false while another lock code holds it
create function lock_job(p_job_name text, p_lock_id text) returns boolean language plpgsql as $$
begin
    insert into t_job_meta (job_name) values (p_job_name) on conflict (job_name) do nothing;
    update t_job_meta set lock_id = p_lock_id
        where job_name = p_job_name and coalesce(lock_id, '') in ('', coalesce(p_lock_id, ''));
    return found;
end $$;

-- frees the job's lock when p_lock_id holds it (or nobody does)
create function clear_lock(p_job_name text, p_lock_id text) returns boolean language plpgsql as $$
begin
    update t_job_meta set lock_id = null
        where job_name = p_job_name and coalesce(lock_id, '') in ('', coalesce(p_lock_id, ''));
    return found or not exists (select 1 from t_job_meta where job_name = p_job_name);
end $$;

-- removes the job's metadata unless another lock code holds it
create function delete_job(p_job_name text, p_lock_id text) returns boolean language plpgsql as $$
begin
    if exists (select 1 from t_job_meta where job_name = p_job_name and coalesce(lock_id, '') not in ('', coalesce(p_lock_id, ''))) then
        return false;
    end if;
    delete from t_job_meta where job_name = p_job_name;
    return true;
end $$;

-- batch runs, written by the batch engine
create table batch_cycle (
    batch_cycle_id bigserial primary key,
    batch_cycle_nm varchar(512) not null unique,
    create_ts      timestamp not null default current_timestamp
);

create table batch_cycle_run (
    batch_run_num              bigserial primary key,
    batch_cycle_id             bigint not null references batch_cycle (batch_cycle_id),
    batch_status_cd            varchar(32) not null,
    batch_cycle_highwater_mark varchar(512),
    batch_cycle_lowwater_mark  varchar(512),
    batch_run_start_ts         timestamp not null default current_timestamp,
    batch_run_end_ts           timestamp,
    create_ts                  timestamp not null default current_timestamp
);

create table batch_cycle_run_job (
    batch_run_num      bigint not null,
    job_id             bigint not null,
    job_status_cd      varchar(32),
    job_highwater_mark varchar(512),
    job_lowwater_mark  varchar(512),
    job_run_start_ts   timestamp,
    job_run_end_ts     timestamp,
    create_ts          timestamp not null default current_timestamp,
    primary key (batch_run_num, job_id)
);

-- status of the batch's latest run; a batch that never ran has nothing in progress: COMPLETE
create function get_latest_batch_status(p_batch_name text) returns varchar language sql as $$
    select coalesce((select r.batch_status_cd from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id
    where upper(b.batch_cycle_nm) = upper(p_batch_name) order by r.batch_run_num desc limit 1), 'COMPLETE')
$$;

create table t_step_run_detail (
    batch_run_num       bigint,
    job_id              bigint,
    step_id             integer,
    step_name           varchar(512),
    step_type           varchar(128),
    log_ordinal         bigint,
    log_is_error        boolean,
    log_message         text,
    affected_rows       bigint,
    affected_size_bytes bigint,
    log_ts              timestamp not null default current_timestamp
);

-- requests to remote agents and their answers
create table t_meta_request (
    meta_id       bigint primary key,
    server_id     varchar(128),
    request_data  text,
    request_state varchar(32) not null default 'NEW',
    create_ts     timestamp not null default current_timestamp
);

create table t_meta_response (
    meta_id       bigint primary key,
    response_data bytea,
    create_ts     timestamp not null default current_timestamp
);

create sequence seq_control_test_id;

create table control_test (
    control_test_id           bigint primary key,
    control_test_nm           varchar(512),
    control_test_desc         text,
    control_test_type_cd      varchar(64),
    control_test_tolerance    double precision,
    expected_value_query      text,
    actual_value_query        text,
    upd_by_user               varchar(128),
    expected_query_connection varchar(128),
    actual_query_connection   varchar(128),
    create_ts                 timestamp not null default current_timestamp
);

create schema metrics;

create sequence metrics.seq_dq_group;
create sequence metrics.seq_dq_id;

create table metrics.dq_group_schema (
    dq_group_id      bigint primary key,
    dq_group_name    varchar(512),
    src_connection   varchar(128),
    src_catalog      varchar(256),
    src_schema       varchar(256),
    src_sql_template text,
    tgt_connection   varchar(128),
    tgt_catalog      varchar(256),
    tgt_schema       varchar(256),
    tgt_sql_template text,
    create_ts        timestamp not null default current_timestamp,
    update_ts        timestamp not null default current_timestamp
);

create table metrics.dq_definition (
    dq_id                bigint primary key,
    dq_group_id          bigint,
    dq_type              varchar(128),
    dq_name              varchar(512),
    src_table            varchar(256),
    src_column           varchar(256),
    src_expression       text,
    src_query            text,
    src_filter_condition text,
    tgt_table            varchar(256),
    tgt_column           varchar(256),
    tgt_expression       text,
    tgt_query            text,
    tgt_filter_condition text,
    create_ts            timestamp not null default current_timestamp,
    update_ts            timestamp not null default current_timestamp
);
