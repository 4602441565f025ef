package elderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galmefen.db.DBDM;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plate database that the started program created from the shipped DataBase group, reached
 * as the program reaches it: STXSystem.getDM(). Its seed device is "STX".
 */
class DatabaseTest {

	private static final String URL = "jdbc:derby:db/STXDB";
	private static DBDM dm;

	@BeforeAll
	static void started() throws Exception {
		Driver.start();
		dm = Driver.system().getDM();
	}

	private static int count(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement();
				ResultSet r = s.executeQuery(sql)) {
			r.next();
			return r.getInt(1);
		}
	}

	private static String seedCounts() throws Exception {
		String res = "";
		for (String table : new String[] { "DEVICES", "CASSETTE_CONFIG", "CASSETTES", "LEVELS", "CLIMATE_PARAMS",
				"HISTORY_EVENTS" })
			res += table + "=" + count("SELECT COUNT(*) FROM " + table) + " ";
		return res;
	}

	@Test
	void schemaIsSeededOnceOnly() throws Exception {
		String seeded = "DEVICES=1 CASSETTE_CONFIG=1 CASSETTES=10 LEVELS=220 CLIMATE_PARAMS=4 HISTORY_EVENTS=3 ";
		assertEquals(seeded, seedCounts());
		// a second start runs the schema again on the same database
		DBDM again = new DBDM("org.apache.derby.jdbc.EmbeddedDriver", URL);
		assertTrue(again.Connect());
		again.Run();
		assertEquals(seeded, seedCounts());
	}

	@Test
	void loadAndUnloadPlate() throws Exception {
		dm.LoadPlate("STX", 1, 1);
		assertTrue(dm.CheckIsPlatePresence("STX", 1, 1));
		dm.UnloadPlate("STX", 1, 1);
		assertFalse(dm.CheckIsPlatePresence("STX", 1, 1));
	}

	@Test
	void removePlateMovesIt() throws Exception {
		dm.LoadPlate("STX", 2, 1);
		dm.RemovePlate("STX", 2, 1, "STX", 2, 2);
		assertFalse(dm.CheckIsPlatePresence("STX", 2, 1));
		assertTrue(dm.CheckIsPlatePresence("STX", 2, 2));
		// to a level that does not exist: the plate stays where it was and no history is written
		int history = count("SELECT COUNT(*) FROM HISTORY");
		dm.RemovePlate("STX", 2, 2, "STX", 2, 99);
		assertTrue(dm.CheckIsPlatePresence("STX", 2, 2));
		assertEquals(history, count("SELECT COUNT(*) FROM HISTORY"));
		dm.UnloadPlate("STX", 2, 2);
	}

	@Test
	void setPlateBCRStoresTheBarcode() throws Exception {
		dm.LoadPlate("STX", 3, 1);
		dm.SetPlateBCR("STX", "BC-0042", 3, 1);
		assertEquals(1, count("SELECT COUNT(*) FROM PLATES WHERE PLATE_BC='BC-0042'"));
		dm.SetPlateBCR("STX", "NO PLATE", 3, 1);
		assertFalse(dm.CheckIsPlatePresence("STX", 3, 1));
		// on an empty level the plate that it creates there gets the barcode
		dm.SetPlateBCR("STX", "BC-EMPTY", 3, 2);
		assertEquals(1, count("SELECT COUNT(*) FROM PLATES JOIN PLATE_LINK_LEVEL ON LINK_PLATE=ID_PLATE "
				+ "JOIN LEVELS ON LINK_LEVEL=ID_LEVEL JOIN CASSETTES ON LEVEL_CASSETTE=ID_CASSETTE "
				+ "WHERE PLATE_BC='BC-EMPTY' AND CASSETTE_ID=3 AND LEVEL_ID=2"));
	}

	@Test
	void setPlatePresenceLinksUnlinksAndLogs() throws Exception {
		dm.SetPlatePresence("STX", true, 4, 1);
		assertTrue(dm.CheckIsPlatePresence("STX", 4, 1));
		dm.SetPlatePresence("STX", false, 4, 1);
		assertFalse(dm.CheckIsPlatePresence("STX", 4, 1));
		// on an empty level the history row is written with its level link
		int history = count("SELECT COUNT(*) FROM HISTORY");
		int links = count("SELECT COUNT(*) FROM HISTORY_LINK_LEVEL");
		dm.SetPlatePresence("STX", false, 4, 1);
		assertEquals(history + 1, count("SELECT COUNT(*) FROM HISTORY"));
		assertEquals(links + 1, count("SELECT COUNT(*) FROM HISTORY_LINK_LEVEL"));
	}

	@Test
	void climateReadingsAreSaved() throws Exception {
		int temperatures = count("SELECT COUNT(*) FROM CLIMATE_HISTORY WHERE CLIMATE_PARAM=1");
		int humidities = count("SELECT COUNT(*) FROM CLIMATE_HISTORY WHERE CLIMATE_PARAM=2");
		dm.SaveClimateTemperature("STX", 37.0f);
		dm.SaveClimateHumidity("STX", 90.0f);
		assertEquals(temperatures + 1, count("SELECT COUNT(*) FROM CLIMATE_HISTORY WHERE CLIMATE_PARAM=1"));
		assertEquals(humidities + 1, count("SELECT COUNT(*) FROM CLIMATE_HISTORY WHERE CLIMATE_PARAM=2"));
	}
}
