/*
 * Runs the device's initialization on a background thread and tracks progress through the
 * inherited status. The constructor sets Waiting, Run sets Run and starts the worker, and the
 * worker stores the device's reply before setting Done.
 */
package com.galmefen.commands;

import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

import org.apache.logging.log4j.Logger;

public class Initialize extends Command {

	private Thread THRInitialize = null;
	private Logger log;
	
	private STXDevice Device;
	/**
	 * Stays empty until RunInitialize has finished the device call.
	 */
	private String reply = "";

	public String getReply() {
		return reply;
	}

	public Initialize(STXDevice Device, Logger log) {
		this.Device = Device;
		this.log = log;

		setStatus(STATUS.Waiting);
		log.info("Initialization Waiting");
	}

	@Override
	public void Run() {
		// Run is set before the thread starts, so the worker's Done always comes after it.
		setStatus(STATUS.Run);
		THRInitialize = new Thread(new StartInitialize(this));

		THRInitialize.start();
		log.info("Initialization Run");
		System.out.println("Initialization Run");
	}

	public void RunInitialize() {
		reply = Device.Initialize();

		setStatus(STATUS.Done);
		log.info("Initialization Done");
		System.out.println("Initialization Done");
	}

	/**
	 * Serves only as the Runnable target of THRInitialize; this Thread subclass is never started
	 * itself.
	 */
	private static class StartInitialize extends Thread {
		private final Initialize initialize;

		public StartInitialize(Initialize initialize) {
			super();
			this.initialize = initialize;
		}

		@Override
		public void run() {
			initialize.RunInitialize();
		}
	}

}
