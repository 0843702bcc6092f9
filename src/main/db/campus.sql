-- Content of the shipped database assets/db/campus.h2.db. The build runs the db part's schema scripts
-- (ddl_create_database.sql, ddl_add_manually_created_constraints.sql, ddl_fill_database.sql) and then
-- this script with H2's RunScript; file paths are relative to the project root.
-- One building with two floors (IPS model campus_ips.xml, plan image campus_plan.png: 400 x 200 px,
-- 5 cm a pixel), a routing graph, four POIs in two categories on one home screen.

-- the database's creator, version and identity
INSERT INTO identity (id, type_id, label, description, created) VALUES
 ('00000000-0000-4000-8000-000000000001', 0, 'campus editor', 'creator of the shipped content', TIMESTAMP '2025-01-01 00:00:00');
INSERT INTO database_version (version, upgraded, upgraded_from) VALUES
 (51, TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001');

-- app texts: the database id (a UUID), the name shown in the launcher and a description
INSERT INTO app_text (id, function_id, text, order_rank, modified) VALUES
 (1, 10, '3f6c2a1e-8b4d-4e2a-9c71-5d0e6b7a8c90', 0, TIMESTAMP '2025-01-01 00:00:00'),
 (2, 4, 'Campus', 0, TIMESTAMP '2025-01-01 00:00:00'),
 (3, 0, 'Floor plans, rooms and services of the campus main building.', 0, TIMESTAMP '2025-01-01 00:00:00');

-- the building; local x points east, y north, in metres from the origin
INSERT INTO location (id, label, type_id, description, created, created_from, active, local_origin_latitude, local_origin_longitude) VALUES
 (1, 'Campus', 1, 'Main building', TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001', TRUE, 48.2, 16.37);

-- its building model (floors 0.0.0 at 0 m and 0.0.1 at 3.5 m, two rooms each) and its plan image
INSERT INTO ips_model (id, label, location_id, modified, xml_file) VALUES
 (1, 'Main building', 1, TIMESTAMP '2025-01-01 00:00:00', FILE_READ('src/main/db/campus_ips.xml'));
INSERT INTO image (id, label, location_id, modified, image_width, image_height, pixel_to_local_tx, image_file) VALUES
 (1, 'Campus plan', 1, TIMESTAMP '2025-01-01 00:00:00', 400, 200, '[0.05,0.0,0.0,0.0,-0.05,10.0,0.0,0.0,1.0]',
  FILE_READ('src/main/db/campus_plan.png'));

-- routing graph: a corridor on each floor (y = 5 m) joined by stairs at (18, 8)
INSERT INTO graph_info (id, location_id, label, description, created, created_from) VALUES
 (1, 1, 'Campus routes', 'corridors and stairs', TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001');
INSERT INTO graph_points (id, latitude, longitude, altitude, local_coordinate_x, local_coordinate_y, local_coordinate_z) VALUES
 (1, 48.2000442, 16.3700685, 0.0, 5.0, 5.0, 0.0),
 (2, 48.2000434, 16.3701357, 0.0, 10.0, 5.0, 0.0),
 (3, 48.2000426, 16.3702030, 0.0, 15.0, 5.0, 0.0),
 (4, 48.2000691, 16.3702441, 0.0, 18.0, 8.0, 0.0),
 (5, 48.2000691, 16.3702441, 3.5, 18.0, 8.0, 3.5),
 (6, 48.2000426, 16.3702030, 3.5, 15.0, 5.0, 3.5),
 (7, 48.2000434, 16.3701357, 3.5, 10.0, 5.0, 3.5),
 (8, 48.2000442, 16.3700685, 3.5, 5.0, 5.0, 3.5);
-- direction 3: both ways; priority 0: normal; floor_change 1 on the stairs
INSERT INTO graph_edges (id, graph_point_start_id, graph_point_stop_id, direction, priority, floor_change, graph_info_id) VALUES
 (1, 1, 2, 3, 0, 0, 1), (2, 2, 3, 3, 0, 0, 1), (3, 3, 4, 3, 0, 0, 1), (4, 4, 5, 3, 0, 1, 1),
 (5, 5, 6, 3, 0, 0, 1), (6, 6, 7, 3, 0, 0, 1), (7, 7, 8, 3, 0, 0, 1);

-- categories: the POI tree (1 with "Rooms" and "Services") and the topology tree, whose floor
-- categories name their IPS floor by node id in the description
INSERT INTO poi_category (id, label, description, parent_id, child_add_mode_id, order_rank) VALUES
 (1, 'Campus', '', NULL, 0, 0),
 (2, 'Rooms', 'Lecture hall and library', 1, 0, 0),
 (3, 'Services', 'Food and information', 1, 0, 1),
 (4, 'Lecture hall', 'Room for 120 people', 2, 0, 0),
 (5, 'Library', 'Books and reading places', 2, 0, 1),
 (6, 'Cafeteria', 'Coffee, snacks and lunch', 3, 0, 0),
 (7, 'Information desk', 'Questions about the campus', 3, 0, 1),
 (10, 'Main building', '0.0', NULL, 0, 0),
 (11, 'Ground floor', '0.0.0', 10, 0, 0),
 (12, 'First floor', '0.0.1', 10, 0, 1);

-- the home screen: split view (1) of the map and the list, all view modes (7) allowed
INSERT INTO screen (id, name, location_id, topology_root_category_id, ooi_root_category_id, default_selected_ooi_category_id, type,
 home_screen, zoom_allowed, scroll_allowed, allowed_view_modes, default_view_mode, background_color, default_rotation) VALUES
 (1, 'Campus', 1, 10, 1, 1, 0, TRUE, TRUE, TRUE, 7, 1, -1, 0.0);

-- a POI for each category of the POI tree (same ids), so that each has its info screen
INSERT INTO poi (id, label, description, is_template, priority, global_id, created, created_from) VALUES
 (1, 'Campus', 'Main building', FALSE, 0, '7d1e4c2a-0001-4b6e-8f3a-2c5d9e1b7a01', TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001'),
 (2, 'Rooms', 'Lecture hall and library', FALSE, 0, '7d1e4c2a-0002-4b6e-8f3a-2c5d9e1b7a02', TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001'),
 (3, 'Services', 'Food and information', FALSE, 0, '7d1e4c2a-0003-4b6e-8f3a-2c5d9e1b7a03', TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001'),
 (4, 'Lecture hall', 'Room for 120 people', FALSE, 0, '7d1e4c2a-0004-4b6e-8f3a-2c5d9e1b7a04', TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001'),
 (5, 'Library', 'Books and reading places', FALSE, 0, '7d1e4c2a-0005-4b6e-8f3a-2c5d9e1b7a05', TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001'),
 (6, 'Cafeteria', 'Coffee, snacks and lunch', FALSE, 0, '7d1e4c2a-0006-4b6e-8f3a-2c5d9e1b7a06', TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001'),
 (7, 'Information desk', 'Questions about the campus', FALSE, 0, '7d1e4c2a-0007-4b6e-8f3a-2c5d9e1b7a07', TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001');
INSERT INTO location_poi_intersect (id, poi_id, location_id, screen_id) VALUES
 (1, 1, 1, 1), (2, 2, 1, 1), (3, 3, 1, 1), (4, 4, 1, 1), (5, 5, 1, 1), (6, 6, 1, 1), (7, 7, 1, 1);

-- actions: the lecture hall shows its info (type 1), the information desk opens the campus web site (type 2)
INSERT INTO element_action (id, type, poi_id, parameters) VALUES
 (1, 1, 4, ''),
 (2, 2, NULL, 'https://www.example.org/campus');

-- one screen element for each POI category, with its POI; rooms drawn blue, services orange (ARGB)
INSERT INTO screen_element (id, poi_id, ooi_category_id, screen_id, short_click_action_id, long_click_action_id, always_visible,
 area_fill_color, area_border_color, hide_icon_on_screen, hide_text_on_screen, icon_fills_area) VALUES
 (1, 1, 1, 1, NULL, NULL, FALSE, NULL, NULL, FALSE, FALSE, FALSE),
 (2, 2, 2, 1, NULL, NULL, FALSE, NULL, NULL, FALSE, FALSE, FALSE),
 (3, 3, 3, 1, NULL, NULL, FALSE, NULL, NULL, FALSE, FALSE, FALSE),
 (4, 4, 4, 1, 1, NULL, FALSE, 1716162786, -13995838, FALSE, FALSE, FALSE),
 (5, 5, 5, 1, NULL, NULL, FALSE, 1716162786, -13995838, FALSE, FALSE, FALSE),
 (6, 6, 6, 1, NULL, NULL, FALSE, 1727374883, -2848742, FALSE, FALSE, FALSE),
 (7, 7, 7, 1, 2, NULL, FALSE, 1727374883, -2848742, FALSE, FALSE, FALSE);

-- where the POIs are: a room-sized area (type 0: position) on a floor category
INSERT INTO element_placement (id, type, topology_category_id, screen_element_id) VALUES
 (1, 0, 11, 4), (2, 0, 12, 5), (3, 0, 11, 6), (4, 0, 12, 7);
INSERT INTO area_positions (id, element_placement_id, latitude, longitude, altitude, local_coordinate_x, local_coordinate_y, local_coordinate_z) VALUES
 (1, 1, 48.2000000, 16.3700000, 0.0, 0.0, 0.0, 0.0), (2, 1, 48.1999984, 16.3701345, 0.0, 10.0, 0.0, 0.0),
 (3, 1, 48.2000883, 16.3701369, 0.0, 10.0, 10.0, 0.0), (4, 1, 48.2000899, 16.3700024, 0.0, 0.0, 10.0, 0.0),
 (5, 2, 48.2000000, 16.3700000, 3.5, 0.0, 0.0, 3.5), (6, 2, 48.1999984, 16.3701345, 3.5, 10.0, 0.0, 3.5),
 (7, 2, 48.2000883, 16.3701369, 3.5, 10.0, 10.0, 3.5), (8, 2, 48.2000899, 16.3700024, 3.5, 0.0, 10.0, 3.5),
 (9, 3, 48.1999984, 16.3701345, 0.0, 10.0, 0.0, 0.0), (10, 3, 48.1999968, 16.3702691, 0.0, 20.0, 0.0, 0.0),
 (11, 3, 48.2000867, 16.3702715, 0.0, 20.0, 10.0, 0.0), (12, 3, 48.2000883, 16.3701369, 0.0, 10.0, 10.0, 0.0),
 (13, 4, 48.1999984, 16.3701345, 3.5, 10.0, 0.0, 3.5), (14, 4, 48.1999968, 16.3702691, 3.5, 20.0, 0.0, 3.5),
 (15, 4, 48.2000867, 16.3702715, 3.5, 20.0, 10.0, 3.5), (16, 4, 48.2000883, 16.3701369, 3.5, 10.0, 10.0, 3.5);

-- additional info: an HTML description each (function 8), tags (1) and a web link (2: label, URL)
INSERT INTO additional_info (id, label, description, function_id) VALUES
 (1, 'Campus', '<html><head></head><body><p>The main building of the campus: rooms on two floors and services.</p></body></html>', 8),
 (2, 'Rooms', '<html><head></head><body><p>Where lectures are held and books are lent.</p></body></html>', 8),
 (3, 'Services', '<html><head></head><body><p>Food and help on the campus.</p></body></html>', 8),
 (4, 'Lecture hall', '<html><head></head><body><p>The lecture hall on the ground floor seats 120 people.</p></body></html>', 8),
 (5, 'Library', '<html><head></head><body><p>The library on the first floor lends books and has 40 reading places.</p></body></html>', 8),
 (6, 'Cafeteria', '<html><head></head><body><p>The cafeteria serves coffee, snacks and lunch from 8 to 16 o''clock.</p></body></html>', 8),
 (7, 'Information desk', '<html><head></head><body><p>Ask here for rooms, events and lost property.</p></body></html>', 8),
 (8, 'lectures', '', 1),
 (9, 'food', '', 1),
 (10, 'Campus web site', 'https://www.example.org/campus', 2);
INSERT INTO poi_additional_info_intersect (id, poi_id, additional_info_id) VALUES
 (1, 1, 1), (2, 2, 2), (3, 3, 3), (4, 4, 4), (5, 5, 5), (6, 6, 6), (7, 7, 7), (8, 4, 8), (9, 6, 9), (10, 7, 10);

-- files: a picture of the library (function 2: picture) and the cafeteria's feedback form (5: form xml),
-- each with the MD5 sum of its content
INSERT INTO file_store (id, label, description, file, mime_type, md5sum, created, created_from) VALUES
 (1, 'Library entrance', 'The way into the library', FILE_READ('src/main/db/campus_photo.png'), 0, '3a467ba7f173c29ab6fd54fd4339cd38',
  TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001'),
 (2, 'Feedback', 'Tell the cafeteria what you think', STRINGTOUTF8(
  '<?xml version="1.0" encoding="UTF-8" ?>'
  || '<form uniqueName="9a3c5e7f-1b2d-4f6a-8c0e-2d4f6a8c0e11" version="1.0">'
  || '<meta><defaultLanguage>en</defaultLanguage></meta>'
  || '<displayOptions><title><value>Feedback</value></title></displayOptions>'
  || '<fields><text uniqueName="9a3c5e7f-1b2d-4f6a-8c0e-2d4f6a8c0e12" name="comment">'
  || '<displayOptions><label><value>Your comment</value></label></displayOptions></text></fields>'
  || '</form>'), 8, '6638a93c2cd8090761554aae098ba0ec', TIMESTAMP '2025-01-01 00:00:00', '00000000-0000-4000-8000-000000000001');
INSERT INTO poi_filestore_intersect (id, poi_id, filestore_id, function_id, order_rank) VALUES
 (1, 5, 1, 2, 0), (2, 6, 2, 5, 0);

-- a question with two answers at the library (question type 0: single choice, answer type 0: predefined)
INSERT INTO question_group (id, label, content, global_id) VALUES
 (1, 'Library quiz', '<p>Where is the library?</p>', '5e2b8d4a-0001-4c3f-9a6e-1b7d3f5a9c01');
INSERT INTO question (id, question_type_id, global_id, content) VALUES
 (1, 0, '5e2b8d4a-0002-4c3f-9a6e-1b7d3f5a9c02', '<p>On which floor is the library?</p>');
INSERT INTO answer (id, answer_type_id, answer_group_id, global_id, content) VALUES
 (1, 0, NULL, '5e2b8d4a-0003-4c3f-9a6e-1b7d3f5a9c03', 'Ground floor'),
 (2, 0, NULL, '5e2b8d4a-0004-4c3f-9a6e-1b7d3f5a9c04', 'First floor');
INSERT INTO question_answer_intersect (id, question_id, answer_id, is_correct, order_rank) VALUES
 (1, 1, 1, FALSE, 0), (2, 1, 2, TRUE, 1);
INSERT INTO question_group_question_intersect (id, question_group_id, question_id, order_rank) VALUES (1, 1, 1, 0);
INSERT INTO poi_question_group_intersect (id, poi_id, question_group_id, order_rank) VALUES (1, 5, 1, 0);

-- the app's own inserts (user POIs, notes, lists) take their ids after the shipped rows
ALTER SEQUENCE app_text_id_seq RESTART WITH 100;
ALTER SEQUENCE location_id_seq RESTART WITH 100;
ALTER SEQUENCE ips_model_id_seq RESTART WITH 100;
ALTER SEQUENCE image_id_seq RESTART WITH 100;
ALTER SEQUENCE graph_info_id_seq RESTART WITH 100;
ALTER SEQUENCE graph_points_id_seq RESTART WITH 100;
ALTER SEQUENCE graph_edges_id_seq RESTART WITH 100;
ALTER SEQUENCE poi_category_id_seq RESTART WITH 100;
ALTER SEQUENCE screen_id_seq RESTART WITH 100;
ALTER SEQUENCE poi_id_seq RESTART WITH 100;
ALTER SEQUENCE location_poi_intersect_id_seq RESTART WITH 100;
ALTER SEQUENCE element_action_id_seq RESTART WITH 100;
ALTER SEQUENCE screen_element_id_seq RESTART WITH 100;
ALTER SEQUENCE element_placement_id_seq RESTART WITH 100;
ALTER SEQUENCE area_positions_id_seq RESTART WITH 100;
ALTER SEQUENCE additional_info_id_seq RESTART WITH 100;
ALTER SEQUENCE poi_additional_info_intersect_id_seq RESTART WITH 100;
ALTER SEQUENCE file_store_id_seq RESTART WITH 100;
ALTER SEQUENCE poi_filestore_intersect_id_seq RESTART WITH 100;
ALTER SEQUENCE question_group_id_seq RESTART WITH 100;
ALTER SEQUENCE question_id_seq RESTART WITH 100;
ALTER SEQUENCE answer_id_seq RESTART WITH 100;
ALTER SEQUENCE question_answer_intersect_id_seq RESTART WITH 100;
ALTER SEQUENCE question_group_question_intersect_id_seq RESTART WITH 100;
ALTER SEQUENCE poi_question_group_intersect_id_seq RESTART WITH 100;
