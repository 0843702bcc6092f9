-- Content of a new local user database (DatabaseDetailsInput runs it after the schema scripts): a location
-- and its home screen, a list (view mode 2) of the category "My places", to which the user adds places
-- (additional info function 22: APP_USER_POI_PARENT); their creator is the database's own identity. The list
-- shows no map, but the map app needs the location's origin (the shipped campus's) and a map image: one white
-- pixel of 1 m.

INSERT INTO location (id, label, type_id, created, created_from, active, local_origin_latitude, local_origin_longitude)
 VALUES (1, 'My places', 4, CURRENT_TIMESTAMP(), (SELECT id FROM identity), TRUE, 48.2, 16.37);
INSERT INTO image (id, label, location_id, modified, image_width, image_height, pixel_to_local_tx, image_file)
 VALUES (1, 'My places', 1, CURRENT_TIMESTAMP(), 1, 1, '[1.0,0.0,0.0,0.0,-1.0,1.0,0.0,0.0,1.0]',
 X'89504E470D0A1A0A0000000D49484452000000010000000108000000003A7E9B550000000A49444154789C63F80F0001010100B138F6140000000049454E44AE426082');
INSERT INTO poi_category (id, label, description, parent_id, child_add_mode_id, order_rank) VALUES (1, 'My places', '', NULL, 0, 0);
INSERT INTO screen (id, name, location_id, ooi_root_category_id, default_selected_ooi_category_id, type, home_screen, zoom_allowed,
 scroll_allowed, allowed_view_modes, default_view_mode, background_color, default_rotation) VALUES (1, 'My places', 1, 1, 1, 0, TRUE, TRUE, TRUE, 2, 2, -1, 0.0);
INSERT INTO poi (id, label, description, is_template, priority, global_id, created, created_from)
 VALUES (1, 'My places', '', FALSE, 0, RANDOM_UUID(), CURRENT_TIMESTAMP(), (SELECT id FROM identity));
INSERT INTO screen_element (id, poi_id, ooi_category_id, screen_id, always_visible, hide_icon_on_screen, hide_text_on_screen, icon_fills_area)
 VALUES (1, 1, 1, 1, FALSE, FALSE, FALSE, FALSE);
INSERT INTO additional_info (id, label, description, function_id) VALUES (1, 'My places', '', 22);
INSERT INTO poi_additional_info_intersect (id, poi_id, additional_info_id) VALUES (1, 1, 1);

-- the places the user adds take their ids after these rows
ALTER SEQUENCE location_id_seq RESTART WITH 2;
ALTER SEQUENCE image_id_seq RESTART WITH 2;
ALTER SEQUENCE poi_category_id_seq RESTART WITH 2;
ALTER SEQUENCE screen_id_seq RESTART WITH 2;
ALTER SEQUENCE poi_id_seq RESTART WITH 2;
ALTER SEQUENCE screen_element_id_seq RESTART WITH 2;
ALTER SEQUENCE additional_info_id_seq RESTART WITH 2;
ALTER SEQUENCE poi_additional_info_intersect_id_seq RESTART WITH 2;
