/*
 * Runs a device inventory on a background thread and keeps the result in reply; the file name and
 * the isPP and isBCR flags go straight to the device. Status moves to Waiting in the constructor,
 * to Run when Run starts the worker, and to Done after the device returns. If the device call
 * throws, Done is never set.
 */
package com.galmefen.commands;

import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

import org.apache.logging.log4j.Logger;

public class Inventory extends Command {

	private Thread THRInventory = null;
	private Logger log;

	private STXDevice Device;
	private boolean isBCR;
	private boolean isPP;
	private String FileName;
	private String reply = "";

	public String getReply() {
		return reply;
	}

	public Inventory(STXDevice Device, String FileName, boolean isPP, boolean isBCR, Logger log) {
		this.Device = Device;
		this.FileName = FileName;
		this.isPP = isPP;
		this.isBCR = isBCR;
		this.log = log;

		// Passes the device ID to the inherited addDevice.
		addDevice(Device.getID());

		setStatus(STATUS.Waiting);
		log.info("Inventory Waiting");

	}

	@Override
	public void Run() {
		setStatus(STATUS.Run);
		THRInventory = new Thread(new StartInventory(this));

		THRInventory.start();
		System.out.println("Inventory Run");
		log.info("Inventory Run");
	}

	public void RunInventory() {
		// This blocks the worker thread, not the caller of Run, until the device answers.
		reply = Device.Inventory(FileName, isPP, isBCR);

		setStatus(STATUS.Done);
		System.out.println("Inventory Done");
		log.info("Inventory Done");
	}

	private static class StartInventory extends Thread {
		final Inventory inventory;

		public StartInventory(Inventory inventory) {
			super();
			this.inventory = inventory;
		}

		@Override
		public void run() {
			inventory.RunInventory();
		}

	}

}
