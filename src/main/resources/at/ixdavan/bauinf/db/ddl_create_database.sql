-- Content database schema (H2), version 51: the tables, columns and sequences that the code's SQL uses.
-- CadmsDB runs this script, then ddl_add_manually_created_constraints.sql and ddl_fill_database.sql.

-- identities, versions, settings
CREATE TABLE ident_type (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, created TIMESTAMP, modified TIMESTAMP);
CREATE TABLE identity (id VARCHAR(36) PRIMARY KEY, type_id INTEGER, label VARCHAR, description VARCHAR, created TIMESTAMP, modified TIMESTAMP, deleted TIMESTAMP);
CREATE TABLE database_version (id INTEGER AUTO_INCREMENT PRIMARY KEY, version INTEGER, upgraded TIMESTAMP, upgraded_from VARCHAR(36));
CREATE TABLE application (id INTEGER PRIMARY KEY, name VARCHAR);
CREATE TABLE application_settings (id INTEGER AUTO_INCREMENT PRIMARY KEY, key VARCHAR, value VARCHAR, application_id INTEGER, type INTEGER);

-- app texts and binaries
CREATE SEQUENCE app_text_functions_id_seq;
CREATE TABLE app_text_functions (id INTEGER PRIMARY KEY, name VARCHAR, only_once_per_app BOOLEAN);
CREATE SEQUENCE app_text_id_seq;
CREATE TABLE app_text (id INTEGER PRIMARY KEY, function_id INTEGER, text VARCHAR, order_rank INTEGER, modified TIMESTAMP);
CREATE SEQUENCE app_binary_functions_id_seq;
CREATE TABLE app_binary_functions (id INTEGER PRIMARY KEY, name VARCHAR, only_once_per_app BOOLEAN);
CREATE SEQUENCE app_binary_id_seq;
CREATE TABLE app_binary (id INTEGER PRIMARY KEY, function_id INTEGER, data BLOB, order_rank INTEGER, modified TIMESTAMP);

-- locations
CREATE TABLE location_type (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR);
CREATE SEQUENCE location_id_seq;
CREATE TABLE location (id INTEGER PRIMARY KEY, label VARCHAR, type_id INTEGER, description VARCHAR, created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36), deleted TIMESTAMP, active BOOLEAN, local_origin_latitude DOUBLE, local_origin_longitude DOUBLE);
CREATE TABLE location_location_intersect (location_parent_id INTEGER NOT NULL, location_child_id INTEGER NOT NULL, created TIMESTAMP, modified TIMESTAMP, deleted TIMESTAMP);

-- pictures and maps with their versions, files and geo information
CREATE SEQUENCE picture_info_id_seq;
CREATE TABLE picture_info (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36), deleted TIMESTAMP);
CREATE SEQUENCE picture_files_id_seq;
CREATE TABLE picture_files (id INTEGER PRIMARY KEY, file BLOB, md5sum VARCHAR(32), created TIMESTAMP, created_from VARCHAR(36));
CREATE SEQUENCE picture_version_id_seq;
CREATE TABLE picture_version (id INTEGER PRIMARY KEY, version_nr INTEGER, pictures_id INTEGER, picture_file_id INTEGER, created TIMESTAMP, created_from VARCHAR(36));
CREATE TABLE location_picture_intersect (location_id INTEGER NOT NULL, picture_id INTEGER NOT NULL, created TIMESTAMP, modified TIMESTAMP, deleted TIMESTAMP);
CREATE SEQUENCE map_info_id_seq;
CREATE TABLE map_info (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36), deleted TIMESTAMP);
CREATE SEQUENCE map_files_id_seq;
CREATE TABLE map_files (id INTEGER PRIMARY KEY, file BLOB, md5sum VARCHAR(32), created TIMESTAMP, created_from VARCHAR(36));
CREATE SEQUENCE map_versions_id_seq;
CREATE TABLE map_versions (id INTEGER PRIMARY KEY, version_nr INTEGER, maps_id INTEGER, map_file_id INTEGER, created TIMESTAMP, created_from VARCHAR(36));
CREATE TABLE location_map_intersect (location_id INTEGER NOT NULL, map_id INTEGER NOT NULL, created TIMESTAMP, modified TIMESTAMP, deleted TIMESTAMP);
CREATE TABLE coordinate_positions_in_pixel (id INTEGER PRIMARY KEY, label VARCHAR);
CREATE TABLE pixel_position_in_picture (id INTEGER PRIMARY KEY, label VARCHAR);
CREATE SEQUENCE geoinformation_id_seq;
CREATE TABLE geoinformation (id INTEGER PRIMARY KEY, pixel_size_x DOUBLE, pixel_size_y DOUBLE, real_coordinate_x DOUBLE, real_coordinate_y DOUBLE, real_altitude DOUBLE, pixel_coordinate_x INTEGER, pixel_coordinate_y INTEGER, coordinate_positions_in_pixel INTEGER, pixel_position_in_picture_id INTEGER, timestamp TIMESTAMP, created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36));
CREATE TABLE geo_picture_version_inter (picture_version_id INTEGER NOT NULL, geo_info_id INTEGER NOT NULL);
CREATE TABLE geo_map_version_inter (map_version_id INTEGER NOT NULL, geo_info_id INTEGER NOT NULL);

