/*
 * Runs the device's swap-in on a background thread, storing its reply and moving status from
 * Waiting to Run to Done. No device ID is passed to addDevice here.
 */
package com.galmefen.commands;

import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

import org.apache.logging.log4j.Logger;

public class SwapIn extends Command {

	private Thread THRSwapIn = null;
	private Logger log;
	
	private STXDevice Device;
	private String reply = "";

	public String getReply() {
		return reply;
	}

	public SwapIn(STXDevice Device, Logger log) {
		this.Device = Device;
		this.log = log;

		setStatus(STATUS.Waiting);
		log.info("SwapIn Waiting");

	}

	@Override
	public void Run() {
		setStatus(STATUS.Run);
		THRSwapIn = new Thread(new StartSwapIn(this));

		THRSwapIn.start();
		System.out.println("SwapIn Run");
		log.info("SwapIn Run");
	}

	public void RunSwapIn() {
		// This executes on THRSwapIn, so Run has already returned by the time the reply is set.
		reply = Device.SwapIn();
		
		setStatus(STATUS.Done);
		System.out.println("SwapIn Done");
		log.info("SwapIn Done");
	}

	/**
	 * THRSwapIn invokes its run method; this Thread instance is never started itself.
	 */
	private static class StartSwapIn extends Thread {
		private final SwapIn swapin;

		public StartSwapIn(SwapIn swapin) {
			super();
			this.swapin = swapin;
		}

		@Override
		public void run() {
			swapin.RunSwapIn();
		}
	}
}
