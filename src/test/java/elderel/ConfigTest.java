/*
 * Checks what the configuration files pass on. Activation writes the parameters file's values into
 * device memory, a two-device file gives each device its own ports, and a missing file gives no
 * system. Serial, command and TCP traffic each land in their own log folder. read() parses a
 * configuration with a second EldeRel beside the running one, saving and restoring the container's
 * logs and scheduler around it so that later tests still reach the running program's.
 */
package elderel;

import static elderel.Driver.activate;
import static elderel.Driver.send;
import static elderel.Driver.serial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galmefen.hardware.STXDevice;
import com.galmefen.logging.TCPCommLog;
import com.galmefen.logging.TCPLog;
import com.galmefen.scheduler.OperationsLine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

/**
 * What the configuration files hand to the devices and the logs.
 */
class ConfigTest {

	@Test
	void activateWritesTheParametersFile() throws Exception {
		// Both addresses are zeroed first, so reading 22 and 10 afterwards proves that this
		// activation wrote them; 22 matches the DM25 line of the parameters the window shows.
		activate();
		serial("WR DM25 0");
		serial("WR DM29 0");
		assertEquals("1;1", send("STX2Activate(STX1)"));
		assertEquals("22", serial("RD DM25"));
		assertEquals("10", serial("RD DM29"));
	}

	/** Reads a main configuration file as the program does, keeping the running program's logs and scheduler. */
	private static EldeRel read(String file) throws Exception {
		Driver.start();
		// Saved before reading and restored in finally, even when reading throws, so the rest of
		// the run keeps the running program's logs and scheduler.
		TCPLog tcpLog = EldeRel.container.getTcpLog();
		TCPCommLog tcpCommLog = EldeRel.container.getTcpCommLog();
		OperationsLine operationsLine = EldeRel.container.getOperationsLine();
		EldeRel elderel = new EldeRel(LogManager.getLogger(ConfigTest.class));
		try {
			elderel.ReadConfigFile(file);
		} finally {
			EldeRel.container.setTcpLog(tcpLog);
			EldeRel.container.setTcpCommLog(tcpCommLog);
			EldeRel.container.setOperationsLine(operationsLine);
		}
		return elderel;
	}

	@Test
	void eachDeviceGroupHasItsOwnPorts() throws Exception {
		EldeRel elderel = read("src/test/resources/two-devices/STXDriver.xml");
		// the device file is read once, though the System group has two parameters
		assertEquals(List.of("STXA", "STXB"),
				elderel.getSTXSys().getDevices().stream().map(STXDevice::getID).collect(Collectors.toList()));
		// the second device has no reader of its own
		assertEquals("1", send("STX2Activate(STXB)"));
	}

	@Test
	void aMissingConfigurationFileGivesNoSystem() throws Exception {
		// Reading a file that does not exist leaves getSTXSys null instead of throwing out of
		// ReadConfigFile.
		assertNull(read("src/test/resources/missing.xml").getSTXSys());
	}

	/**
	 * True when any file directly in the folder contains the text; subfolders are not searched,
	 * and a file that cannot be read as text counts as no match.
	 */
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
		// Clock-based values make each line unique, so log files from earlier runs cannot satisfy
		// the checks.
		String serialLine = "WR DM777 " + System.currentTimeMillis();
		serial(serialLine);
		String command = "STX2GetSysStatus(T" + System.nanoTime() + ")";
		// T plus a number names no configured device, so the server answers E1, yet the command
		// still reaches the logs.
		assertEquals("E1", send(command));
		// Each log joins its fields with a tab: the serial log has the command then its reply, the
		// high-level log the command then E1, and the TCP log the command after a tab.
		assertTrue(folderHolds("logs/LowLevel", serialLine + "\tOK"));
		assertTrue(folderHolds("logs/HighLevel", command + "\tE1"));
		assertTrue(folderHolds("logs/TCP", "\t" + command));
	}
}
