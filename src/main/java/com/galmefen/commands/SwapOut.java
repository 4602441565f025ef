/*
 * Runs the device's swap-out on a background thread, storing its reply and moving status from
 * Waiting to Run to Done. No device ID is passed to addDevice here.
 */
package com.galmefen.commands;

import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

import org.apache.logging.log4j.Logger;

public class SwapOut extends Command {

	private Thread THRSwapOut = null;
	private Logger log;
	
	private STXDevice Device;
	/**
	 * Empty until RunSwapOut has stored the device's answer.
	 */
	private String reply = "";

	public String getReply() {
		return reply;
	}

	public SwapOut(STXDevice Device, Logger log) {
		this.Device = Device;
		this.log = log;

		setStatus(STATUS.Waiting);
		log.info("SwapOut Waiting");
	}

	@Override
	public void Run() {
		setStatus(STATUS.Run);
		THRSwapOut = new Thread(new StartSwapOut(this));

		THRSwapOut.start();
		System.out.println("SwapOut Run");
		log.info("SwapOut Run");
	}

	public void RunSwapOut() {
		// A throw here skips setStatus(Done) and leaves the command in Run.
		reply = Device.SwapOut();
		
		setStatus(STATUS.Done);
		System.out.println("SwapOut Done");
		log.info("SwapOut Done");
	}

	/**
	 * THRSwapOut runs it as its Runnable; it is never started as a thread of its own.
	 */
	private static class StartSwapOut extends Thread {
		private final SwapOut swapout;

		public StartSwapOut(SwapOut swapout) {
			super();
			this.swapout = swapout;
		}

		@Override
		public void run() {
			swapout.RunSwapOut();
		}
	}
}
