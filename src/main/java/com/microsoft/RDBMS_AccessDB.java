package com.microsoft;

/**
 * Microsoft Access database files, opened through java.sql.DriverManager with the UCanAccess
 * JDBC driver (io.github.spannm:ucanaccess), which must be on the class path.
 */
public final class RDBMS_AccessDB {

	private RDBMS_AccessDB() {
	}

	/**
	 * @param fileName the path of the .mdb or .accdb file
	 * @return the JDBC url that opens the file
	 */
	public static String getDriverManagerUrlFromFile(String fileName) {
		return "jdbc:ucanaccess://" + fileName.replace('\\', '/');
	}
}
