create table book (
    id bigint primary key,
    title varchar(128),
    published int,
    del_flag int default 0
);
