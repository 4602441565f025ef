/*
 * Checks the running program's window: the tree and table it shows for the shipped configuration,
 * and the Run/Stop button that stops and restarts the TCP server, also when the port is taken.
 * fx() runs code on the FX thread and waits for its result, and press() fires the button and
 * returns the caption it then shows. Each test that stops the server starts it again, so other
 * test classes find it running.
 */
package elderel;

import static elderel.Driver.PORT;
import static elderel.Driver.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galmefen.utils.TableRecords;

/**
 * The program's window: what it shows of the shipped configuration, and its Run/Stop button.
 */
class WindowTest {

	@BeforeAll
	static void started() throws Exception {
		Driver.start();
	}

	/**
	 * The call is queued with runLater inside a FutureTask and the caller blocks on it; get
	 * rethrows a failure of the call wrapped, or times out after 30 seconds.
	 */
	private static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	private static Parent root() {
		// The program's stage is taken as the first open JavaFX window.
		return javafx.stage.Window.getWindows().get(0).getScene().getRoot();
	}

	private static Button button() {
		// The first Button found by the button style class is taken as the Run/Stop button.
		return (Button) root().lookupAll(".button").stream().filter(n -> n instanceof Button).findFirst().get();
	}

	private static String press() throws Exception {
		return fx(() -> {
			button().fire();
			// The handler runs on the FX thread, where SetBtnCaption sets the text directly, so
			// the caption read right after fire already shows the new state.
			return button().getText();
		});
	}

	/** Presses Stop; the listening socket is gone once the accept thread has left accept(). */
	private static void stop() throws Exception {
		assertEquals("Run", press());
		// Connections are tried for about five seconds; the first refused one shows the listening
		// socket is closed.
		for (int i = 0; i < 50; i++)
			try (Socket socket = new Socket("localhost", PORT)) {
				Thread.sleep(100);
			} catch (ConnectException e) {
				return;
			}
	}

	@Test
	@SuppressWarnings("unchecked")
	void startShowsTheConfiguration() throws Exception {
		TreeView<String> tree = fx(() -> (TreeView<String>) root().lookup(".tree-view"));
		List<String> branches = tree.getRoot().getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList());
		assertEquals(List.of("System", "TCP", "Logging", "Device", "Cassettes Configuration", "Parameters"), branches);
		List<String> lines = tree.getRoot().getChildren().stream().flatMap(b -> b.getChildren().stream())
				.map(TreeItem::getValue).collect(Collectors.toList());
		// containsAll checks only that these lines are present, in any order; the whole list is
		// the failure message.
		assertTrue(lines.containsAll(List.of("ID: \tSYS1", "Port: \t\t7600", "LowLevel: \tlogs/LowLevel", "ID: \tSTX1",
				"BCPort: \t/tmp/stx-standin/ttyBCR1", "1: \tLevels: 3  \tPitch :788", "3: \tLevels: 2  \tPitch :0",
				"Use Cassettes Config: Yes", "DM25 22")), lines.toString());

		TableView<TableRecords> table = fx(() -> (TableView<TableRecords>) root().lookup(".table-view"));
		assertEquals("TCP Port Logging Low High TCP Errors System ID",
				table.getItems().stream().map(TableRecords::getName).collect(Collectors.joining(" ")));
		// Values are joined by single spaces, so the empty TCP and Logging rows show as the
		// leading space and the double space before logs/LowLevel.
		assertEquals(" 7600  logs/LowLevel logs/HighLevel logs/TCP/ logs/Errors SYS1",
				table.getItems().stream().map(TableRecords::getValue).collect(Collectors.joining(" ")));
		assertEquals("Stop", fx(() -> button().getText()));
	}

	@Test
	void buttonStopsAndRunsTheServer() throws Exception {
		// The client connects before Stop so the test can check that stopping closes open
		// connections: read gives -1, end of stream, within five seconds.
		try (Socket client = new Socket("localhost", PORT)) {
			Thread.sleep(300);
			stop();
			client.setSoTimeout(5000);
			assertEquals(-1, client.getInputStream().read());
		}
		// After Stop a new connection is refused; pressing again starts the server, and an E1
		// reply shows it answers commands again.
		assertThrows(ConnectException.class, () -> new Socket("localhost", PORT));
		assertEquals("Stop", press());
		assertEquals("E1", send("STX2Unknown(STX1)"));
	}

	@Test
	void portInUseShowsTheErrorAndLeavesRun() throws Exception {
		stop();
		// Holding the port with another socket makes the server's start fail: the caption stays
		// Run and an error dialog appears, searched among the Swing windows for up to five
		// seconds.
		try (ServerSocket other = new ServerSocket(PORT)) {
			assertEquals("Run", press());
			JDialog dialog = null;
			for (int i = 0; i < 50 && dialog == null; i++) {
				for (Window window : Window.getWindows())
					if (window instanceof JDialog && window.isShowing())
						dialog = (JDialog) window;
				Thread.sleep(100);
			}
			assertEquals("Error!", dialog.getTitle());
			// invokeAndWait returns only after the dialog is disposed on the Swing thread.
			SwingUtilities.invokeAndWait(dialog::dispose);
			// the failed accept thread clears the run flag once its dialog is closed
			Thread.sleep(500);
		}
		// With the port free again, this press starts the server and leaves it running for the
		// other tests.
		assertEquals("Stop", press());
	}
}
