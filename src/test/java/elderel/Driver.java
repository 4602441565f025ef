package elderel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galmefen.driver.JSTXDriver;
import com.galmefen.hardware.STXDevice;
import com.galmefen.hardware.STXSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import javafx.application.Application;

/**
 * The program as its users run it, started once for all tests: the device stand-in (stubs/) on two
 * pairs of pseudo-terminals, then the window (JSTXDriver) on the shipped configuration, whose TCP
 * server the tests talk to.
 */
final class Driver {

	static final String DEV = "STX1";
	static final int PORT = 7600;
	private static boolean started = false;

	private Driver() {
	}

	static synchronized void start() throws Exception {
		if (started)
			return;
		Path derby = Paths.get(System.getProperty("derby.system.home"));
		if (Files.exists(derby))
			try (Stream<Path> files = Files.walk(derby)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		for (String dir : new String[] { "LowLevel", "HighLevel", "TCP", "Errors" })
			Files.createDirectories(Paths.get("logs", dir));
		standIn("1");
		standIn("2");
		new Thread(() -> Application.launch(JSTXDriver.class)).start();
		for (int i = 0;; i++)
			try (Socket socket = new Socket("localhost", PORT)) {
				break;
			} catch (IOException e) {
				if (i > 300)
					throw e;
				Thread.sleep(200);
			}
		started = true;
	}

	private static void standIn(String n) throws Exception {
		Path reader = Paths.get("/tmp/stx-standin/ttyBCR" + n);
		Files.deleteIfExists(reader);
		ProcessBuilder pb = new ProcessBuilder("python3", "stubs/stx_standin.py", "stubs/standin.dat",
				"/tmp/stx-standin/ttySTX" + n, reader.toString()).inheritIO();
		pb.environment().remove("LD_PRELOAD");
		Process standIn = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
		while (!Files.exists(reader))
			Thread.sleep(50);
	}

	static STXSystem system() {
		return EldeRel.container.getSTXSystems().get(0);
	}

	static STXDevice device(String id) {
		for (STXSystem sys : EldeRel.container.getSTXSystems())
			for (STXDevice dev : sys.getDevices())
				if (dev.getID().equals(id))
					return dev;
		return null;
	}

	/** Activates the device unless it is ready for jobs. */
	static void activate() throws Exception {
		start();
		STXDevice dev = device(DEV);
		if (!dev.getIsInitialized() || !dev.getSTXobj().STXIsInitialized())
			assertEquals("1;1", send("STX2Activate(" + DEV + ")"));
	}

	/** Sends one command line and returns its reply line. */
	static String send(String command) throws Exception {
		try (Socket socket = new Socket("localhost", PORT)) {
			socket.setSoTimeout(120000);
			OutputStream out = socket.getOutputStream();
			out.write((command + "\r").getBytes());
			out.flush();
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	/** Sends a command straight to the device's serial port, as STXObj does. */
	static String serial(String command) throws Exception {
		return device(DEV).ReadBackString(command);
	}
}
