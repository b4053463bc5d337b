-- Core schema of the station store (alias "wellalin") on PostgreSQL, at schema version 13,
-- for the release-5 station tables with plain latitude/longitude columns (spatial type "normal").
-- Statements are separated by semicolons at line ends.

CREATE TABLE system_params (
	param_name VARCHAR(32) NOT NULL,
	param_value VARCHAR(255)
);
INSERT INTO system_params (param_name, param_value) VALUES ('version', '13');

CREATE SEQUENCE gen_loc_id;
CREATE SEQUENCE gen_surv_id;
CREATE SEQUENCE gen_file_id;
CREATE SEQUENCE gen_tally_id;
CREATE SEQUENCE gen_veh_id;
CREATE SEQUENCE gen_pub_id;

CREATE TABLE db_reg (
	db_name VARCHAR(64) NOT NULL PRIMARY KEY,
	db_server VARCHAR(255),
	db_address VARCHAR(1024),
	db_description VARCHAR(255)
);

CREATE TABLE sites (
	site_id INTEGER NOT NULL PRIMARY KEY,
	site_ownerid VARCHAR(64) NOT NULL,
	site_isvirtual SMALLINT DEFAULT 0,
	site_loggerid VARCHAR(64),
	site_parentid VARCHAR(64),
	site_cameraid VARCHAR(64),
	road VARCHAR(255),
	route VARCHAR(64),
	description VARCHAR(255),
	primaryregion VARCHAR(255),
	roadclass INTEGER,
	devtype INTEGER,
	speedkm DOUBLE PRECISION,
	createdate DATE,
	archivedate DATE,
	lrs_id VARCHAR(64),
	lrs_dfo DOUBLE PRECISION,
	lrs_dfo_start DOUBLE PRECISION,
	lrs_dfo_end DOUBLE PRECISION,
	lrs_lng DOUBLE PRECISION,
	lrs_lat DOUBLE PRECISION
);
CREATE INDEX idx_sites_ownerid ON sites (site_ownerid);

CREATE TABLE siteprops (
	site_id INTEGER NOT NULL,
	sp_name VARCHAR(64) NOT NULL,
	sp_value VARCHAR(4000)
);
CREATE INDEX idx_siteprops_site ON siteprops (site_id);

CREATE TABLE logging_positions (
	loc_id INTEGER NOT NULL PRIMARY KEY,
	loc_ownerid VARCHAR(64),
	loc_channelid INTEGER,
	site_id INTEGER,
	loc_dirfrom VARCHAR(16),
	loc_dirto VARCHAR(16),
	loc_lane INTEGER,
	lrs_lng DOUBLE PRECISION,
	lrs_lat DOUBLE PRECISION
);
CREATE INDEX idx_logging_positions_site ON logging_positions (site_id);

CREATE TABLE locprops (
	loc_id INTEGER NOT NULL,
	lp_name VARCHAR(64) NOT NULL,
	lp_value VARCHAR(4000)
);

CREATE TABLE virtualsites_locations (
	site_id INTEGER NOT NULL,
	loc_id INTEGER NOT NULL,
	dir VARCHAR(16),
	lane INTEGER,
	description VARCHAR(255)
);

CREATE TABLE sitegroups (
	sg_name VARCHAR(64) NOT NULL PRIMARY KEY,
	sg_desc VARCHAR(255),
	sg_cat VARCHAR(16),
	sg_ispolygon SMALLINT DEFAULT 0,
	sg_polygon TEXT,
	sg_ispublic SMALLINT DEFAULT 1,
	sg_owner VARCHAR(100),
	sg_year INTEGER,
	sg_archived SMALLINT DEFAULT 0
);

CREATE TABLE sites_sitegroups (
	site_id INTEGER NOT NULL,
	sg_name VARCHAR(64) NOT NULL,
	ssg_reason VARCHAR(255)
);

CREATE TABLE site_content (
	site_id INTEGER NOT NULL,
	description VARCHAR(255),
	purpose VARCHAR(64),
	datatype VARCHAR(64),
	eventdate TIMESTAMP,
	filename VARCHAR(255) NOT NULL,
	file_object BYTEA
);

-- the files the data sources load, their QC properties, and the tallies they store
CREATE TABLE veh_files (
	file_id BIGINT NOT NULL,
	file_status INTEGER,
	file_enteredby VARCHAR(64),
	file_entrytime BIGINT,
	loc_id INTEGER NOT NULL,
	file_message VARCHAR(255),
	file_vehcount BIGINT,
	file_tlycount BIGINT,
	file_firsttime BIGINT,
	file_lasttime BIGINT,
	file_vehid BIGINT,
	file_tlyid BIGINT,
	file_projectid VARCHAR(64),
	file_name VARCHAR(255),
	surveyid INTEGER,
	site_id INTEGER,
	site_ownerid VARCHAR(64),
	file_hours INTEGER,
	file_vehs INTEGER,
	file_trucks INTEGER,
	file_lng DOUBLE PRECISION,
	file_lat DOUBLE PRECISION,
	PRIMARY KEY (file_id, loc_id)
);

CREATE TABLE veh_filesqc (
	file_id BIGINT NOT NULL,
	loc_id INTEGER NOT NULL,
	site_id INTEGER,
	prop_name VARCHAR(64) NOT NULL,
	prop_type INTEGER,
	prop_value VARCHAR(255)
);

CREATE TABLE tallies (
	tally_id BIGINT NOT NULL PRIMARY KEY,
	tally_period INTEGER DEFAULT 0,
	loc_id INTEGER NOT NULL,
	veh_id BIGINT,
	tally_day DATE NOT NULL,
	tally_hour INTEGER NOT NULL,
	tally_num INTEGER DEFAULT 0,
	tally_tag INTEGER DEFAULT 0
);

CREATE TABLE tallyprops (
	tally_id BIGINT NOT NULL,
	prop_name VARCHAR(16) NOT NULL,
	prop_value REAL
);
