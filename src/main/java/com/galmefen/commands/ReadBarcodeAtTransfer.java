/*
 * Reads a barcode at the device's transfer point on a background thread, with no cassette or level
 * arguments, and keeps the device's answer as reply. Status goes from Waiting to Run to Done. Its
 * worker method shares the name RunReadBarcode with the one in ReadBarcode, but it calls
 * Device.ReadBarcodeAtTransfer.
 */
package com.galmefen.commands;

import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

import org.apache.logging.log4j.Logger;

public class ReadBarcodeAtTransfer extends Command {

	private Thread THRReadBarcodeAtTransfer = null;

	private STXDevice Device;
	private String reply = "";

	private Logger log;

	public String getReply() {
		return reply;
	}

	public ReadBarcodeAtTransfer(STXDevice Device, Logger log) {
		this.log = log;
		this.Device = Device;
		// Passes the device ID to the inherited addDevice.
		addDevice(Device.getID());

		setStatus(STATUS.Waiting);
		log.info("ReadBarcodeAtTransfer Waiting");
	}

	@Override
	public void Run() {
		setStatus(STATUS.Run);
		THRReadBarcodeAtTransfer = new Thread(new StartReadBarcodeAtTransfer(this));

		THRReadBarcodeAtTransfer.start();
		System.out.println("ReadBarcodeAtTransfer Run");
		log.info("ReadBarcodeAtTransfer Run");
	}

	public void RunReadBarcode() {
		// If this call throws, status is left at Run and reply stays empty.
		reply = Device.ReadBarcodeAtTransfer();
		
		setStatus(STATUS.Done);
		System.out.println("ReadBarcodeAtTransfer Done");
		log.info("ReadBarcodeAtTransfer Done");
	}

	/**
	 * Serves only as the Runnable handed to THRReadBarcodeAtTransfer.
	 */
	private static class StartReadBarcodeAtTransfer extends Thread {
		final ReadBarcodeAtTransfer readbarcode;

		public StartReadBarcodeAtTransfer(ReadBarcodeAtTransfer readbarcode) {
			super();
			this.readbarcode = readbarcode;
		}

		@Override
		public void run() {
			readbarcode.RunReadBarcode();
		}

	}

}
