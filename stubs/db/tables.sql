-- Tables that only the replacements in stubs/java read.
-- Sign-in stand-in (com.alvotro.VSDK.PHPROSessionManager): session id -> user id.
create table _session (
  sid      text primary key,
  user_id  integer not null
);

-- Configuration store (com.alvotro.VSDK.ConfigManager): one object's params as XML.
create table _conf (
  obj   integer primary key,
  conf  text not null
);

-- Saved layouts (com.alvotro.vwall.I_WallImpl): one row per wall position (1-based), with the
-- layout's wall and the saved MonitorInfo (MON param XML) of that position.
create table _layout (
  layout  integer not null,
  wall    integer not null,
  row     integer not null,
  col     integer not null,
  monid   integer not null default 0,
  mon     text,
  primary key (layout, row, col)
);