-- building plans and plan images
CREATE SEQUENCE ips_model_id_seq;
CREATE TABLE ips_model (id INTEGER PRIMARY KEY, label VARCHAR, location_id INTEGER, modified TIMESTAMP, xml_file BLOB);
CREATE SEQUENCE global_coordinate_id_seq;
CREATE TABLE global_coordinate (id INTEGER PRIMARY KEY, latitude DOUBLE, longitude DOUBLE);
CREATE SEQUENCE image_id_seq;
CREATE TABLE image (id INTEGER PRIMARY KEY, label VARCHAR, location_id INTEGER, upper_left_coord_id INTEGER, upper_right_coord_id INTEGER, lower_left_coord_id INTEGER, lower_right_coord_id INTEGER, modified TIMESTAMP, image_width INTEGER, image_height INTEGER, pixel_to_local_tx VARCHAR, image_file BLOB);

-- tracks and positions
CREATE TABLE track_info (tracktime TIMESTAMP, created_from VARCHAR(36), location_id INTEGER, deleted TIMESTAMP);
CREATE TABLE positions (timestamp TIMESTAMP, tracktime TIMESTAMP, created_from VARCHAR(36), longitude DOUBLE, latitude DOUBLE, altitude DOUBLE);

-- routing graphs and paths
CREATE SEQUENCE graph_info_id_seq;
CREATE TABLE graph_info (id INTEGER PRIMARY KEY, location_id INTEGER, label VARCHAR, description VARCHAR, created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36), deleted TIMESTAMP);
CREATE SEQUENCE graph_points_id_seq;
CREATE TABLE graph_points (id INTEGER PRIMARY KEY, latitude DOUBLE, longitude DOUBLE, altitude DOUBLE, local_coordinate_x DOUBLE, local_coordinate_y DOUBLE, local_coordinate_z DOUBLE);
CREATE SEQUENCE graph_edges_id_seq;
CREATE TABLE graph_edges (id INTEGER PRIMARY KEY, graph_point_start_id INTEGER, graph_point_stop_id INTEGER, direction INTEGER, priority INTEGER, floor_change INTEGER, graph_info_id INTEGER);
CREATE SEQUENCE path_id_seq;
CREATE TABLE path (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, location_id INTEGER, created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36), deleted TIMESTAMP);
CREATE SEQUENCE path_points_id_seq;
CREATE TABLE path_points (id INTEGER PRIMARY KEY, path_id INTEGER, latitude DOUBLE, longitude DOUBLE, altitude DOUBLE, local_x DOUBLE, local_y DOUBLE, local_z DOUBLE, rank INTEGER);

