create table if not exists orm_user (
    id bigint primary key,
    name varchar(64),
    age int,
    del_flag int default 0,
    version int default 0,
    create_by bigint,
    create_time timestamp,
    update_by bigint,
    update_time timestamp
);
create table if not exists orm_item (
    id bigint auto_increment primary key,
    code varchar(32),
    title varchar(64) default 'none',
    qty int,
    del_flag int default 0
);
create table if not exists orm_note (
    id bigint primary key,
    text varchar(64)
);
create table if not exists orm_order_0 (
    id bigint primary key,
    customer varchar(32),
    amount int
);
create table if not exists orm_order_1 (
    id bigint primary key,
    customer varchar(32),
    amount int
);
create table if not exists orm_event_a (
    id bigint primary key,
    name varchar(32)
);
create table if not exists orm_event_b (
    id bigint primary key,
    name varchar(32)
);
create table if not exists orm_event_c (
    id bigint primary key,
    name varchar(32)
);
