-- Core schema of the station store (alias "wellalin") on PostgreSQL, at schema version 13,
-- for the release-5 station tables with plain latitude/longitude columns (spatial type "normal").
-- The program creates none of these tables; the per-vehicle and tally tables serve the tallies
-- database too (the aliases may share one database). Statements are separated by semicolons at
-- line ends.

-- The flags of station groups and segments are bound as booleans and compared with 1 and 0 in the
-- SQL of the program: this operator lets a BOOLEAN column be compared with an integer.
CREATE FUNCTION bool_eq_int(boolean, integer) RETURNS boolean AS 'SELECT $1 = ($2 <> 0)' LANGUAGE SQL IMMUTABLE;
CREATE OPERATOR = (LEFTARG = boolean, RIGHTARG = integer, FUNCTION = bool_eq_int);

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
	sg_ispolygon BOOLEAN DEFAULT FALSE,
	sg_polygon BYTEA,
	sg_ispublic BOOLEAN DEFAULT TRUE,
	sg_owner VARCHAR(100),
	sg_year INTEGER,
	sg_archived DATE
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

-- the vehicles of the per-vehicle files and their axles (loc_id is set when the vehicles of all
-- locations share the tables, vbvdatabase.storagetype onetable), the copies a preloading import
-- fills first, and the comments on vehicles
CREATE TABLE vehicles (
	veh_id BIGINT NOT NULL,
	veh_date DATE NOT NULL,
	veh_time DOUBLE PRECISION,
	veh_numaxles INTEGER,
	veh_numgroups INTEGER,
	veh_speed REAL,
	veh_length INTEGER,
	veh_wbase INTEGER,
	veh_gap INTEGER,
	veh_gvm INTEGER,
	veh_class INTEGER,
	veh_class2 INTEGER,
	veh_tare INTEGER,
	veh_steermass INTEGER,
	veh_steerdistrib INTEGER,
	veh_flow INTEGER,
	veh_tag INTEGER DEFAULT 0,
	veh_vendorcode INTEGER,
	loc_id INTEGER
);
CREATE INDEX idx_vehicles_id ON vehicles (veh_id);
CREATE INDEX idx_vehicles_date ON vehicles (loc_id, veh_date);

CREATE TABLE axles (
	veh_id BIGINT NOT NULL,
	veh_date DATE,
	axle_id INTEGER NOT NULL,
	axle_mass INTEGER,
	axle_distrib REAL,
	axle_space INTEGER,
	loc_id INTEGER
);
CREATE INDEX idx_axles_id ON axles (veh_id);

CREATE TABLE vehicles_temp (LIKE vehicles);
CREATE TABLE axles_temp (LIKE axles);

CREATE TABLE comments (
	veh_id BIGINT NOT NULL,
	loc_id INTEGER
);

-- time filters (as Migrate12to13.migrateJustTimeFilterSchema creates them)
CREATE TABLE tf_groups (
	tf_name VARCHAR(32) NOT NULL PRIMARY KEY,
	tf_level VARCHAR(2) NOT NULL,
	tf_desc VARCHAR(127) NOT NULL,
	tf_owner VARCHAR(30) NOT NULL
);

CREATE TABLE tf_events (
	id NUMERIC(10) NOT NULL PRIMARY KEY,
	tf_groupname VARCHAR(32) NOT NULL,
	object_id VARCHAR(32),
	date_starting DATE NOT NULL,
	date_ending DATE NOT NULL,
	description VARCHAR(255)
);
ALTER TABLE tf_events ADD CONSTRAINT tf_events_fk1 FOREIGN KEY (tf_groupname) REFERENCES tf_groups (tf_name);

CREATE TABLE tf_secondary (
	id NUMERIC(10) NOT NULL PRIMARY KEY,
	secondary_set VARCHAR(32) NOT NULL,
	primary_set VARCHAR(32) NOT NULL
);
ALTER TABLE tf_secondary ADD CONSTRAINT tf_secondary_fk1 FOREIGN KEY (primary_set) REFERENCES tf_groups (tf_name);
ALTER TABLE tf_secondary ADD CONSTRAINT tf_secondary_fk2 FOREIGN KEY (secondary_set) REFERENCES tf_groups (tf_name);

