-- Example data for the start command: a node, three cameras, two monitors served by DS stand-ins
-- on ports 6001 and 6002 (admin/admin), a wall holding both, the settings object 53, the event
-- tags, an ordinary user 2 with session 'user2sid' who may see cameras 1001 and 1002 only, and a
-- layout 301 saved for the wall.
insert into _objs (obj, otype, subtype, node_id, name, udid) values
  (10, 'D', 'N', null, 'node', null),
  (1001, 'D', 'C', 10, 'Gate', 'C1'),
  (1002, 'D', 'C', 10, 'Lobby', 'C2'),
  (1003, 'D', 'C', 10, 'Yard', 'C3'),
  (101, 'D', 'V', null, 'Left', null),
  (102, 'D', 'V', null, 'Right', null),
  (201, 'D', 'W', null, 'Wall', null),
  (53, 'S', 'S', null, 'settings', null);

insert into _obj_attr values
  (10, 'IP', '127.0.0.1'), (10, 'RTSP_PORT', '554'),
  (1001, 'NAME', 'Gate'), (1001, 'PIXEL_ASPECT_RATIO', '1:1'), (1001, 'VAE_ACTIVE', 'no'), (1001, 'VAE_VISUALIZATION', '0'),
  (1002, 'NAME', 'Lobby'), (1002, 'PIXEL_ASPECT_RATIO', '1:1'), (1002, 'VAE_ACTIVE', 'no'), (1002, 'VAE_VISUALIZATION', '0'),
  (1003, 'NAME', 'Yard'), (1003, 'PIXEL_ASPECT_RATIO', '1:1'), (1003, 'VAE_ACTIVE', 'yes'), (1003, 'VAE_VISUALIZATION', '1'),
  (101, 'TCP_IP', '127.0.0.1'), (101, 'TCP_PORT', '6001'), (101, 'USRNAME', 'admin'), (101, 'PASSWD', 'admin'),
  (101, 'STATE', 'on'), (101, 'NAME', 'Left'), (101, 'DESCRIPTION', 'left monitor'), (101, 'STAT_ACTIVE_FEEDS', '0'),
  (102, 'TCP_IP', '127.0.0.1'), (102, 'TCP_PORT', '6002'), (102, 'USRNAME', 'admin'), (102, 'PASSWD', 'admin'),
  (102, 'STATE', 'on'), (102, 'NAME', 'Right'), (102, 'DESCRIPTION', 'right monitor'), (102, 'STAT_ACTIVE_FEEDS', '0'),
  (201, 'CELL_FONT_SIZE', '20'), (201, 'XML_CONF', '1,1,101;1,2,102;1,3,0'),
  (53, 'WALL_CELL_HEADERS', 'UDID_NAME'), (53, 'WALL_CELL_TIMING', 'None'), (53, 'VMX_ASPECT_RATIO', 'STRETCH'),
  (53, 'VMX_JITTER_BUFFER_LENGTH', '0'), (53, 'VMX_RTP_OVER_TCP', 'on'),
  (53, 'PLAYER_BROKEN_STREAM_INDICATION', 'yes'), (53, 'PLAYER_BROKEN_STREAM_INDICATION_DELAY', '0');

insert into eventtag values (1, 'CLEARED'), (2, 'ACKNOWLEDGED'), (3, 'ALARM');

insert into _obj_perm values (2, 1001, 'r'), (2, 1002, 'r'), (2, 201, 'r');
insert into _session values ('user2sid', 2);

insert into _layout values
  (301, 201, 1, 1, 101, '<MON ID="101" NAME="101" DESCR="" resolution="1920x1080" STATENUM="0" CELLCOUNT="2">'
    || '<CELL id="L1" X="0" Y="0" W="959" H="1080" SrcOBJID="1001" arc_from="0" arc_to="0" arc_pos="0" STATE="Play" SCALE="Cell" GROUPID="0" eventid="0" analytics="-1" streamnum="-1" audioObjid="0" volume="0" refresh="0" bufferLength="0" rtpOverTCP="true" playTimeout="0" indication="true"/>'
    || '<CELL id="L2" X="960" Y="0" W="960" H="1080" SrcOBJID="1002" arc_from="0" arc_to="0" arc_pos="0" STATE="Play" SCALE="Cell" GROUPID="0" eventid="0" analytics="-1" streamnum="-1" audioObjid="0" volume="0" refresh="0" bufferLength="0" rtpOverTCP="true" playTimeout="0" indication="true"/></MON>'),
  (301, 201, 1, 2, 102, '<MON ID="102" NAME="102" DESCR="" resolution="1920x1080" STATENUM="0" CELLCOUNT="1">'
    || '<CELL id="R1" X="0" Y="0" W="1920" H="1080" SrcOBJID="1003" arc_from="0" arc_to="0" arc_pos="0" STATE="Play" SCALE="Cell" GROUPID="0" eventid="0" analytics="-1" streamnum="-1" audioObjid="0" volume="0" refresh="0" bufferLength="0" rtpOverTCP="true" playTimeout="0" indication="true"/></MON>'),
  (301, 201, 1, 3, 0, '<MON ID="0" NAME="0" DESCR="" resolution="1920x1080" STATENUM="0" CELLCOUNT="1">'
    || '<CELL id="X1" X="0" Y="0" W="1920" H="1080" SrcOBJID="1001" arc_from="0" arc_to="0" arc_pos="0" STATE="Play" SCALE="Cell" GROUPID="0" eventid="0" analytics="-1" streamnum="-1" audioObjid="0" volume="0" refresh="0" bufferLength="0" rtpOverTCP="true" playTimeout="0" indication="true"/></MON>');
