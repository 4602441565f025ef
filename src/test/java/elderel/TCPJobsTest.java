/*
 * Drives each TCP job through the running program's server and checks the reply and, where useful,
 * the device memory read back over the serial port. Each test starts from an activated device and
 * puts back any plate it moves, so the seeded layout the inventory and barcode checks expect stays
 * in place.
 */
package elderel;

import static elderel.Driver.activate;
import static elderel.Driver.send;
import static elderel.Driver.serial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test a TCP job, through the server of the started program and the device stand-in. Each test
 * leaves the stand-in's plates where it found them.
 */
class TCPJobsTest {

	@BeforeEach
	void activated() throws Exception {
		// activate sends STX2Activate only when the device or its object reports it is not
		// initialized, so a test that leaves the device deactivated does not break the next one.
		activate();
	}

	@Test
	void activateInitializesDeviceAndReader() throws Exception {
		// Activating a device that is already active still answers 1;1, so the command can be
		// repeated.
		assertEquals("1;1", send("STX2Activate(STX1)"));
		assertEquals("1", serial("RD 1915"));
	}

	@Test
	void deactivateRefusesJobsUntilActivatedAgain() throws Exception {
		// Deactivate answers with an empty line; after it, jobs get E2, a second Deactivate
		// included, until Activate runs again.
		assertEquals("", send("STX2Deactivate(STX1)"));
		assertEquals("E2", send("STX2ReadActualClimate(STX1)"));
		assertEquals("E2", send("STX2Deactivate(STX1)"));
		assertEquals("1;1", send("STX2Activate(STX1)"));
		assertEquals("37.0;90.0;5.0;0.0", send("STX2ReadActualClimate(STX1)"));
	}

	@Test
	void resetClearsTheErrorThatReadErrorCodeReports() throws Exception {
		// The error is planted straight over the serial port, so ReadErrorCode has a known value,
		// 5, to report before Reset clears it to 0.
		serial("WR DM200 5");
		serial("ST 1814");
		assertEquals("5", send("STX2ReadErrorCode(STX1)"));
		assertEquals("", send("STX2Reset(STX1)"));
		assertEquals("0", send("STX2ReadErrorCode(STX1)"));
	}

	@Test
	void softReset() throws Exception {
		assertEquals("", send("STX2SoftReset(STX1)"));
		assertEquals("1", serial("RD 1800"));
	}

	@Test
	void readActualClimate() throws Exception {
		assertEquals("37.0;90.0;5.0;0.0", send("STX2ReadActualClimate(STX1)"));
	}

	@Test
	void writeSetClimateIsReadBackInItsOrder() throws Exception {
		// Climate values come back with one decimal, so 37 reads as 37.0; the second write shows
		// that a negative and a fraction survive and that the four values keep their order.
		assertEquals("", send("STX2WriteSetClimate(STX1,37,90,5,0)"));
		assertEquals("37.0;90.0;5.0;0.0", send("STX2ReadSetClimate(STX1)"));
		assertEquals("", send("STX2WriteSetClimate(STX1,-5,50,0.5,2)"));
		assertEquals("-5.0;50.0;0.5;2.0", send("STX2ReadSetClimate(STX1)"));
	}

	@Test
	void shaker() throws Exception {
		assertEquals("", send("STX2ActivateShaker(STX1,250)"));
		assertEquals("1", serial("RD 1913"));
		assertEquals("250", send("STX2ReadSetShakerSpeed(STX1)"));
		assertEquals("", send("STX2DeactivateShaker(STX1)"));
		assertEquals("0", serial("RD 1913"));
	}

	@Test
	void isOperationRunning() throws Exception {
		assertEquals("0", send("STX2IsOperationRunning(STX1)"));
	}

	@Test
	void detectorsAndDoorFlag() throws Exception {
		assertEquals("1", send("STX2ReadUserDoorFlag(STX1)"));
		assertEquals("0", send("STX2ReadShovelDetector(STX1)"));
		assertEquals("1", send("STX2ReadXferStationDetector1(STX1)"));
		// the device file disables the second transfer station sensor
		assertEquals("0", send("STX2ReadXferStationDetector2(STX1)"));
	}

	@Test
	void beeper() throws Exception {
		assertEquals("", send("STX2BeeperOn(STX1)"));
		assertEquals("1", serial("RD 1702"));
		assertEquals("", send("STX2BeeperOff(STX1)"));
		assertEquals("0", serial("RD 1702"));
	}

	@Test
	void getSysStatus() throws Exception {
		assertEquals("1", send("STX2GetSysStatus(STX1)"));
	}

	@Test
	void swapInAndOut() throws Exception {
		assertEquals("1", send("STX2SwapIn(STX1)"));
		assertEquals("1", serial("RD 100"));
		assertEquals("1", send("STX2SwapOut(STX1)"));
		assertEquals("1", serial("RD 101"));
	}

	@Test
	void lockAndUnlock() throws Exception {
		// Lock answers 0 and Unlock an empty line, though both take effect, so the reply alone
		// does not show success; the serial reads do.
		assertEquals("0", send("STX2Lock(STX1)"));
		assertEquals("1", serial("RD 1701"));
		assertEquals("", send("STX2Unlock(STX1)"));
		assertEquals("0", serial("RD 1701"));
	}