-- the survey schedule (surveydeviceid holds the extra fields of a survey, up to 26 of them)
CREATE TABLE surveyschedule (
	surveyid INTEGER NOT NULL PRIMARY KEY,
	stationid VARCHAR(64),
	surveytype VARCHAR(32),
	projectid VARCHAR(64),
	starttime DATE,
	countdays INTEGER,
	surveystatus INTEGER,
	previousid INTEGER,
	surveyor VARCHAR(32),
	surveydeviceid VARCHAR(255),
	surveynotes VARCHAR(255),
	surveystart DATE,
	surveyend DATE,
	surveycost DOUBLE PRECISION,
	countdata INTEGER,
	speedkph DOUBLE PRECISION,
	field_sheet BYTEA
);
CREATE INDEX idx_surveyschedule_station ON surveyschedule (stationid);

-- the published annual statistics (as the unrounded copy that StandardPsPublications2Raw creates:
-- one row a year, station, location and statistic, which an overwriting job replaces) and the jobs
-- that published them
CREATE TABLE annualstats (
	asid INTEGER NOT NULL PRIMARY KEY,
	asyear INTEGER NOT NULL,
	stationid VARCHAR(32) NOT NULL,
	locid INTEGER NOT NULL,
	asproperty VARCHAR(32) NOT NULL,
	asvalue DOUBLE PRECISION,
	asvaluenormal DOUBLE PRECISION,
	m01 DOUBLE PRECISION,
	m02 DOUBLE PRECISION,
	m03 DOUBLE PRECISION,
	m04 DOUBLE PRECISION,
	m05 DOUBLE PRECISION,
	m06 DOUBLE PRECISION,
	m07 DOUBLE PRECISION,
	m08 DOUBLE PRECISION,
	m09 DOUBLE PRECISION,
	m10 DOUBLE PRECISION,
	m11 DOUBLE PRECISION,
	m12 DOUBLE PRECISION,
	asaccuracy SMALLINT,
	ascomment VARCHAR(64),
	asjobkey VARCHAR(64) NOT NULL
);
CREATE UNIQUE INDEX annualstats_idx1 ON annualstats (asyear, stationid, locid, asproperty);
CREATE INDEX idx_annualstats_station ON annualstats (stationid);
CREATE INDEX idx_annualstats_job ON annualstats (asjobkey);

CREATE TABLE annualstatsjobs (
	asjobkey VARCHAR(64) NOT NULL PRIMARY KEY,
	aspublisheddate DATE,
	aspublishedby VARCHAR(64),
	asgroup VARCHAR(64),
	asgroupparam VARCHAR(1024)
);

