/*
 * Loads a plate from a cassette and level on the device in a background thread. It follows the
 * same Waiting, Run, Done status sequence as the other commands in this package.
 */
package com.galmefen.commands;

import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

import org.apache.logging.log4j.Logger;

public class LoadPlate extends Command {

	private Thread THRLoadPlate = null;
	private Logger log;
	
	private STXDevice Device;
	private int Cassette;
	private int Level;
	private String reply = "";

	public String getReply() {
		return reply;
	}

	public LoadPlate(STXDevice Device, int Cassette, int Level, Logger log) {
		this.Device = Device;
		this.Cassette = Cassette;
		this.Level = Level;
		this.log = log;
		// Passes the device ID to the inherited addDevice.
		addDevice(Device.getID());

		setStatus(STATUS.Waiting);
		log.info("LoadPlate Waiting");
	}

	@Override
	public void Run() {
		setStatus(STATUS.Run);
		THRLoadPlate = new Thread(new StartLoadPlate(this));
		
		THRLoadPlate.start();
		System.out.println("LoadPlate Run");
		log.info("LoadPlate Run");
	}

	public void RunLoadPlate() {
		// String.valueOf turns whatever Device.LoadPlate returns into text, so getReply hands back
		// a string form of it.
		reply = String.valueOf(Device.LoadPlate(Cassette, Level));

		setStatus(STATUS.Done);
		System.out.println("LoadPlate Done");
		log.info("LoadPlate Done");
	}

	/**
	 * Wrapped as the Runnable of THRLoadPlate; this Thread subclass is never started itself.
	 */
	private static class StartLoadPlate extends Thread {
		final LoadPlate loadplate;

		public StartLoadPlate(LoadPlate loadplate) {
			super();
			this.loadplate = loadplate;
		}

		@Override
		public void run() {
			loadplate.RunLoadPlate();
		}

	}

}
