/*
 * Keeps one JDBC connection to an embedded database and uses it to build and maintain a store of
 * devices, cassettes, levels and plates, plus plate and climate history. Connect must run first,
 * since every other method works on the connection it opens; Run then creates the tables, keys and
 * seed rows, printing and skipping any step whose object already exists. The plate methods locate
 * a position by device name, cassette number and level number, change plate_link_level, and append
 * a HISTORY row that they tie to the plate and level through history_link_plate and
 * history_link_level. The climate methods append CLIMATE_HISTORY rows, and errors are printed
 * rather than thrown, except a missing connection in Run.
 */
package com.galmefen.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * All methods share the single connection field. UnloadPlate and RemovePlate switch it out of
 * auto-commit while they run and back afterwards, while the other methods let each statement
 * commit as it runs. Nothing in the class closes the connection.
 */
public class DBDM {

	//	History Events
	private int DB_LOAD = 1;
	/**
	 * With DB_LOAD above, these codes are written to HISTORY.HISTORY_EVENT and must equal ID_EVENT
	 * values in HISTORY_EVENTS. Run inserts Load, Unload and Presence into a newly created
	 * HISTORY_EVENTS whose identity starts at 1, so they get ids 1, 2 and 3 to match.
	 */
	private int DB_UNLOAD = 2;
	private int DB_PRESENCE = 3;
	
	//	Climate Parameters
	private int DB_TEMPERATURE = 1;
	/**
	 * With DB_TEMPERATURE above, these codes go into CLIMATE_HISTORY.CLIMATE_PARAM and must match
	 * id_climate_param. Run inserts the four climate_params rows into a new table in this same
	 * order, so identities 1 to 4 line up; SaveClimateTemperature and SaveClimateHumidity write
	 * the first two.
	 */
	private int DB_HUMIDITY = 2;
	private int DB_CO2 = 3;
	private int DB_O2 = 4;
	
	/**
	 * Driver class name passed to Class.forName in Connect.
	 */
	private String DB_DRIVER;
	/**
	 * JDBC URL without attributes; Connect appends ";create=true", so a value "P" is opened as
	 * "P;create=true".
	 */
	private String DB_URL;
	
	/**
	 * Stays null until Connect succeeds. Run then fails with a NullPointerException that escapes
	 * its SQLException handler, while the other methods catch it as Exception and only print its
	 * message.
	 */
	private Connection connection = null;
	
	/**
	 * Only stores the two settings; no connection is opened until Connect is called.
	 */
	public DBDM(String DBDriver, String DBPath) {
		DB_DRIVER = DBDriver;
		DB_URL = DBPath;
	}
	
	/**
	 * Returns true once the driver class is loaded and the connection is open, and false after
	 * printing the message if either step throws. On false the connection field keeps whatever it
	 * held before.
	 */
	public boolean Connect(){
		
		try {
			// Loading the class lets a driver that registers itself in a static initializer become
			// known to DriverManager before getConnection runs.
			Class.forName(DB_DRIVER);
	
			// The ";create=true" attribute asks the driver to create the database when it does not
			// exist yet, so the first Connect on a new path yields an empty database for Run to
			// fill.
			connection = DriverManager.getConnection(DB_URL + ";create=true", null);
			
		} catch (Exception E) {
		    System.out.println(E.getMessage());
		    return false;
		}
		
		return true;
	}
	
