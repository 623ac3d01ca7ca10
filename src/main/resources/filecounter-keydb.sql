-- Key database of FileCounter (PostgreSQL): each computer's data key, found through its user.
-- FileCounter reads it with:
--   select data_key from t_data_encryption_key d join t_computer c on (c.user_id = d.user_id) where c.guid = ?
create table if not exists t_computer (
    guid bigint primary key,
    user_id integer not null
);
create table if not exists t_data_encryption_key (
    user_id integer not null,
    data_key text not null
);