-- POIs with categories, additional info, files, states and actions
CREATE SEQUENCE poi_priority_id_seq;
CREATE TABLE poi_priority (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, sorting INTEGER);
CREATE SEQUENCE poi_id_seq;
CREATE TABLE poi (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, is_template BOOLEAN, priority INTEGER, global_id VARCHAR(36), created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36), deleted TIMESTAMP);
CREATE SEQUENCE category_add_mode_id_seq;
CREATE TABLE category_add_mode (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, order_rank INTEGER);
CREATE SEQUENCE poi_category_id_seq;
CREATE TABLE poi_category (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, parent_id INTEGER, child_add_mode_id INTEGER, order_rank INTEGER);
CREATE SEQUENCE additional_info_functions_id_seq;
CREATE TABLE additional_info_functions (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR);
CREATE SEQUENCE additional_info_id_seq;
CREATE TABLE additional_info (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, function_id INTEGER);
CREATE SEQUENCE add_info_timetable_id_seq;
CREATE TABLE add_info_timetable (id INTEGER PRIMARY KEY, add_info_id INTEGER, start TIMESTAMP, end TIMESTAMP);
CREATE SEQUENCE poi_additional_info_intersect_id_seq;
CREATE TABLE poi_additional_info_intersect (id INTEGER PRIMARY KEY, poi_id INTEGER, additional_info_id INTEGER);
CREATE SEQUENCE mime_type_id_seq;
CREATE TABLE mime_type (id INTEGER PRIMARY KEY, type VARCHAR, description VARCHAR, file_extension VARCHAR);
CREATE SEQUENCE file_store_id_seq;
CREATE TABLE file_store (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, file BLOB, mime_type INTEGER, md5sum VARCHAR(32), created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36));
CREATE SEQUENCE poi_filestore_functions_id_seq;
CREATE TABLE poi_filestore_functions (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, only_once_per_poi BOOLEAN);
CREATE SEQUENCE poi_filestore_intersect_id_seq;
CREATE TABLE poi_filestore_intersect (id INTEGER PRIMARY KEY, poi_id INTEGER, filestore_id INTEGER, function_id INTEGER, order_rank INTEGER);
CREATE SEQUENCE poi_states_id_seq;
CREATE TABLE poi_states (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR);
CREATE SEQUENCE poi_state_timetable_id_seq;
CREATE TABLE poi_state_timetable (id INTEGER PRIMARY KEY, poi_id INTEGER, state_id INTEGER, start TIMESTAMP, end TIMESTAMP);
CREATE SEQUENCE poi_actions_id_seq;
CREATE TABLE poi_actions (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR);
CREATE SEQUENCE poi_action_timetable_id_seq;
CREATE TABLE poi_action_timetable (id INTEGER PRIMARY KEY, poi_id INTEGER, action_id INTEGER, start TIMESTAMP, end TIMESTAMP);

-- screens, screen elements, placements and click actions
CREATE SEQUENCE screen_id_seq;
CREATE TABLE screen (id INTEGER PRIMARY KEY, name VARCHAR, location_id INTEGER, topology_root_category_id INTEGER, ooi_root_category_id INTEGER, default_selected_ooi_category_id INTEGER, type INTEGER, home_screen BOOLEAN, zoom_allowed BOOLEAN, scroll_allowed BOOLEAN, allowed_view_modes INTEGER, default_view_mode INTEGER, background_color INTEGER, default_rotation DOUBLE);
CREATE SEQUENCE element_action_id_seq;
CREATE TABLE element_action (id INTEGER PRIMARY KEY, type INTEGER, screen_id INTEGER, category_id INTEGER, poi_id INTEGER, path_id INTEGER, file_id INTEGER, area_id INTEGER, parameters VARCHAR);
CREATE SEQUENCE screen_element_id_seq;
CREATE TABLE screen_element (id INTEGER PRIMARY KEY, poi_id INTEGER, ooi_category_id INTEGER, screen_id INTEGER, short_click_action_id INTEGER, long_click_action_id INTEGER, always_visible BOOLEAN, area_fill_color INTEGER, area_border_color INTEGER, hide_icon_on_screen BOOLEAN, hide_text_on_screen BOOLEAN, icon_fills_area BOOLEAN);
CREATE SEQUENCE element_placement_id_seq;
CREATE TABLE element_placement (id INTEGER PRIMARY KEY, type INTEGER, topology_category_id INTEGER, screen_element_id INTEGER);
CREATE SEQUENCE area_positions_id_seq;
CREATE TABLE area_positions (id INTEGER PRIMARY KEY, element_placement_id INTEGER, latitude DOUBLE, longitude DOUBLE, altitude DOUBLE, local_coordinate_x DOUBLE, local_coordinate_y DOUBLE, local_coordinate_z DOUBLE);
CREATE SEQUENCE element_placement_path_points_intersect_id_seq;
CREATE TABLE element_placement_path_points_intersect (id INTEGER PRIMARY KEY, path_point_id INTEGER, element_placement_id INTEGER);
CREATE SEQUENCE location_poi_intersect_id_seq;
CREATE TABLE location_poi_intersect (id INTEGER PRIMARY KEY, poi_id INTEGER, location_id INTEGER, screen_id INTEGER);

