/*
 * Site settings record decoded from a Viper binary file. ViperBinaryHeader.toStation reads only
 * site_number, road_name_string, site_name_string, location_string, speed_limit_kph and
 * BaseSettings.siteId from it. The other fields are carried without use by the shown code.
 */
package com.caldelin.wim.viper;

public class ViperBinarySite extends ViperBinaryRecord {
    /**
     * Must be set before toStation runs, since its siteId is copied into the station.
     */
    public ViperBinaryBaseSettings BaseSettings;
    public int supply_voltage_dV;
    public boolean ftp_server_enabled;
    public String ntp_time_server;
    public boolean use_ntp_time_server;
    public int system_type;
    public boolean use_daylight_saving;
    public int door_switch_2_open_second;
    public int door_switch_2_open_minute;
    public int door_switch_2_open_hour;
    public int door_switch_2_open_day;
    public int door_switch_2_open_month;
    public int door_switch_2_open_year;
    public int door_switch_2_open;
    public int door_switch_open_second;
    public int door_switch_open_minute;
    public int door_switch_open_hour;
    public int door_switch_open_year;
    public int door_switch_open_day;
    public int door_switch_open_month;
    public int door_switch_1_open;
    public int max_temperature;
    public int min_temperature;
    public int cabinet_thermister;
    public int total_settings_space;
    public int total_data_space;
    public int percent_settings_free_space;
    public int percent_data_free_disk_space;
    public String time_zone_data;
    public boolean use_gps_time;
    /**
     * toStation passes this value as the speed limit, whatever speed_units holds.
     */
    public int speed_limit_kph;
    public int speed_limit_mph;
    public int speed_units;
    public String location_string;
    public String road_name_string;
    public String gps_position_string;
    public int road_type;
    /**
     * toStation and getStationID turn this into the station ID string, so 42 becomes "42".
     */
    public int site_number;
    public String site_name_string;
}
