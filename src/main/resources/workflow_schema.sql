-- Oracle tables of the workflow helper layer

-- workflow types (one row a deployed version) and their files
create table wf_c_type (
  flow_type     varchar2(100) primary key,
  flow_code     varchar2(50) not null,
  flow_version  varchar2(20) not null,
  flow_name     varchar2(200) not null,
  flow_memo     varchar2(1000),
  flow_list_url varchar2(500),
  display_no    number(10),
  table_name    varchar2(50),
  col_wf_id     varchar2(50),
  col_state     varchar2(50),
  col_key       varchar2(50),
  is_use        varchar2(1),
  is_show       varchar2(1)
);

create table wf_c_flowfile (
  flow_type varchar2(100) primary key,
  flow_xml  clob,
  run_xml   clob
);

create table wf_c_flowfile_his (
  id           number(10) primary key,
  flow_type    varchar2(100),
  flow_xml     clob,
  run_xml      clob,
  worker_code  varchar2(50),
  operate_date date,
  operate_type varchar2(20)
);

-- steps and events (the lines between steps) of each type
create table wf_c_step (
  flow_type   varchar2(100),
  step_id     number(10),
  step_name   varchar2(200),
  step_type   varchar2(50),
  url         varchar2(500),
  in_pattern  varchar2(10),
  out_pattern varchar2(10),
  time_limit  number(10),
  busi_status varchar2(50),
  memo        varchar2(1000),
  primary key (flow_type, step_id)
);

create table wf_c_event (
  flow_type            varchar2(100),
  event_id             number(20),
  event_name           varchar2(200),
  from_step_id         number(10),
  to_step_id           number(10),
  restrict_rule        varchar2(1000),
  url                  varchar2(500),
  change_busi_state_to varchar2(50),
  change_state_to      varchar2(50),
  exe_busi_component   varchar2(200),
  in_pattern           varchar2(10),
  out_pattern          varchar2(10),
  pri_level            number(5),
  memo                 varchar2(1000),
  primary key (flow_type, event_id)
);

-- run state written by the workflow engine
create table wf_c_entry (
  entry_id  number(20) primary key,
  flow_type varchar2(100),
  state     number(2)
);

create table wf_c_currentstep (
  entry_id number(20),
  step_id  number(10)
);

create table wf_c_historystep (
  entry_id number(20),
  step_id  number(10)
);

-- worker rights: roles a step, per-entry workers and roles a step
create table wf_j_rrs (
  flow_type varchar2(100),
  step_id   number(10),
  role_id   number(10)
);

create table wf_j_rrs_cp (
  entry_id    number(20),
  step_id     number(10),
  worker_code varchar2(50)
);

create table wf_j_rrs_cr (
  entry_id number(20),
  step_id  number(10),
  role_id  number(10)
);

-- approval history
create table wf_j_historyoperation (
  id           number(20) primary key,
  entry_id     number(20),
  step_id      number(10),
  step_name    varchar2(200),
  action_id    number(20),
  action_name  varchar2(200),
  caller       varchar2(50),
  caller_name  varchar2(100),
  opinion      varchar2(2000),
  opinion_time date
);