	@Test
	void abandonAndContinueAccess() throws Exception {
		// Both addresses are reset first, so each read afterwards shows what the command just
		// before it set.
		serial("RS 1902");
		serial("RS 1903");
		assertEquals("", send("STX2AbandonAccess(STX1)"));
		assertEquals("1", serial("RD 1903"));
		assertEquals("", send("STX2ContinueAccess(STX1)"));
		assertEquals("1", serial("RD 1902"));
	}

	@Test
	void manualAccessLeavesTheDeviceFree() throws Exception {
		// Manual access replies at once and leaves no operation running; cassette 4 answers -2,
		// and with address 1811 set the same request answers -3.
		assertEquals("1", send("STX2ManualAccess(STX1,1)"));
		assertEquals("0", send("STX2IsOperationRunning(STX1)"));
		assertEquals("-2", send("STX2ManualAccess(STX1,4)"));
		serial("RS 1811");
		// The finally clears address 1811 even when the assertion fails, so later tests get the
		// device as it was.
		try {
			assertEquals("-3", send("STX2ManualAccess(STX1,1)"));
		} finally {
			serial("ST 1811");
		}
		assertEquals("1", send("STX2ManualAccess(STX1,2)"));
		// The commands may still be in the scheduler's list right after their replies, so the list
		// is polled for up to five seconds, 50 times 100 ms, until it empties.
		List<?> operations = EldeRel.container.getOperationsLine().getOperationList();
		for (int i = 0; i < 50 && !operations.isEmpty(); i++)
			Thread.sleep(100);
		assertTrue(operations.isEmpty());
	}

	@Test
	void readBarcodeAtTransferStation() throws Exception {
		assertEquals("PLT0100", send("STX2ReadBarcodeAtTransferStation(STX1)"));
	}

	@Test
	void serviceReadBarcode() throws Exception {
		assertEquals("PLT0001", send("STX2ServiceReadBarcode(STX1,1,1)"));
		assertEquals("No Plate", send("STX2ServiceReadBarcode(STX1,1,3)"));
		assertEquals("Error", send("STX2ServiceReadBarcode(STX1,4,1)"));
	}

	@Test
	void inventoryWritesTheFile() throws Exception {
		// Deleting first keeps a file from an earlier run from satisfying the wait below.
		Path file = Paths.get("target", "inventory.inv");
		Files.deleteIfExists(file);
		// Inventory answers 1 before the file is complete, so the loop waits up to a minute, 600
		// times 100 ms, for seven lines: 3 levels in cassette 1 and 2 each in cassettes 2 and 3.
		assertEquals("1", send("STX2Inventory(STX1," + file + ",1,1)"));
		for (int i = 0; i < 600 && (!Files.exists(file) || Files.readAllLines(file).size() < 7); i++)
			Thread.sleep(100);
		// Each line reads cassette, level, a presence flag and the barcode, with <null> where the
		// level holds no plate.
		assertEquals(List.of("1,1,1,PLT0001", "1,2,1,PLT0002", "1,3,0,<null>", "2,1,1,PLT0003", "2,2,0,<null>",
				"3,1,0,<null>", "3,2,0,<null>"), Files.readAllLines(file));
	}

	@Test
	void loadAndUnloadPlate() throws Exception {
		// Loading takes the plate from the transfer station, whose detector then reads 0, and the
		// plate keeps the station barcode PLT0100; unloading reverses both.
		assertEquals("1", send("STX2LoadPlate(STX1,3,1)"));
		assertEquals("0", send("STX2ReadXferStationDetector1(STX1)"));
		assertEquals("PLT0100", send("STX2ServiceReadBarcode(STX1,3,1)"));
		assertEquals("1", send("STX2UnloadPlate(STX1,3,1)"));
		assertEquals("No Plate", send("STX2ServiceReadBarcode(STX1,3,1)"));
		assertEquals("1", send("STX2ReadXferStationDetector1(STX1)"));
		// outside the cassettes table
		assertEquals("-4", send("STX2LoadPlate(STX1,4,1)"));
		// -4 comes both for a cassette outside the table and for a level beyond cassette 1's three
		// levels.
		assertEquals("-4", send("STX2UnloadPlate(STX1,1,4)"));
	}

