/*
 * Unloads the plate at a cassette and level of the device on a background thread and exposes the
 * outcome through getReply. The constructor passes the device ID to addDevice and sets Waiting.
 * Run sets Run and starts the worker, which stores the result and sets Done.
 */
package com.galmefen.commands;

import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

import org.apache.logging.log4j.Logger;

public class UnloadPlate extends Command {

	private Thread THRUnloadPlate = null;
	private Logger log;

	private STXDevice Device;
	private int Cassette;
	private int Level;
	private String reply = "";

	public String getReply() {
		return reply;
	}

	public UnloadPlate(STXDevice Device, int Cassette, int Level, Logger log) {
		this.Device = Device;
		this.Cassette = Cassette;
		this.Level = Level;
		this.log = log;

		addDevice(Device.getID());

		setStatus(STATUS.Waiting);
		log.info("UnlodPlate Waiting");
	}

	@Override
	public void Run() {
		setStatus(STATUS.Run);
		THRUnloadPlate = new Thread(new StartUnloadPlate(this));

		THRUnloadPlate.start();
		System.out.println("UnlodPlate Run");
		log.info("UnlodPlate Run");
	}

	public void RunUnloadPlate() {
		// String.valueOf turns the device result into text, so reply holds its string form rather
		// than the raw value.
		reply = String.valueOf(Device.UnloadPlate(Cassette, Level));

		setStatus(STATUS.Done);
		System.out.println("UnloadPlate Done");
		log.info("UnlodPlate Done");
	}

	/**
	 * THRUnloadPlate runs it as its Runnable; this Thread subclass is never started itself.
	 */
	private static class StartUnloadPlate extends Thread {
		final UnloadPlate unloadplate;

		public StartUnloadPlate(UnloadPlate unloadplate) {
			super();
			this.unloadplate = unloadplate;
		}

		@Override
		public void run() {
			unloadplate.RunUnloadPlate();
		}

	}

}
