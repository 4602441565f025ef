/*
 * Builds the driver's JavaFX window. It reads the main configuration through EldeRel, from the
 * first program argument or the default path. It then fills a two-level tree from EldeRel's main
 * branches plus each device's branches and shows EldeRel's driver table. Last, it wires the single
 * button to start or stop the server. Caption changes come back from EldeRel through
 * SetBtnCaption, which moves them onto the FX thread when needed.
 */
package com.galmefen.driver;

import com.galmefen.hardware.STXDevice;
import com.galmefen.utils.TableRecords;
import com.galmefen.utils.TreeBranches;

import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import elderel.EldeRel;

/**
 * Main window of the STX driver: the configuration tree, the driver table and the Run/Stop button
 * of the TCP server. The program's argument is the main configuration file.
 */
public class JSTXDriver extends Application {

	/**
	 * Used when the program gets no arguments; otherwise only the first argument is read and any
	 * others are ignored.
	 */
	private static final String DefaultConfig = "config/STXDriver.xml";

	private EldeRel elderel;
	private Button btnRun;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		Logger log = LogManager.getLogger(JSTXDriver.class);
		List<String> args = getParameters().getRaw();

		btnRun = new Button("Run");
		elderel = new EldeRel(log);
		// EldeRel gets the window before anything else so that it can later change the button
		// caption through SetBtnCaption.
		elderel.setJdriver(this);
		elderel.ReadConfigFile(args.isEmpty() ? DefaultConfig : args.get(0));

		TreeItem<String> root = new TreeItem<String>("STX Driver");
		root.setExpanded(true);
		addBranches(root, elderel.getMainTreeBranches());
		if (elderel.getSTXSys() != null)	// none when the configuration could not be read
			for (STXDevice dev : elderel.getSTXSys().getDevices())
				addBranches(root, dev.getDeviceTreeBranchesList());

		// The table takes EldeRel's list itself as its items, so what EldeRel puts into that list
		// is what the two columns show.
		TableView<TableRecords> table = new TableView<TableRecords>(elderel.getDriverTableData());
		TableColumn<TableRecords, String> name = new TableColumn<TableRecords, String>("Name");
		name.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
		TableColumn<TableRecords, String> value = new TableColumn<TableRecords, String>("Value");
		value.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue()));
		table.getColumns().add(name);
		table.getColumns().add(value);

		btnRun.setOnAction(e -> {
			// One button serves both actions: while EldeRel reports the server running it stops
			// it, otherwise it starts it; the caption is set by EldeRel, not here.
			if (elderel.isIsRun())
				elderel.stop();
			else
				elderel.run();
		});

		BorderPane pane = new BorderPane();
		pane.setLeft(new TreeView<String>(root));
		pane.setCenter(table);
		pane.setBottom(new HBox(btnRun));
		stage.setTitle("STX Driver");
		stage.setScene(new Scene(pane, 900, 500));
		// Closing the window ends the whole JVM, so server and worker threads stop with it.
		stage.setOnCloseRequest(e -> System.exit(0));
		stage.show();

		// Init comes last, after the button, table and stage exist, so whatever it changes in the
		// window already has its controls.
		elderel.Init();
	}

	/**
	 * Each branch becomes one tree item under the root, with its child strings as leaves, so the
	 * tree is never deeper than two levels below the root.
	 */
	private void addBranches(TreeItem<String> root, List<TreeBranches> branches) {
		for (TreeBranches branch : branches) {
			TreeItem<String> item = new TreeItem<String>(branch.getName());
			for (String child : branch.getChildren())
				item.getChildren().add(new TreeItem<String>(child));
			root.getChildren().add(item);
		}
	}

	/**
	 * Called by EldeRel from whichever thread called run() or stop().
	 */
	public void SetBtnCaption(String caption) {
		// JavaFX controls may only be changed on the FX application thread; on that thread the
		// text is set at once, and from any other thread it is queued with runLater.
		if (Platform.isFxApplicationThread())
			btnRun.setText(caption);
		else
			Platform.runLater(() -> btnRun.setText(caption));
	}
}