	@Test
	void serviceMovePlateBetweenPositions() throws Exception {
		// cassette/level to cassette/level, then to the shovel and back
		assertEquals("1", send("STX2ServiceMovePlate(STX1,2,1,2,0,0,STX1,2,3,2,0,0)"));
		// Each position is a kind (1 transfer station, 2 cassette and level, 3 shovel, as these
		// moves show), then cassette, level and two zeros; the first move takes PLT0002 from
		// cassette 1 level 2 to cassette 3 level 2.
		assertEquals("PLT0002", send("STX2ServiceReadBarcode(STX1,3,2)"));
		assertEquals("1", send("STX2ServiceMovePlate(STX1,2,3,2,0,0,STX1,3,0,0,0,0)"));
		assertEquals("1", send("STX2ReadShovelDetector(STX1)"));
		// Moving it back to cassette 1 level 2 restores the layout the inventory and barcode tests
		// expect.
		assertEquals("1", send("STX2ServiceMovePlate(STX1,3,0,0,0,0,STX1,2,1,2,0,0)"));
		assertEquals("PLT0002", send("STX2ServiceReadBarcode(STX1,1,2)"));
		// transfer station to the shovel and back
		assertEquals("1", send("STX2ServiceMovePlate(STX1,1,0,0,0,0,STX1,3,0,0,0,0)"));
		assertEquals("0", send("STX2ReadXferStationDetector1(STX1)"));
		assertEquals("1", send("STX2ServiceMovePlate(STX1,3,0,0,0,0,STX1,1,0,0,0,0)"));
		assertEquals("1", send("STX2ReadXferStationDetector1(STX1)"));
	}

	@Test
	void serviceMovePlateErrors() throws Exception {
		// Source kind 0 gives -8, while destination kind 6 and source cassette 4 both give -9; a
		// non-number gives -2 and an unknown device -4. Only a short argument list is refused with
		// E3 before any move.
		assertEquals("-8", send("STX2ServiceMovePlate(STX1,0,0,0,0,0,STX1,1,0,0,0,0)"));
		assertEquals("-9", send("STX2ServiceMovePlate(STX1,1,0,0,0,0,STX1,6,0,0,0,0)"));
		assertEquals("-2", send("STX2ServiceMovePlate(STX1,x,0,0,0,0,STX1,1,0,0,0,0)"));
		assertEquals("-4", send("STX2ServiceMovePlate(STX1,1,0,0,0,0,NONE,1,0,0,0,0)"));
		assertEquals("-9", send("STX2ServiceMovePlate(STX1,2,4,1,0,0,STX1,1,0,0,0,0)"));
		assertEquals("E3", send("STX2ServiceMovePlate(STX1,1,0,0,0,0,STX1,1)"));
	}

	@Test
	void commandLinesSplitOrEndedByCRLF() throws Exception {
		try (Socket socket = new Socket("localhost", Driver.PORT)) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The command is split over two writes with a pause, so the server must join partial
			// reads into one line; the second write also ends two commands with CRLF, answered in
			// order on one connection.
			out.write("STX2ReadActual".getBytes());
			out.flush();
			Thread.sleep(300);
			out.write("Climate(STX1)\r\nSTX2IsOperationRunning(STX1)\r\n".getBytes());
			out.flush();
			assertEquals("37.0;90.0;5.0;0.0", in.readLine());
			assertEquals("0", in.readLine());
		}
	}

	@Test
	void aResetConnectionIsReleased() throws Exception {
		List<Socket> sockets = EldeRel.container.getSockets();
		// The server keeps accepted connections in the container's list; the client's own entry is
		// found by its local port, waited for up to five seconds.
		Socket client = new Socket("localhost", Driver.PORT);
		int port = client.getLocalPort();
		Predicate<Object> ours = s -> s != null && ((Socket) s).getPort() == port;
		for (int i = 0; i < 50 && Arrays.stream(sockets.toArray()).noneMatch(ours); i++)
			Thread.sleep(100);
		assertTrue(Arrays.stream(sockets.toArray()).anyMatch(ours));
		// Linger 0 makes close send a reset instead of a normal close, so the server sees a reset
		// connection and must still drop it from the list.
		client.setSoLinger(true, 0);
		client.close();
		for (int i = 0; i < 50 && Arrays.stream(sockets.toArray()).anyMatch(ours); i++)
			Thread.sleep(100);
		assertTrue(Arrays.stream(sockets.toArray()).noneMatch(ours));
	}

	@Test
	void serialRepliesThatFillTheBuffer() throws Exception {
		// kept whole at 20 bytes; what runs past them is dropped, so the next reply is its own
		serial("WR DM300 ABCDEFGHIJKLMNOPQRST");
		// A 20-character value comes back whole, a 26-character one cut to its first 20, and the
		// final OK shows the six dropped characters did not turn up as the next reply.
		assertEquals("ABCDEFGHIJKLMNOPQRST", serial("RD DM300"));
		serial("WR DM300 ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		assertEquals("ABCDEFGHIJKLMNOPQRST", serial("RD DM300"));
		assertEquals("OK", serial("WR DM300 0"));
	}

	@Test
	void commandErrors() throws Exception {
		// Missing or reversed brackets, an unknown command and an unknown device give E1; a wrong
		// argument count or a non-numeric argument gives E3.
		assertEquals("E1", send("STX2ReadActualClimate"));
		assertEquals("E1", send("STX2Unknown(STX1)"));
		assertEquals("E1", send("STX2ReadActualClimate(NONE)"));
		assertEquals("E1", send("STX2ReadActualClimate)STX1("));
		assertEquals("E3", send("STX2LoadPlate(STX1,1)"));
		assertEquals("E3", send("STX2LoadPlate(STX1,x,1)"));
		assertEquals("E3", send("STX2WriteSetClimate(STX1,37,90,5,x)"));
	}
}
