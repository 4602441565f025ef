package elderel;

import static elderel.Driver.activate;
import static elderel.Driver.send;
import static elderel.Driver.serial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galmefen.logging.TCPCommLog;
import com.galmefen.logging.TCPLog;
import com.galmefen.scheduler.OperationsLine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

/**
 * What the configuration files hand to the devices and the logs.
 */
class ConfigTest {

	@Test
	void activateWritesTheParametersFile() throws Exception {
		activate();
		serial("WR DM25 0");
		serial("WR DM29 0");
		assertEquals("1;1", send("STX2Activate(STX1)"));
		assertEquals("22", serial("RD DM25"));
		assertEquals("10", serial("RD DM29"));
	}

	@Test
	void eachDeviceGroupHasItsOwnPorts() throws Exception {
		Driver.start();
		TCPLog tcpLog = EldeRel.container.getTcpLog();
		TCPCommLog tcpCommLog = EldeRel.container.getTcpCommLog();
		OperationsLine operationsLine = EldeRel.container.getOperationsLine();
		try {
			new EldeRel(LogManager.getLogger(ConfigTest.class)).ReadConfigFile("src/test/resources/two-devices/STXDriver.xml");
		} finally {
			EldeRel.container.setTcpLog(tcpLog);
			EldeRel.container.setTcpCommLog(tcpCommLog);
			EldeRel.container.setOperationsLine(operationsLine);
		}
		// the second device has no reader of its own
		assertEquals("1", send("STX2Activate(STXB)"));
	}

	private static boolean folderHolds(String folder, String text) throws Exception {
		try (Stream<Path> files = Files.list(Paths.get(folder))) {
			return files.anyMatch(f -> {
				try {
					return Files.readString(f).contains(text);
				} catch (Exception e) {
					return false;
				}
			});
		}
	}

	@Test
	void logsLandInTheirFolders() throws Exception {
		activate();
		String serialLine = "WR DM777 " + System.currentTimeMillis();
		serial(serialLine);
		String command = "STX2GetSysStatus(T" + System.nanoTime() + ")";
		assertEquals("E1", send(command));
		assertTrue(folderHolds("logs/LowLevel", serialLine + "\tOK"));
		assertTrue(folderHolds("logs/HighLevel", command + "\tE1"));
		assertTrue(folderHolds("logs/TCP", "\t" + command));
	}
}
