-- Keys of the link tables that have no id column of their own; the code inserts a link only when it is not there yet.
ALTER TABLE location_location_intersect ADD PRIMARY KEY (location_parent_id, location_child_id);
ALTER TABLE location_picture_intersect ADD PRIMARY KEY (location_id, picture_id);
ALTER TABLE location_map_intersect ADD PRIMARY KEY (location_id, map_id);
ALTER TABLE geo_picture_version_inter ADD PRIMARY KEY (picture_version_id, geo_info_id);
ALTER TABLE geo_map_version_inter ADD PRIMARY KEY (map_version_id, geo_info_id);
