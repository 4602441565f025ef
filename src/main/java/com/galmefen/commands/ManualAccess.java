/*
 * Runs a manual access of one cassette of a device as a scheduled command. The constructor
 * registers the device and leaves the command Waiting. Run marks it Run and hands the work to a
 * new thread, which calls RunManualAccess to store the device's reply and then mark the command
 * Done.
 */
package com.galmefen.commands;

import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

public class ManualAccess extends Command {

	private Thread THRManualAccess = null;

	private STXDevice Device;
	private int Cassette;
	private int reply = 0;

	public int getReply() {
		return reply;
	}

	public ManualAccess(STXDevice Device, int Cassette) {
		this.Device = Device;
		this.Cassette = Cassette;
		addDevice(Device.getID());

		setStatus(STATUS.Waiting);
	}

	@Override
	public void Run() {
		setStatus(STATUS.Run);
		// Run returns before the device answers, so getReply means something only once the status
		// reads Done.
		THRManualAccess = new Thread(new StartManualAccess(this));

		THRManualAccess.start();
		System.out.println("ManualAccess Run");
	}

	public void RunManualAccess() {
		// Reply is stored before Done is set, so it holds the device result once status reads Done.
		reply = Device.ManualAccess(Cassette);

		setStatus(STATUS.Done);
		System.out.println("ManualAccess Done");
	}

	private static class StartManualAccess extends Thread {
		private final ManualAccess manualaccess;

		public StartManualAccess(ManualAccess manualaccess) {
			super();
			this.manualaccess = manualaccess;
		}

		@Override
		public void run() {
			manualaccess.RunManualAccess();
		}
	}
}