-- user lists
CREATE SEQUENCE user_lists_id_seq;
CREATE TABLE user_lists (id INTEGER PRIMARY KEY, owner VARCHAR(36), label VARCHAR, description VARCHAR, created TIMESTAMP, modified TIMESTAMP);
CREATE SEQUENCE user_list_entry_id_seq;
CREATE TABLE user_list_entry (id INTEGER PRIMARY KEY, user_list_id INTEGER, screen_element_id INTEGER, element_placement_id INTEGER, rank INTEGER);

-- questionnaires
CREATE SEQUENCE question_types_id_seq;
CREATE TABLE question_types (id INTEGER PRIMARY KEY, label VARCHAR);
CREATE SEQUENCE answer_types_id_seq;
CREATE TABLE answer_types (id INTEGER PRIMARY KEY, label VARCHAR);
CREATE SEQUENCE question_file_functions_id_seq;
CREATE TABLE question_file_functions (id INTEGER PRIMARY KEY, label VARCHAR);
CREATE SEQUENCE answer_file_functions_id_seq;
CREATE TABLE answer_file_functions (id INTEGER PRIMARY KEY, label VARCHAR);
CREATE SEQUENCE question_group_file_functions_id_seq;
CREATE TABLE question_group_file_functions (id INTEGER PRIMARY KEY, label VARCHAR);
CREATE SEQUENCE answer_group_id_seq;
CREATE TABLE answer_group (id INTEGER PRIMARY KEY, label VARCHAR);
CREATE SEQUENCE answer_id_seq;
CREATE TABLE answer (id INTEGER PRIMARY KEY, answer_type_id INTEGER, answer_group_id INTEGER, global_id VARCHAR(36), content VARCHAR);
CREATE SEQUENCE answer_file_id_seq;
CREATE TABLE answer_file (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, file BLOB, mime_type INTEGER, md5sum VARCHAR(32), created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36));
CREATE SEQUENCE answer_answer_file_intersect_id_seq;
CREATE TABLE answer_answer_file_intersect (id INTEGER PRIMARY KEY, answer_id INTEGER, answer_file_id INTEGER, function_id INTEGER, order_rank INTEGER);
CREATE SEQUENCE question_id_seq;
CREATE TABLE question (id INTEGER PRIMARY KEY, question_type_id INTEGER, global_id VARCHAR(36), content VARCHAR);
CREATE SEQUENCE question_file_id_seq;
CREATE TABLE question_file (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, file BLOB, mime_type INTEGER, md5sum VARCHAR(32), created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36));
CREATE SEQUENCE question_question_file_intersect_id_seq;
CREATE TABLE question_question_file_intersect (id INTEGER PRIMARY KEY, question_id INTEGER, question_file_id INTEGER, function_id INTEGER, order_rank INTEGER);
CREATE SEQUENCE question_answer_intersect_id_seq;
CREATE TABLE question_answer_intersect (id INTEGER PRIMARY KEY, question_id INTEGER, answer_id INTEGER, is_correct BOOLEAN, order_rank INTEGER);
CREATE SEQUENCE question_group_id_seq;
CREATE TABLE question_group (id INTEGER PRIMARY KEY, label VARCHAR, content VARCHAR, global_id VARCHAR(36));
CREATE SEQUENCE question_group_file_id_seq;
CREATE TABLE question_group_file (id INTEGER PRIMARY KEY, label VARCHAR, description VARCHAR, file BLOB, mime_type INTEGER, md5sum VARCHAR(32), created TIMESTAMP, created_from VARCHAR(36), modified TIMESTAMP, modified_from VARCHAR(36));
CREATE SEQUENCE question_group_question_group_file_intersect_id_seq;
CREATE TABLE question_group_question_group_file_intersect (id INTEGER PRIMARY KEY, question_group_id INTEGER, question_group_file_id INTEGER, function_id INTEGER, order_rank INTEGER);
CREATE SEQUENCE question_group_question_intersect_id_seq;
CREATE TABLE question_group_question_intersect (id INTEGER PRIMARY KEY, question_group_id INTEGER, question_id INTEGER, order_rank INTEGER);
CREATE SEQUENCE poi_question_group_intersect_id_seq;
CREATE TABLE poi_question_group_intersect (id INTEGER PRIMARY KEY, poi_id INTEGER, question_group_id INTEGER, order_rank INTEGER);
