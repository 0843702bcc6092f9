-- Lookup rows that the code reads by id (its enums' idInDatabase or ordinal) or by label.

INSERT INTO ident_type (id, label, description, created) VALUES (0, 'none', 'identity without type', CURRENT_TIMESTAMP());

INSERT INTO application (id, name) VALUES (0, 'GENERAL'), (1, 'LBS_EDITOR'), (2, 'IPS_EDITOR'), (3, 'MOBILE_APP');

INSERT INTO app_text_functions (id, name, only_once_per_app) VALUES
 (0, 'SHORT_CONTENT_DESCRIPTION', TRUE), (1, 'LONG_CONTENT_DESCRIPTION', TRUE), (2, 'KEYWORD', FALSE),
 (3, 'LAST_APP_CHANGE_TIMESTAMP', TRUE), (4, 'APP_NAME', TRUE), (5, 'LAST_CONTENT_CHANGES', FALSE),
 (6, 'LOW_RES_IMAGE_INFO', FALSE), (7, 'LOW_RES_IMAGE_DOWNLOAD_URL', TRUE), (8, 'ANDRPOID_APP_VERSION_CODE', TRUE),
 (9, 'LAST_FTP_DOWNLOAD_INFO', TRUE), (10, 'DATABASE_ID', TRUE), (11, 'LOCAL_USER_DATABASE', TRUE);

INSERT INTO app_binary_functions (id, name, only_once_per_app) VALUES
 (0, 'APP_ICON_29x29', TRUE), (1, 'APP_ICON_36x36', TRUE), (2, 'APP_ICON_40x40', TRUE), (3, 'APP_ICON_48x48', TRUE),
 (4, 'APP_ICON_58x58', TRUE), (5, 'APP_ICON_60x60', TRUE), (6, 'APP_ICON_72x72', TRUE), (7, 'APP_ICON_76x76', TRUE),
 (8, 'APP_ICON_80x80', TRUE), (9, 'APP_ICON_96x96', TRUE), (10, 'APP_ICON_120x120', TRUE), (11, 'APP_ICON_144x144', TRUE),
 (12, 'APP_ICON_152x152', TRUE), (13, 'APP_ICON_512x512', TRUE), (14, 'APP_ICON_1024x1024', TRUE), (15, 'SPLASH_SCREEN_IMAGE', FALSE);

INSERT INTO location_type (id, label, description) VALUES
 (0, 'Region', 'region'), (1, 'Building', 'building'), (2, 'Floor', 'floor'), (3, 'Area', 'area'), (4, 'Other', 'other');

INSERT INTO coordinate_positions_in_pixel (id, label) VALUES
 (0, 'UPPER_LEFT'), (1, 'UPPER_RIGHT'), (2, 'LOWER_LEFT'), (3, 'LOWER_RIGHT'), (4, 'CENTER');
INSERT INTO pixel_position_in_picture (id, label) VALUES
 (0, 'UPPER_LEFT'), (1, 'UPPER_RIGHT'), (2, 'LOWER_LEFT'), (3, 'LOWER_RIGHT'), (4, 'OTHER');

INSERT INTO poi_priority (id, label, description, sorting) VALUES
 (0, 'STANDARD', 'standard', 0), (1, 'LOW', 'low', 1), (2, 'MEDIUM', 'medium', 2), (3, 'HIGH', 'high', 3);
INSERT INTO category_add_mode (id, label, description, order_rank) VALUES
 (0, 'APPEND', 'append', 0), (1, 'PREPEND', 'prepend', 1), (2, 'ALPHABETIC', 'alphabetic', 2);
INSERT INTO additional_info_functions (id, label, description) VALUES
 (0, 'NONE', 'none'), (1, 'TAG', 'tag'), (2, 'URL', 'url'), (4, 'CATEGORY_TYPE', 'category type'), (6, 'STRUCTURE', 'structure'),
 (7, 'INFRASTRUCTURE', 'infrastructure'), (8, 'HTML_INFO', 'html info'), (9, 'OFFER_LABEL', 'offer label'),
 (10, 'PRICE_LABEL', 'price label'), (11, 'PRICE_PER_QUANTITY_LABEL', 'price per quantity label'), (12, 'QUANTITY_UNIT', 'quantity unit'),
 (13, 'OLD_PRICE_LABEL', 'old price label'), (14, 'BARCODE', 'barcode'), (15, 'QUANTITY', 'quantity'), (16, 'CURRENCY', 'currency'),
 (18, 'EXTERNAL_ANDROID_APP_PACKAGE_NAME', 'external android app package name'), (22, 'APP_USER_POI_PARENT', 'app user poi parent'),
 (23, 'APP_USER_POI', 'app user poi'), (24, 'SHARE_URL', 'share url'), (25, 'NOTICE', 'notice');
INSERT INTO mime_type (id, type, description, file_extension) VALUES
 (0, 'image/png', 'PNG image', 'png'), (1, 'image/jpeg', 'JPEG image', 'jpg'), (2, 'image/gif', 'GIF image', 'gif'),
 (3, 'video/mpeg', 'MPEG video', 'mp4'), (4, 'application/pdf', 'PDF document', 'pdf'), (5, 'text/html', 'HTML document', 'html'),
 (6, 'text/plain', 'plain text', 'txt'), (7, 'audio/mp3', 'MP3 audio', 'mp3'), (8, 'application/xml', 'XML document', 'xml');
INSERT INTO poi_filestore_functions (id, label, description, only_once_per_poi) VALUES
 (0, 'NONE', 'none', FALSE), (1, 'SYMBOL', 'symbol', TRUE), (2, 'PICTURE', 'picture', FALSE), (3, 'IMAGE_COLLECTION', 'image collection', FALSE),
 (4, 'LARGE_SYMBOL', 'large symbol', TRUE), (5, 'FORM_XML', 'form xml', TRUE), (6, 'FORM_XML_EMAIL_DELIVERY', 'form xml e-mail delivery', TRUE);
INSERT INTO poi_states (id, label, description) VALUES (0, 'ACTIVE', 'active'), (1, 'INACTIVE', 'inactive');
INSERT INTO poi_actions (id, label, description) VALUES (0, 'ACTIVE', 'active'), (1, 'PASSIVE', 'passive');

INSERT INTO question_types (id, label) VALUES (0, 'SINGLE_CHOICE'), (1, 'MULTIPLE_CHOICE'), (2, 'FREE_TEXT'), (3, 'MAPPING');
INSERT INTO answer_types (id, label) VALUES (0, 'PREDEFINED'), (1, 'EXAMPLE_ANSWER_TEXT');
INSERT INTO question_file_functions (id, label) VALUES (0, 'IMAGE_BEFORE_TEXT'), (1, 'IMAGE_AFTER_TEXT');
INSERT INTO answer_file_functions (id, label) VALUES (0, 'IMAGE_BEFORE_TEXT'), (1, 'IMAGE_AFTER_TEXT');
INSERT INTO question_group_file_functions (id, label) VALUES (0, 'IMAGE_BEFORE_TEXT'), (1, 'IMAGE_AFTER_TEXT');