-- the road segments of the section computation, current and of every year (as
-- SectionPubComputer.toSQL prints them)
CREATE TABLE segments_current (
	segment_id INTEGER NOT NULL,
	lrs_id VARCHAR(32) NOT NULL,
	lrs_id2 VARCHAR(32) NOT NULL,
	s_region VARCHAR(128),
	s_dir SMALLINT,
	s_hwyid VARCHAR(16),
	s_rfc SMALLINT,
	s_cseg_id VARCHAR(32) NOT NULL,
	s_sys SMALLINT,
	s_onsys BOOLEAN,
	s_dfo_start DOUBLE PRECISION NOT NULL,
	s_dfo_end DOUBLE PRECISION NOT NULL,
	s_description VARCHAR(255),
	aadt INTEGER,
	aadt_dhv INTEGER,
	kfactor DOUBLE PRECISION,
	dfactor DOUBLE PRECISION,
	aadt_f20 DOUBLE PRECISION,
	pctmcycles DOUBLE PRECISION,
	pctcars DOUBLE PRECISION,
	pctruck DOUBLE PRECISION,
	pctlight DOUBLE PRECISION,
	pctbus DOUBLE PRECISION,
	pctruck_single DOUBLE PRECISION,
	pctruck_single_summ DOUBLE PRECISION,
	pctruck_combo DOUBLE PRECISION,
	pctmcycles_dhv DOUBLE PRECISION,
	pctruck_dhv DOUBLE PRECISION,
	pctruck_dhv_single DOUBLE PRECISION,
	pctruck_dhv_combo DOUBLE PRECISION,
	growth DOUBLE PRECISION,
	athwld_sin DOUBLE PRECISION,
	athwld_tan DOUBLE PRECISION,
	flexk DOUBLE PRECISION,
	rigidk DOUBLE PRECISION,
	batch_id BIGINT,
	status SMALLINT,
	statuscomment VARCHAR(128),
	v_sid VARCHAR(128),
	c_sid VARCHAR(128),
	w_sid VARCHAR(128),
	v_method SMALLINT,
	c_method SMALLINT,
	w_method SMALLINT,
	CONSTRAINT segments_current_pk PRIMARY KEY (s_cseg_id)
);
CREATE UNIQUE INDEX segments_current_idx1 ON segments_current (segment_id);

-- the columns of segments_current (LIKE copies them with their NOT NULL), and the year
CREATE TABLE segments_all (
	LIKE segments_current,
	year SMALLINT NOT NULL,
	CONSTRAINT segments_all_pk PRIMARY KEY (segment_id, year)
);

-- the road network of the station road referencing
CREATE TABLE layers (
	layer_id INTEGER NOT NULL PRIMARY KEY,
	layer_type VARCHAR(32),
	layer_desc VARCHAR(255),
	layer_owner VARCHAR(64),
	layer_created TIMESTAMP
);

CREATE TABLE roads (
	road_id INTEGER NOT NULL PRIMARY KEY,
	road_name VARCHAR(255)
);

CREATE TABLE nodes (
	node_id INTEGER NOT NULL PRIMARY KEY,
	node_code INTEGER,
	gps_lat DOUBLE PRECISION,
	gps_lon DOUBLE PRECISION,
	layer_id INTEGER
);

CREATE TABLE roadlinks (
	link_id INTEGER NOT NULL PRIMARY KEY,
	node_id1 INTEGER,
	node_id2 INTEGER,
	node_id3 INTEGER,
	node_id4 INTEGER,
	length1 DOUBLE PRECISION,
	length2 DOUBLE PRECISION,
	speed1 DOUBLE PRECISION,
	speed2 DOUBLE PRECISION,
	link_desc1 VARCHAR(255),
	link_desc2 VARCHAR(255),
	road_id INTEGER,
	layer_id INTEGER
);

CREATE TABLE routes (
	route_id INTEGER NOT NULL PRIMARY KEY,
	route_type INTEGER,
	route_name VARCHAR(255),
	route_desc VARCHAR(255),
	route_owner VARCHAR(64),
	layer_id INTEGER
);

CREATE TABLE routesroadlinks (
	routeroadlinks_id INTEGER NOT NULL PRIMARY KEY,
	route_id INTEGER NOT NULL,
	link_id INTEGER NOT NULL,
	link_dir SMALLINT
);

-- the users of the outside sign-in (alias gcusers, used when the sign-in option names the database)
CREATE TABLE users (
	userid BIGINT NOT NULL PRIMARY KEY,
	email VARCHAR(255) NOT NULL,
	pwhash VARCHAR(255),
	firstname VARCHAR(64),
	lastname VARCHAR(64),
	phone1 VARCHAR(32),
	regstatus INTEGER,
	regtime TIMESTAMP,
	lastlogintime TIMESTAMP,
	taid VARCHAR(64),
	orgid BIGINT,
	salt VARCHAR(64),
	hometownid INTEGER,
	language VARCHAR(8)
);
