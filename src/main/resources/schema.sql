-- vmuxd's tables and functions in the system database, in their plainest working form.
-- Objects: D/N node, D/C camera, D/V monitor, D/W wall; object 53 holds the system settings.
create table _objs (
  obj      integer primary key,
  otype    varchar(1) not null,
  subtype  varchar(1) not null,
  deleted  integer not null default 0,
  node_id  integer,
  name     text,
  udid     text
);

-- The daemon inserts without a column list: these three columns, in this order.
create table _obj_attr (
  obj   integer not null,
  attr  text not null,
  val   text,
  primary key (obj, attr)
);

-- Event tags; the event processor needs CLEARED and ACKNOWLEDGED.
create table eventtag (
  eventtag  integer primary key,
  name      text not null
);

-- Permission letters (e.g. 'r') of a user on an object; no row means no permission.
create table _obj_perm (
  user_id     integer not null,
  obj         integer not null,
  permission  text not null,
  primary key (user_id, obj)
);

-- Objects of a kind that the user has a permission on, below parent when it is given.
create function getObjects(usr integer, parent integer, ot text, st text)
  returns table (obj integer, permission text) language sql as $$
  select o.obj, p.permission from _objs o inner join _obj_perm p on p.obj = o.obj and p.user_id = usr
  where o.otype = ot and o.subtype = st and o.deleted = 0 and (parent is null or o.node_id = parent)
$$;

-- The user's permission on one object; no row when there is none.
create function getObject(usr integer, o integer)
  returns table (permission text) language sql as $$
  select p.permission from _obj_perm p where p.user_id = usr and p.obj = o
$$;