	/**
	 * This creates the schema and seed rows. Each statement has its own try, so on an existing
	 * database the "already exists" errors are printed and the remaining steps still run. The seed
	 * inserts run only after their table was just created. Order matters: each
	 * table and its primary key must exist before a foreign key refers to it.
	 */
	public void Run() {
		
		Statement statement = null;
		PreparedStatement prepstat = null;
		ResultSet resultset = null;
		boolean isNewTable = false;	// a table's seed rows go in only when this Run created it
	
		// DEVICE_ID of the one device Run seeds; the plate and climate methods match their device
		// argument against this column. In a new DEVICES table this row gets id_device 1, which
		// the seeded CASSETTES rows reference.
		String DeviceId = "STX";
		
		// These values describe the default cassette type. They are inserted with a new table as
		// a CASSETTE_CONFIG row.
		int CassTypeNumber = 0;
		String CassTypeName = "MTP";
		int CassHeight = 560;
		int CassLevelHeight = 23;
		int CassLevelZPitch = 788;
		
		try {
			
		    System.out.println("Hello World from JavaDB!");
			
		    // This statement is created outside the step-level tries, so if it fails the outer
		    // handler prints the error and no table is touched.
		    statement = connection.createStatement();
		    
		    // Reset before each CREATE so the flag only says whether the table just handled was
		    // created by this call.
		    isNewTable = false;
		    try {
						    
			    // id_device is the numeric key used by the foreign keys; DEVICE_ID is the text
			    // name the lookups in the plate and climate methods compare with.
			    statement.execute("CREATE TABLE DEVICES "
			    		+ "(id_device SMALLINT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
			    		+ " DEVICE_ID VARCHAR(20) NOT NULL,"
			    		+ "DEVICE_INFO VARCHAR(20) NOT NULL)");
			    isNewTable = true;

			    statement.close();
			    
			} catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {

			    statement = connection.createStatement();
			    // Keys are added in their own step after creation. On a database that already has
			    // this key the step fails because the constraint exists, the error is printed, and
			    // Run moves on.
			    statement.execute("ALTER TABLE DEVICES ADD CONSTRAINT PK_DEVICES PRIMARY KEY (ID_DEVICE)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
			
			    
		    // The try statement is the whole body of the if, so the insert runs only for a DEVICES
		    // table created above.
		    if (isNewTable) try {
			    				   
			    prepstat = connection.prepareStatement("INSERT INTO DEVICES (DEVICE_ID, DEVICE_INFO) VALUES (?, ?)");
			    prepstat.setString(1, DeviceId);
			    // DEVICE_INFO is NOT NULL, so an empty string is stored rather than leaving the
			    // column out.
			    prepstat.setString(2, "");	    
			    prepstat.executeUpdate();
			    prepstat.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
					    
		    try {
		    			    	
			    statement = connection.createStatement();
			    // Command and reply log tied to a device; Run adds no seed rows and none of the
			    // methods below write to it.
			    statement.execute("CREATE TABLE LOWLEVEL_HISTORY "
			    		+ "(id_lowlevel INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
			    		+ " lowlevel_cmd VARCHAR(10) NOT NULL,"
			    		+ "lowlevel_reply VARCHAR(10) NOT NULL,"
			    		+ "lowlevel_date TIMESTAMP NOT NULL,"
			    		+ "lowlevel_device SMALLINT NOT NULL)");
			    
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
					    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE LOWLEVEL_HISTORY "
			    		+ "ADD CONSTRAINT PK_LOWLEVEL_HISTORY PRIMARY KEY (id_lowlevel)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
					    	
		    try {

			    statement = connection.createStatement();
			    // This foreign key needs PK_DEVICES from the earlier step, which is why the
			    // DEVICES key is added before any table refers to it.
			    statement.execute("ALTER TABLE LOWLEVEL_HISTORY "
			    		+ "ADD CONSTRAINT FK_LOWLEVEL_HIST_DEV FOREIGN KEY (lowlevel_device)"
			    		+ " REFERENCES DEVICES (id_device)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
					    
		    isNewTable = false;
		    try {
			    statement = connection.createStatement();
			    // Describes a cassette type; PLATES and CASSETTES both refer to its identity key.
			    statement.execute("CREATE TABLE CASSETTE_CONFIG "
			    		+ "(id_cassette_config SMALLINT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
			    		+ " TYPE_NUMBER SMALLINT DEFAULT 0 NOT NULL,"
			    		+ " TYPE_NAME VARCHAR(30) DEFAULT '' NOT NULL,"
			    		+ "CASSETTE_HEIGHT SMALLINT DEFAULT 0 NOT NULL,"
			    		+ " LEVEL_HEIGHT SMALLINT DEFAULT 0 NOT NULL,"
			    		+ " LEVEL_Z_PITCH SMALLINT DEFAULT 0 NOT NULL)");
			    isNewTable = true;
			    
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
			    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE CASSETTE_CONFIG ADD CONSTRAINT PK_CASSETTE_CONFIG "
			    		+ "PRIMARY KEY (id_cassette_config)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}

			    
		    // In a new table this row gets id_cassette_config 1, which the seeded cassettes use as
		    // CASSETTE_CONF.
		    if (isNewTable) try {
			    prepstat = connection.prepareStatement("INSERT INTO CASSETTE_CONFIG (TYPE_NUMBER, TYPE_NAME, CASSETTE_HEIGHT, LEVEL_HEIGHT, LEVEL_Z_PITCH) VALUES (?, ?, ?, ?, ?)");
			    // These numbers go into SMALLINT columns, which hold values up to 32767, so larger
			    // defaults would make this insert fail.
			    prepstat.setInt(1, CassTypeNumber);
			    prepstat.setString(2, CassTypeName);
			    prepstat.setInt(3, CassHeight);
			    prepstat.setInt(4, CassLevelHeight);
			    prepstat.setInt(5, CassLevelZPitch);
			    prepstat.executeUpdate();
			    prepstat.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}

			    
		    isNewTable = false;
		    try {
			    statement = connection.createStatement();
			    // CASSETTE_ID is the cassette number within a device, which the plate methods
			    // match as cassette_id; id_cassette is the table-wide key that LEVELS refers to.
			    statement.execute("CREATE TABLE CASSETTES "
				    		+ "(id_cassette SMALLINT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
				    		+ " CASSETTE_ID SMALLINT NOT NULL,"
				    		+ " CASSETTE_DEVICE SMALLINT NOT NULL,"
				    		+ "CASSETTE_CONF SMALLINT NOT NULL)");
			    isNewTable = true;
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
			    
		    try {
			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE CASSETTES ADD CONSTRAINT PK_CASSETTES PRIMARY KEY (id_cassette)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
						    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE CASSETTES ADD CONSTRAINT FK_CASSETTE_DEVICE "
			    		+ "FOREIGN KEY (cassette_device) REFERENCES DEVICES (id_device)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		
		    try {
			    statement = connection.createStatement();
			    // Needs PK_CASSETTE_CONFIG from the earlier step to exist.
			    statement.execute("ALTER TABLE CASSETTES ADD CONSTRAINT FK_CASSETTE_CONFIG "
			    		+ "FOREIGN KEY (cassette_conf) REFERENCES CASSETTE_CONFIG (id_cassette_config)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}

		    
		    // Seeds cassette numbers 1 to 10 on device 1 with config 1. In a new table their
		    // identities also come out as 1 to 10, which the LEVELS seeding relies on when it
		    // writes its loop counter straight into LEVEL_CASSETTE. Each insert commits alone, so
		    // if insert 4 fails, rows 1 to 3 stay and the loop ends.
		    if (isNewTable) try {
			    for (int i = 1; i <= 10; i++) {
				    prepstat = connection.prepareStatement("INSERT INTO CASSETTES (CASSETTE_ID, CASSETTE_DEVICE, CASSETTE_CONF) VALUES (?, ?, ?)");
				    prepstat.setInt(1, i);
				    prepstat.setInt(2, 1);
				    prepstat.setInt(3, 1);
				    prepstat.executeUpdate();
				    prepstat.close();
			    }
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    
		    isNewTable = false;
		    try {
			    statement = connection.createStatement();
			    // Lookup table of measured quantities and units that CLIMATE_HISTORY.CLIMATE_PARAM
			    // refers to.
			    statement.execute("CREATE TABLE climate_params "
				    		+ "(id_climate_param SMALLINT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
				    		+ " CLIMATE_NAME VARCHAR(20) NOT NULL,"
				    		+ "CLIMATE_UNIT VARCHAR(5) NOT NULL)");
				    isNewTable = true;
				    
				    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
					    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE climate_params ADD CONSTRAINT PK_climate_params PRIMARY KEY (id_climate_param)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
			
			    
		    // The four inserts share one try, so a failure stops the remaining ones; done in full,
		    // ids 1 to 4 match DB_TEMPERATURE, DB_HUMIDITY, DB_CO2 and DB_O2.
		    if (isNewTable) try {
			    				   
			    prepstat = connection.prepareStatement("INSERT INTO climate_params (CLIMATE_NAME, CLIMATE_UNIT) VALUES (?, ?)");
			    prepstat.setString(1, "Temperature");
			    prepstat.setString(2, "°C");	    
			    prepstat.executeUpdate();
			    prepstat.close();
			    
			    prepstat = connection.prepareStatement("INSERT INTO climate_params (CLIMATE_NAME, CLIMATE_UNIT) VALUES (?, ?)");
			    prepstat.setString(1, "Humidity");
			    prepstat.setString(2, "%");	    
			    prepstat.executeUpdate();
			    prepstat.close();
			    
			    prepstat = connection.prepareStatement("INSERT INTO climate_params (CLIMATE_NAME, CLIMATE_UNIT) VALUES (?, ?)");
			    prepstat.setString(1, "C02");
			    prepstat.setString(2, "%");	    
			    prepstat.executeUpdate();
			    prepstat.close();
			    
			    prepstat = connection.prepareStatement("INSERT INTO climate_params (CLIMATE_NAME, CLIMATE_UNIT) VALUES (?, ?)");
			    prepstat.setString(1, "O2");
			    prepstat.setString(2, "%");	    
			    prepstat.executeUpdate();
			    prepstat.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
					    
		    
		    try {
			    statement = connection.createStatement();
			    // CLIMATE_VALUE is NUMERIC(5,2): five digits with two after the point, so the
			    // largest storable magnitude is 999.99 and a reading of 1000 does not fit.
			    statement.execute("CREATE TABLE CLIMATE_HISTORY "
				    		+ "(id_climate_history INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
				    		+ " CLIMATE_VALUE NUMERIC(5,2) DEFAULT 0 NOT NULL,"
				    		+ " CLIMATE_DATE TIMESTAMP NOT NULL,"
				    		+ "CLIMATE_PARAM SMALLINT NOT NULL,"
				    		+ " CLIMATE_DEVICE SMALLINT NOT NULL)");
			    
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
			    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE CLIMATE_HISTORY "
			    		+ "ADD CONSTRAINT PK_CLIMATE_HISTORY PRIMARY KEY (id_climate_history)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE CLIMATE_HISTORY "
			    		+ "ADD CONSTRAINT FK_CLIMATE_HISTORY_DEV FOREIGN KEY (CLIMATE_DEVICE)"
			    		+ " REFERENCES DEVICES (id_device)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
			    
		    
		    // References climate_params, so a CLIMATE_PARAM value without a matching row is
		    // refused.
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE CLIMATE_HISTORY "
						+ "ADD CONSTRAINT FK_CLIMATE_HISTORY_PARAM FOREIGN KEY (CLIMATE_PARAM)"
						+ " REFERENCES climate_params (id_climate_param)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
			    
		    
		    isNewTable = false;
		    try {
			    statement = connection.createStatement();
			    // LEVEL_ID is the level number within a cassette, LEVEL_CASSETTE holds
			    // id_cassette, and LEVEL_DEVICE carries the running level number filled in below
			    // and has no foreign key.
			    statement.execute("CREATE TABLE LEVELS "
				    		+ "(id_level SMALLINT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
				    		+ " LEVEL_CASSETTE SMALLINT NOT NULL,"
				    		+ " LEVEL_ID SMALLINT NOT NULL,"
				    		+ "LEVEL_DEVICE SMALLINT NOT NULL)");
			    isNewTable = true;
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {
			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE LEVELS ADD CONSTRAINT PK_LEVEL PRIMARY KEY (id_level)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
			    
		    try {

			    statement = connection.createStatement();
			    // Points at id_cassette, the table-wide key, not at the per-device CASSETTE_ID
			    // number.
			    statement.execute("ALTER TABLE LEVELS ADD CONSTRAINT FK_LEVEL_CASSETTE "
			    		+ "FOREIGN KEY (level_cassette) REFERENCES cassettes (id_cassette)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}

		    
		    // Seeds 10 cassettes times 22 levels, 220 rows. devlvl counts across cassettes:
		    // cassette 2, level 1 gives 23 and cassette 10, level 22 gives 220. In a new table
		    // id_level follows the same order, so id_level equals (cassette - 1) * 22 + level.
		    if (isNewTable) try {
			    int devlvl = 0;
			    for (int cass = 1; cass <= 10; cass++) {
				    for (int lvl = 1; lvl <= 22; lvl++) {
				    	devlvl++;
					    prepstat = connection.prepareStatement("INSERT INTO LEVELS (LEVEL_CASSETTE, LEVEL_ID, LEVEL_DEVICE) VALUES (?, ?, ?)");
					    prepstat.setInt(1, cass);
					    prepstat.setInt(2, lvl);
					    prepstat.setInt(3, devlvl);
					    prepstat.executeUpdate();
					    prepstat.close();
				    }
			    }
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    
		    try {
				    	
			    statement = connection.createStatement();
			    // plate_BC holds the barcode that SetPlateBCR writes, at most 15 characters;
			    // plate_conf is required and must match a CASSETTE_CONFIG row. New plates are
			    // inserted with only plate_conf, so the other columns take their empty-string
			    // defaults.
			    statement.execute("CREATE TABLE PLATES "
			    		+ "(id_plate INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
			    		+ " plate_BC VARCHAR(15) DEFAULT '' NOT NULL,"
			    		+ "plate_UID VARCHAR(15) DEFAULT '' NOT NULL,"
			    		+ "plate_conf SMALLINT NOT NULL,"
			    		+ "plate_mater VARCHAR(15) DEFAULT '' NOT NULL,"
			    		+ "plate_info VARCHAR(100) DEFAULT '' NOT NULL)");
			    
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
					    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE PLATES "
			    		+ "ADD CONSTRAINT PK_PLATE PRIMARY KEY (id_plate)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
					    	
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE PLATES "
			    		+ "ADD CONSTRAINT FK_PLATES_CONFIG FOREIGN KEY (plate_conf)"
			    		+ " REFERENCES CASSETTE_CONFIG (id_cassette_config)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    
		    try {
			    
			    statement = connection.createStatement();
			    // This link table has no primary or unique key, so the schema alone does not stop
			    // one level from holding several plate rows or one plate from being linked to
			    // several levels.
			    statement.execute("CREATE TABLE PLATE_LINK_LEVEL "
			    		+ "(LINK_PLATE INTEGER NOT NULL,"
			    		+ "LINK_LEVEL SMALLINT NOT NULL)");
			    
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE PLATE_LINK_LEVEL "
			    		+ "ADD CONSTRAINT FK_P_L_LEVEL FOREIGN KEY (LINK_LEVEL)"
			    		+ " REFERENCES LEVELS (id_level)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
					    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE PLATE_LINK_LEVEL "
			    		+ "ADD CONSTRAINT FK_P_L_PLATE FOREIGN KEY (LINK_PLATE)"
			    		+ " REFERENCES PLATES (id_plate)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    
		    
		    isNewTable = false;
		    try {
			    
			    statement = connection.createStatement();
			    // Event code table; every HISTORY row must refer to one of its ids.
			    statement.execute("CREATE TABLE HISTORY_EVENTS "
			    		+ "(ID_EVENT SMALLINT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
			    		+ " EVENT_NAME VARCHAR(15) DEFAULT '' NOT NULL)");
			    isNewTable = true;
			    
			    statement.close();
			    
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {
			    
			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE HISTORY_EVENTS "
			    		+ "ADD CONSTRAINT PK_HISTORY_EVENT PRIMARY KEY (ID_EVENT)");
			    
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    // Insertion order fixes the ids that the DB_LOAD, DB_UNLOAD and DB_PRESENCE fields
		    // assume.
		    if (isNewTable) try {
			    prepstat = connection.prepareStatement("INSERT INTO HISTORY_EVENTS (EVENT_NAME) VALUES (?)");
			    prepstat.setString(1, "Load");
			    prepstat.executeUpdate();
			    prepstat.close();
			    prepstat = connection.prepareStatement("INSERT INTO HISTORY_EVENTS (EVENT_NAME) VALUES (?)");
			    prepstat.setString(1, "Unload");
			    prepstat.executeUpdate();
			    prepstat.close();
			    prepstat = connection.prepareStatement("INSERT INTO HISTORY_EVENTS (EVENT_NAME) VALUES (?)");
			    prepstat.setString(1, "Presence");
			    prepstat.executeUpdate();
			    prepstat.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {
			    
			    statement = connection.createStatement();
			    // One row per recorded event with its time and event code; the plate and level it
			    // concerns are stored in the two link tables created after it.
			    statement.execute("CREATE TABLE HISTORY "
			    		+ "(id_history INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
			    		+ " history_date TIMESTAMP NOT NULL,"
			    		+ "HISTORY_EVENT SMALLINT NOT NULL)");
			    
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE HISTORY "
			    		+ "ADD CONSTRAINT PK_HISTORY PRIMARY KEY (id_history)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
					    
		    try {
			    statement = connection.createStatement();
			    // Under the name FK_H_L_PLATE this ties HISTORY_EVENT to HISTORY_EVENTS.ID_EVENT,
			    // so only codes present there can be recorded.
			    statement.execute("ALTER TABLE HISTORY ADD CONSTRAINT FK_H_L_PLATE "
			    		+ "FOREIGN KEY (HISTORY_EVENT) REFERENCES HISTORY_EVENTS (ID_EVENT)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {
			    
			    statement = connection.createStatement();
			    statement.execute("CREATE TABLE HISTORY_LINK_LEVEL "
			    		+ "(LINK_HISTORY INTEGER NOT NULL,"
			    		+ "LINK_LEVEL SMALLINT NOT NULL)");
			    
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {

			    statement = connection.createStatement();
			    // Because of this key and FK_H_L_HISTORY, a link row with level 0 or history 0 is
			    // refused. The transactional methods depend on that to roll back when a lookup
			    // found nothing.
			    statement.execute("ALTER TABLE HISTORY_LINK_LEVEL "
			    		+ "ADD CONSTRAINT FK_H_L_LEVEL FOREIGN KEY (LINK_LEVEL)"
			    		+ " REFERENCES LEVELS (ID_LEVEL)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE HISTORY_LINK_LEVEL "
			    		+ "ADD CONSTRAINT FK_H_L_HISTORY FOREIGN KEY (LINK_HISTORY)"
			    		+ " REFERENCES HISTORY (ID_HISTORY)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    
		    
		    try {
			    
			    statement = connection.createStatement();
			    // Its LINK_PLATE key makes an insert with plate 0 fail, which is what stops
			    // UnloadPlate when no plate was found.
			    statement.execute("CREATE TABLE HISTORY_LINK_PLATE "
			    		+ "(LINK_HISTORY INTEGER NOT NULL,"
			    		+ "LINK_PLATE INTEGER NOT NULL)");
			    
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE HISTORY_LINK_PLATE "
			    		+ "ADD CONSTRAINT FK_H_P_PLATE FOREIGN KEY (LINK_PLATE)"
			    		+ " REFERENCES PLATES (ID_PLATE)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    
		    try {

			    statement = connection.createStatement();
			    statement.execute("ALTER TABLE HISTORY_LINK_PLATE "
			    		+ "ADD CONSTRAINT FK_H_P_HISTORY FOREIGN KEY (LINK_HISTORY)"
			    		+ " REFERENCES HISTORY (ID_HISTORY)");
			    statement.close();
		    } catch (SQLException ignored) {System.err.println(ignored.getMessage());}
		    

	       
		} catch (SQLException E) {
		    // Only the createStatement before the first step can reach this handler, since every
		    // later step catches its own SQLException.
		    System.out.println(E.getMessage());
		}
	}

	/**
	 * Creates a new plate at the position given by device name, cassette number and level number,
	 * and records a Load event for it. Statements commit one by one, so a failure partway leaves
	 * the earlier rows in place. No check is made for a plate already linked at that level.
	 */
	public void LoadPlate(String Dev, int id_cass, int id_lvl) {

		int id_plate = 0;
		int plt_conf = 0;
		int id_level = 0;
		int id_history = 0;
		
		String SQLVal = "";
		PreparedStatement prepstat = null;
		ResultSet resultset = null;
		
		try {
			// If the position does not exist, plt_conf stays 0, the PLATES insert below fails its
			// foreign key, and nothing is written.
			SQLVal = "SELECT id_cassette_config FROM levels, cassettes, cassette_config, devices "
					+ "WHERE level_id=? AND level_cassette=id_cassette AND cassette_conf=id_cassette_config AND id_device=cassette_device AND device_id=? AND cassette_id=?";
			prepstat = connection.prepareStatement(SQLVal);
			
			prepstat.setInt(1, id_lvl);
			prepstat.setString(2, Dev);
			prepstat.setInt(3, id_cass);
			
			resultset = prepstat.executeQuery();
			if (resultset.next()) {plt_conf = resultset.getInt("id_cassette_config");}
	
			resultset.close();
			prepstat.close();
			
			// Converts the position to the table-wide id_level; with seeded data, cassette 3,
			// level 5 gives (3 - 1) * 22 + 5 = 49.
			SQLVal = "SELECT id_level FROM levels, cassettes, devices WHERE level_id=? AND level_cassette=id_cassette  AND id_device=cassette_device AND device_id=? AND cassette_id=? ";
			prepstat = connection.prepareStatement(SQLVal);
	
			prepstat.setInt(1, id_lvl);
			prepstat.setString(2, Dev);
			prepstat.setInt(3, id_cass);
	
			resultset = prepstat.executeQuery();
			if (resultset.next()) {id_level = resultset.getInt("id_level");}
	
			resultset.close();
			prepstat.close();
			
			SQLVal = "INSERT INTO plates (plate_conf) VALUES (?)";
			prepstat = connection.prepareStatement(SQLVal);
	
			prepstat.setInt(1, plt_conf);
	
			prepstat.executeUpdate();
			prepstat.close();
			
			// The highest id_plate is taken as the plate just inserted, which holds only while no
			// other connection inserts a plate between the two statements.
			SQLVal = "SELECT max(id_plate) as ttt FROM plates";
			prepstat = connection.prepareStatement(SQLVal);
	
			resultset = prepstat.executeQuery();
			if (resultset.next()) {id_plate = resultset.getInt(1);}
	
			resultset.close();
			prepstat.close();
			
			SQLVal = "INSERT INTO plate_link_level (link_level, link_plate) VALUES (?, ?)";
			prepstat = connection.prepareStatement(SQLVal);
	
			prepstat.setInt(1, id_level);
			prepstat.setInt(2, id_plate);
	
			prepstat.executeUpdate();
			prepstat.close();
			
			// The database supplies the timestamp, so all events share its clock.
			SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
			prepstat = connection.prepareStatement(SQLVal);
			prepstat.setInt(1, DB_LOAD);
			prepstat.executeUpdate();
			prepstat.close();

			// Filtering on the event code returns the newest Load row, the one inserted just
			// above, under the same condition as the max(id_plate) lookup.
			SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
			prepstat = connection.prepareStatement(SQLVal);
			prepstat.setInt(1, DB_LOAD);
			resultset = prepstat.executeQuery();
			
			if (resultset.next()) {id_history = resultset.getInt(1);}
			resultset.close();
			prepstat.close();
			
			// Ties the history row to both the plate and the level so either can be traced later.
			SQLVal = "INSERT INTO history_link_plate (link_history, link_plate) VALUES (?, ?)";
			prepstat = connection.prepareStatement(SQLVal);
	
			prepstat.setInt(1, id_history);
			prepstat.setInt(2, id_plate);
	
			prepstat.executeUpdate();
			prepstat.close();
			
			SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
			prepstat = connection.prepareStatement(SQLVal);
	
			prepstat.setInt(1, id_history);
			prepstat.setInt(2, id_level);
	
			prepstat.executeUpdate();
			prepstat.close();
		

		} catch (Exception E) {
		    System.out.println(E.getMessage());
		}
		
	}

	/**
	 * Removes the link between a level and the plate on it and records an Unload event tied to
	 * both. The PLATES row is kept, so the plate's earlier history stays reachable.
	 */
	public void UnloadPlate(String DevVal, int id_cass, int id_lvl) {
		
		int plt_id = 0;
		int lvl_id = 0;
		int id_history = 0;
		
		String SQLVal = "";
		PreparedStatement prepstat = null;
		ResultSet resultset = null;
		
		// If no plate is linked at the location, lvl_id and plt_id stay 0. The delete then removes
		// nothing and the HISTORY row is still written, but the history_link_plate insert fails
		// its foreign key on 0. The steps run as one transaction, so that HISTORY row is rolled
		// back.
		try {
			// With auto-commit off, everything up to the commit below becomes visible together or,
			// after an exception, is undone by the rollback.
			connection.setAutoCommit(false);
			
			// Finds the plate through its link row; if several plates are linked at the level,
			// only the first row returned is used.
			SQLVal = "SELECT id_level, id_plate "
					+ "FROM devices, cassettes, levels, plate_link_level, plates  "
					+ "WHERE id_device=cassette_device AND id_cassette=level_cassette AND link_level=id_level AND link_plate=id_plate  AND device_id=? AND cassette_id=? AND level_id=?";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setString(1, DevVal);
			prepstat.setInt(2, id_cass);
			prepstat.setInt(3, id_lvl);

			resultset = prepstat.executeQuery();
			if (resultset.next()) {
				lvl_id = resultset.getInt(1);
				plt_id = resultset.getInt(2);
			}

			resultset.close();
			prepstat.close();

			// Only the link row for this pair is removed; the plate and level rows remain.
			SQLVal = "DELETE FROM plate_link_level WHERE link_level=? AND link_plate=?";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setInt(1, lvl_id);
			prepstat.setInt(2, plt_id);

			prepstat.executeUpdate();
			prepstat.close();

			SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
			prepstat = connection.prepareStatement(SQLVal);
			prepstat.setInt(1, DB_UNLOAD);
			prepstat.executeUpdate();
			prepstat.close();

			SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
			prepstat = connection.prepareStatement(SQLVal);
			prepstat.setInt(1, DB_UNLOAD);
			resultset = prepstat.executeQuery();

			if (resultset.next()) {
				id_history = resultset.getInt(1);
			}
			resultset.close();
			prepstat.close();

			SQLVal = "INSERT INTO history_link_plate (link_history, link_plate) VALUES (?, ?)";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setInt(1, id_history);
			prepstat.setInt(2, plt_id);

			prepstat.executeUpdate();
			prepstat.close();

			SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setInt(1, id_history);
			prepstat.setInt(2, lvl_id);

			prepstat.executeUpdate();
			prepstat.close();
			connection.commit();
			// Auto-commit is restored because the other methods on this shared connection rely on
			// each statement committing by itself.
			connection.setAutoCommit(true);
			
		} catch (Exception E) {
		    System.out.println(E.getMessage());
		    // A failure while rolling back or restoring auto-commit is ignored; the first error
		    // has been printed already.
		    try {connection.rollback(); connection.setAutoCommit(true);} catch (Exception ignored) {}
		}
		
	}

	/**
	 * Moves a plate. The S_ parameters name the source and the T_ parameters the target, each as
	 * device name, cassette number (Slot) and level number. With seeded data, moving from cassette
	 * 1, level 1 to cassette 2, level 3 unlinks id_level 1 and links id_level 25.
	 */
	public void RemovePlate(String S_Dev, int S_Slot, int S_Level, String T_Dev, int T_Slot, int T_Level) {
		
		int id_src_plate = 0;
		int id_src_level = 0;
		int id_trg_level = 0;
		int id_history = 0;
		
		String SQLVal = "";
		PreparedStatement prepstat = null;
		ResultSet resultset = null;
		
		// This moves a plate from source to target. It logs an Unload event for the source level,
		// then a Load event for the target level. The target level is looked up first but used
		// last. If it is not found, id_trg_level is 0 and the relink fails its foreign key. The
		// steps run as one transaction, so the unlink and the unload are then rolled back.
		try {
			connection.setAutoCommit(false);
			
			// The target is only resolved to an id; whether a plate already sits there is not
			// checked.
			SQLVal = "SELECT id_level FROM levels, cassettes, devices WHERE level_id=? AND level_cassette=id_cassette AND id_device=cassette_device AND device_id=? AND cassette_id=? ";
			prepstat = connection.prepareStatement(SQLVal);
			
			prepstat.setInt(1, T_Level);
			prepstat.setString(2, T_Dev);
			prepstat.setInt(3, T_Slot);
			
			resultset = prepstat.executeQuery();
			if (resultset.next()) { id_trg_level = resultset.getInt(1); }
	
			resultset.close();
			prepstat.close();

			// If no plate is linked at the source, id_src_plate stays 0 and the first
			// history_link_plate insert fails, rolling back the Unload row.
			SQLVal = "SELECT id_level, id_plate "
					+ "FROM devices, cassettes, levels, plate_link_level, plates "
					+ "WHERE id_device=cassette_device AND id_cassette=level_cassette AND link_level=id_level AND link_plate=id_plate AND device_id=? AND cassette_id=? AND level_id=?";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setString(1, S_Dev);
			prepstat.setInt(2, S_Slot);
			prepstat.setInt(3, S_Level);

			resultset = prepstat.executeQuery();
			if (resultset.next()) {
				id_src_level = resultset.getInt(1);
				id_src_plate = resultset.getInt(2);
			}

			resultset.close();
			prepstat.close();

			SQLVal = "DELETE FROM plate_link_level WHERE link_level=? AND link_plate=?";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setInt(1, id_src_level);
			prepstat.setInt(2, id_src_plate);

			prepstat.executeUpdate();
			prepstat.close();

			SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
			prepstat = connection.prepareStatement(SQLVal);
			prepstat.setInt(1, DB_UNLOAD);
			prepstat.executeUpdate();
			prepstat.close();

			SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
			prepstat = connection.prepareStatement(SQLVal);
			prepstat.setInt(1, DB_UNLOAD);
			resultset = prepstat.executeQuery();

			if (resultset.next()) {
				id_history = resultset.getInt(1);
			}
			resultset.close();
			prepstat.close();

			SQLVal = "INSERT INTO history_link_plate (link_history, link_plate) VALUES (?, ?)";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setInt(1, id_history);
			prepstat.setInt(2, id_src_plate);

			prepstat.executeUpdate();
			prepstat.close();

			SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setInt(1, id_history);
			prepstat.setInt(2, id_src_level);

			prepstat.executeUpdate();
			prepstat.close();

			// The plate keeps its id and config; only its level link changes.
			SQLVal = "INSERT INTO plate_link_level (link_level, link_plate) VALUES (?, ?)";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setInt(1, id_trg_level);
			prepstat.setInt(2, id_src_plate);

			prepstat.executeUpdate();
			prepstat.close();
			
			SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
			prepstat = connection.prepareStatement(SQLVal);
			prepstat.setInt(1, DB_LOAD);
			prepstat.executeUpdate();
			prepstat.close();

			// Now filtered by DB_LOAD, so id_history is replaced by the Load row's id rather than
			// the Unload one.
			SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
			prepstat = connection.prepareStatement(SQLVal);
			prepstat.setInt(1, DB_LOAD);
			resultset = prepstat.executeQuery();

			if (resultset.next()) {
				id_history = resultset.getInt(1);
			}
			resultset.close();
			prepstat.close();

			SQLVal = "INSERT INTO history_link_plate (link_history, link_plate) VALUES (?, ?)";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setInt(1, id_history);
			prepstat.setInt(2, id_src_plate);

			prepstat.executeUpdate();
			prepstat.close();

			SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
			prepstat = connection.prepareStatement(SQLVal);

			prepstat.setInt(1, id_history);
			prepstat.setInt(2, id_trg_level);

			prepstat.executeUpdate();
			prepstat.close();
			// Both events and the relink become visible together only at this commit.
			connection.commit();
			connection.setAutoCommit(true);
			
		} catch (Exception E) {
		    System.out.println(E.getMessage());
		    try {connection.rollback(); connection.setAutoCommit(true);} catch (Exception ignored) {}
		}
	}

	/**
	 * Returns true when at least one plate is linked at the given position. It also returns false
	 * after printing the error when a query fails, so an error looks like an empty level.
	 */
	public boolean CheckIsPlatePresence(String DevVal, int id_cass, int id_lvl) {
		
		boolean IsExists = false;
		
		try {
		
			String SQLVal = "SELECT id_plate "
					+ "FROM devices, cassettes, levels, plate_link_level, plates "
					+ "WHERE id_device=cassette_device AND id_cassette=level_cassette AND link_level=id_level AND link_plate=id_plate AND device_id=? AND cassette_id=? AND level_id=?";
			PreparedStatement prepstat = connection.prepareStatement(SQLVal);

			prepstat.setString(1, DevVal);
			prepstat.setInt(2, id_cass);
			prepstat.setInt(3, id_lvl);

			ResultSet resultset = prepstat.executeQuery();

			// Draining the rows sets the flag on the first and keeps it; two linked plates still
			// give true.
			while (resultset.next()) {IsExists = true;}

			resultset.close();
			prepstat.close();
			
		} catch (Exception E) {
		    System.out.println(E.getMessage());
		}
		
		return IsExists;
	}

	/**
	 * Records a temperature reading against the named device with the current database time.
	 */
	public void SaveClimateTemperature(String DevId, float valT) {
		
		int idDev = 0;
		
		try {
		
			// An unknown device name leaves idDev at 0, so the insert below fails
			// FK_CLIMATE_HISTORY_DEV, the message is printed, and no reading is stored.
			String SQLVal = "SELECT id_device FROM devices WHERE device_id=?";
			PreparedStatement prepstat = connection.prepareStatement(SQLVal);
			
			prepstat.setString(1, DevId);
			
			ResultSet resultset = prepstat.executeQuery();
			if (resultset.next()) {idDev = resultset.getInt(1);}
			
			resultset.close();
			prepstat.close();
			
			SQLVal = "INSERT INTO CLIMATE_HISTORY (CLIMATE_VALUE, CLIMATE_DATE, CLIMATE_PARAM, CLIMATE_DEVICE) VALUES (?, current_timestamp,?,?)";
			prepstat = connection.prepareStatement(SQLVal);
			
			// The float is converted into NUMERIC(5,2), so a magnitude of 1000 or more makes the
			// insert fail.
			prepstat.setFloat(1, valT);
			prepstat.setInt(2, DB_TEMPERATURE);
			prepstat.setInt(3, idDev);
			
			prepstat.executeUpdate();
			prepstat.close();

		} catch (Exception E) {
		    System.out.println(E.getMessage());

		}
		
	}

	/**
	 * Same steps as SaveClimateTemperature, with the reading stored under DB_HUMIDITY.
	 */
	public void SaveClimateHumidity(String DevId, float valH) {
		
		int idDev = 0;
		
		try {
		
			String SQLVal = "SELECT id_device FROM devices WHERE device_id=?";
			PreparedStatement prepstat = connection.prepareStatement(SQLVal);
			
			prepstat.setString(1, DevId);
			
			ResultSet resultset = prepstat.executeQuery();
			if (resultset.next()) {idDev = resultset.getInt(1);}
			
			resultset.close();
			prepstat.close();
			
			SQLVal = "INSERT INTO CLIMATE_HISTORY (CLIMATE_VALUE, CLIMATE_DATE, CLIMATE_PARAM, CLIMATE_DEVICE) VALUES (?, current_timestamp,?,?)";
			prepstat = connection.prepareStatement(SQLVal);
			
			prepstat.setFloat(1, valH);
			prepstat.setInt(2, DB_HUMIDITY);
			prepstat.setInt(3, idDev);
			
			prepstat.executeUpdate();
			prepstat.close();

		} catch (Exception E) {
		    System.out.println(E.getMessage());

		}
		
	}

	/**
	 * Reconciles a presence signal with the stored links at a position: pres true means a plate is
	 * seen there. Present with a known plate logs Presence for it; present without one creates a
	 * plate first; absent with a known plate unlinks it; absent without one only logs. Every
	 * branch writes a Presence event, and statements commit one by one.
	 */
	public void SetPlatePresence(String DevVal, boolean pres, int id_cass, int id_lvl) {
		
		boolean IsPP = false;
		
		int id_level = 0;
		int id_plate = 0;
		int id_history = 0;
		int plt_conf =0;
		
		try {
			
			// The inner joins require the position to exist; the left joins still return a row
			// when no plate is linked, with id_plate as SQL NULL.
			String SQLVal = "SELECT id_plate, id_level, plate_bc "
					+ "FROM devices "
					+ "INNER JOIN cassettes ON id_device=cassette_device "
					+ "AND cassette_id=? INNER JOIN levels ON id_cassette=level_cassette AND level_id=? "
					+ "LEFT JOIN plate_link_level ON link_level=id_level "
					+ "LEFT JOIN plates ON link_plate=id_plate WHERE device_id=? ";
			PreparedStatement prepstat = connection.prepareStatement(SQLVal);
	
			prepstat.setInt(1, id_cass);
			prepstat.setInt(2, id_lvl);
			prepstat.setString(3, DevVal);
	
			ResultSet resultset = prepstat.executeQuery();
			
			if (resultset.next()) { 
				
				// getInt returns 0 for SQL NULL, so a value above 0 is the test for a linked
				// plate.
				if (resultset.getInt("id_plate") > 0) {
					IsPP = true;
					id_plate = resultset.getInt("id_plate");
				} 
				// If the position does not exist, no row comes back and id_level stays 0. In the
				// branches that only log, the HISTORY row is then committed before its level link
				// fails the foreign key.
				id_level = resultset.getInt("id_level");
			}
	
			resultset.close();
			prepstat.close();

			if (pres) {

				// A plate is already recorded, so only the sighting is logged, with links to plate
				// and level.
				if (IsPP) {

					SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					resultset = prepstat.executeQuery();

					if (resultset.next()) {
						id_history = resultset.getInt(1);
					}
					resultset.close();
					prepstat.close();

					SQLVal = "INSERT INTO history_link_plate (link_history, link_plate) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_plate);

					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_level);

					prepstat.executeUpdate();
					prepstat.close();

				} else {

					
					// Same plate creation as LoadPlate, but the event written afterwards is
					// Presence, not Load.
					SQLVal = "SELECT id_cassette_config FROM levels, cassettes, cassette_config, devices "
							+ "WHERE level_id=? AND level_cassette=id_cassette AND cassette_conf=id_cassette_config AND id_device=cassette_device AND device_id=? AND cassette_id=?";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_lvl);
					prepstat.setString(2, DevVal);
					prepstat.setInt(3, id_cass);

					resultset = prepstat.executeQuery();

					if (resultset.next()) {
						plt_conf = resultset.getInt("id_cassette_config");
					}
					resultset.close();
					prepstat.close();
					
					SQLVal = "INSERT INTO plates (plate_conf) VALUES (?)";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, plt_conf);

					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "SELECT max(id_plate) as ttt FROM plates";
					prepstat = connection.prepareStatement(SQLVal);

					resultset = prepstat.executeQuery();

					if (resultset.next()) {
						id_plate = resultset.getInt(1);
					}
					resultset.close();
					prepstat.close();
					
					SQLVal = "INSERT INTO plate_link_level (link_level, link_plate) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_level);
					prepstat.setInt(2, id_plate);

					prepstat.executeUpdate();
					prepstat.close();
					
					SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					resultset = prepstat.executeQuery();

					if (resultset.next()) {
						id_history = resultset.getInt(1);
					}
					resultset.close();
					prepstat.close();

					SQLVal = "INSERT INTO history_link_plate (link_history, link_plate) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_plate);

					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_level);

					prepstat.executeUpdate();
					prepstat.close();

					
				}
				
			} else {
				
				// The plate row is kept and only unlinked; the history row is linked to the level
				// alone because the plate is no longer there.
				if (IsPP) {

					SQLVal = "DELETE FROM plate_link_level WHERE link_level=? AND link_plate=?";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_level);
					prepstat.setInt(2, id_plate);

					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					resultset = prepstat.executeQuery();

					if (resultset.next()) {
						id_history = resultset.getInt(1);
					}
					resultset.close();
					prepstat.close();

					SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_level);

					prepstat.executeUpdate();
					prepstat.close();

				} else {

					// Logs that the position was checked and found empty, with no change to the
					// links.
					SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					resultset = prepstat.executeQuery();

					if (resultset.next()) {
						id_history = resultset.getInt(1);
					}
					resultset.close();
					prepstat.close();

					// No plate stands here, so only the level is linked to the history row.
					SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_level);

					prepstat.executeUpdate();
					prepstat.close();

			
				}
			}

			
		} catch (Exception E) {
		    System.out.println(E.getMessage());

		}
		
	}

	/**
	 * Applies a barcode reading to a position. "NO PLATE" in any letter case means the reader saw
	 * nothing: a linked plate is then unlinked, otherwise the empty reading is only logged. Any
	 * other value updates the linked plate's barcode or creates a new plate carrying it, and each
	 * case writes a Presence event.
	 */
	public void SetPlateBCR(String DevVal, String BCRVal, int id_cass, int id_lvl) {
		
		int id_plate = 0;
		int id_level = 0;
		boolean IsPP = false;
		int id_history = 0;
		int plt_conf = 0;
		String old_bcrval = "";
		
		try {
			
			// Same position query as SetPlatePresence; here plate_bc is read too, to compare with
			// the new reading.
			String SQLVal = "SELECT id_plate, id_level, plate_bc "
					+ "FROM devices "
					+ "INNER JOIN cassettes ON id_device=cassette_device "
					+ "AND cassette_id=? INNER JOIN levels ON id_cassette=level_cassette AND level_id=? "
					+ "LEFT JOIN plate_link_level ON link_level=id_level "
					+ "LEFT JOIN plates ON link_plate=id_plate WHERE device_id=? ";
			PreparedStatement prepstat = connection.prepareStatement(SQLVal);
	
			prepstat.setInt(1, id_cass);
			prepstat.setInt(2, id_lvl);
			prepstat.setString(3, DevVal);
	
			ResultSet resultset = prepstat.executeQuery();
			
			if (resultset.next()) { 
				
				if (resultset.getInt("id_plate") > 0) {
					IsPP = true;
					id_plate = resultset.getInt("id_plate");
					// plate_bc is NOT NULL with an empty-string default, so old_bcrval is a
					// string, empty for a plate never read.
					old_bcrval = resultset.getString("plate_bc");
				}
				id_level = resultset.getInt("id_level");
			}
			
			resultset.close();
			prepstat.close();
			
			if (IsPP) {
				
				// The check ignores letter case, so "No Plate" matches as well. A null BCRVal
				// throws here, before any write, and the error is printed.
				if (BCRVal.toUpperCase().equals("NO PLATE")){
				
					SQLVal = "DELETE FROM plate_link_level WHERE link_level=? AND link_plate=?";
					prepstat = connection.prepareStatement(SQLVal);
	
					prepstat.setInt(1, id_level);
					prepstat.setInt(2, id_plate);
	
					prepstat.executeUpdate();
					prepstat.close();
	
					SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					prepstat.executeUpdate();
					prepstat.close();
	
					SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					resultset = prepstat.executeQuery();
	
					if (resultset.next()) {
						id_history = resultset.getInt(1);
					}
					resultset.close();
					prepstat.close();
	
					SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);
	
					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_level);
	
					prepstat.executeUpdate();
					prepstat.close();
					
				} else {
					
					// This comparison is case-sensitive, unlike the NO PLATE check, so "abc"
					// replaces a stored "ABC". The history rows below are written whether or not
					// the value changed.
					if (!BCRVal.equals(old_bcrval)) {						
						// plate_bc is VARCHAR(15); a longer reading makes this update fail, and
						// the history rows are then not written.
						SQLVal = "UPDATE plates SET plate_bc=? WHERE id_plate=?";
						prepstat = connection.prepareStatement(SQLVal);
		
						prepstat.setString(1, BCRVal);
						prepstat.setInt(2, id_plate);
		
						prepstat.executeUpdate();
						prepstat.close();
					}
					
					SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					prepstat.executeUpdate();
					prepstat.close();
	
					SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					resultset = prepstat.executeQuery();
	
					if (resultset.next()) {
						id_history = resultset.getInt(1);
					}
					resultset.close();
					prepstat.close();
	
					SQLVal = "INSERT INTO history_link_plate (link_history, link_plate) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);
	
					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_plate);
	
					prepstat.executeUpdate();
					prepstat.close();
	
					SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);
	
					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_level);
	
					prepstat.executeUpdate();
					prepstat.close();
				
				}
			} else {
				
				// No plate is linked and none is seen, so only the empty sighting is logged
				// against the level.
				if (BCRVal.toUpperCase().equals("NO PLATE")) {
					
					SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					resultset = prepstat.executeQuery();

					if (resultset.next()) {
						id_history = resultset.getInt(1);
					}
					resultset.close();
					prepstat.close();

					SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_level);
					prepstat.executeUpdate();
					prepstat.close();

					
				} else {

					// Same creation path as in LoadPlate and SetPlatePresence (config lookup,
					// insert, max id, link, then history), with the barcode set on the new plate.
					SQLVal = "SELECT id_cassette_config FROM levels, cassettes, cassette_config, devices "
							+ "WHERE level_id=? AND level_cassette=id_cassette AND cassette_conf=id_cassette_config AND id_device=cassette_device AND device_id=? AND cassette_id=?";
					prepstat = connection.prepareStatement(SQLVal);
	
					prepstat.setInt(1, id_lvl);
					prepstat.setString(2, DevVal);
					prepstat.setInt(3, id_cass);
	
					resultset = prepstat.executeQuery();
	
					if (resultset.next()) {plt_conf = resultset.getInt("id_cassette_config");}
					
					resultset.close();
					prepstat.close();
					
					SQLVal = "INSERT INTO plates (plate_conf) VALUES (?)";
					prepstat = connection.prepareStatement(SQLVal);
	
					prepstat.setInt(1, plt_conf);
	
					prepstat.executeUpdate();
					prepstat.close();
	
	
					SQLVal = "SELECT max(id_plate) as ttt FROM plates";
					prepstat = connection.prepareStatement(SQLVal);
	
					resultset = prepstat.executeQuery();
	
					if (resultset.next()) {id_plate = resultset.getInt(1);}
					
					resultset.close();
					prepstat.close();
	
					// The barcode is set by a separate update after the insert, using the id found
					// by max(id_plate). A reading over 15 characters fails here after the plate
					// row was committed and before it is linked.
					SQLVal = "UPDATE plates SET plate_bc=? WHERE id_plate=?";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setString(1, BCRVal);
					prepstat.setInt(2, id_plate);
					prepstat.executeUpdate();
					prepstat.close();
	
					SQLVal = "INSERT INTO plate_link_level (link_level, link_plate) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);
	
					prepstat.setInt(1, id_level);
					prepstat.setInt(2, id_plate);
	
					prepstat.executeUpdate();
					prepstat.close();
					
					SQLVal = "INSERT INTO HISTORY (HISTORY_DATE, HISTORY_EVENT) VALUES (current_timestamp, ?)";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "SELECT MAX(id_history) FROM history WHERE history_event=?";
					prepstat = connection.prepareStatement(SQLVal);
					prepstat.setInt(1, DB_PRESENCE);
					resultset = prepstat.executeQuery();

					if (resultset.next()) {
						id_history = resultset.getInt(1);
					}
					resultset.close();
					prepstat.close();

					SQLVal = "INSERT INTO history_link_plate (link_history, link_plate) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_plate);

					prepstat.executeUpdate();
					prepstat.close();

					SQLVal = "INSERT INTO history_link_level (link_history, link_level) VALUES (?, ?)";
					prepstat = connection.prepareStatement(SQLVal);

					prepstat.setInt(1, id_history);
					prepstat.setInt(2, id_level);

					prepstat.executeUpdate();
					prepstat.close();
			
				}	
			}

		} catch (Exception E) {
		    System.out.println(E.getMessage());
		}
		
	}
	
	
}
