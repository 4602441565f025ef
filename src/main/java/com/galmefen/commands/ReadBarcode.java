/*
 * Reads the barcode at a given cassette and level of the device on a background thread and stores
 * the device's answer as the reply. Status goes to Waiting on construction, to Run once the worker
 * starts, and to Done after the read returns.
 */
package com.galmefen.commands;

import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

import org.apache.logging.log4j.Logger;

public class ReadBarcode extends Command {

	private Thread THRReadBarcode = null;
	private Logger log;
	private STXDevice Device;
	private int Cassette;
	private int Level;
	private String reply = "";

	public String getReply() {
		return reply;
	}

	public ReadBarcode(STXDevice Device, int Cassette, int Level, Logger log) {
		this.Device = Device;
		this.Cassette = Cassette;
		this.Level = Level;
		this.log = log;
		// Passes the device ID to the inherited addDevice.
		addDevice(Device.getID());

		setStatus(STATUS.Waiting);
		log.info("ReadBarcode Waiting");
	}

	@Override
	public void Run() {
		setStatus(STATUS.Run);
		THRReadBarcode = new Thread(new StartReadBarcode(this));

		THRReadBarcode.start();
		System.out.println("ReadBarcode Run");
		log.info("ReadBarcode Run");
	}

	public void RunReadBarcode() {
		// This runs on the worker thread, so Run has returned before the read completes, and reply
		// stays empty until this assignment.
		reply = Device.ReadBarcode(Cassette, Level);

		setStatus(STATUS.Done);
		System.out.println("ReadBarcode Done");
		log.info("ReadBarcode Done");
	}

	private static class StartReadBarcode extends Thread {
		final ReadBarcode readbarcode;

		public StartReadBarcode(ReadBarcode readbarcode) {
			super();
			this.readbarcode = readbarcode;
		}

		@Override
		public void run() {
			readbarcode.RunReadBarcode();
		}

	}

}
