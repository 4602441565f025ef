/*
 * Moves a plate between two positions of one device on a background thread, choosing a device
 * service call from the source and target position numbers. Position 2 uses cassette and level
 * values, while positions 1 and 3 use none. The constructor makes no addDevice call.
 */
package com.galmefen.commands;

import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

import org.apache.logging.log4j.Logger;

public class MovePlate extends Command {
	private Thread THRMovePlates = null;

	private STXDevice SrcDevice;
	private int SrcPos;
	private int SrcCassette;
	private int SrcLevel;
	private STXDevice TrgDevice;
	private int TrgPos;
	private int TrgCassette;
	private int TrgLevel;
	private Logger log;

	private String reply = "";

	public String getReply() {
		return reply;
	}

	public MovePlate(STXDevice SourceDevice, int SourcePosition,
			int SourceCassette, int SourceLevel, STXDevice TargetDevice,
			int TargetPosition, int TargetCassette, int TargetLevel, Logger log) {
		this.SrcDevice = SourceDevice;
		this.SrcPos = SourcePosition;
		this.SrcCassette = SourceCassette;
		this.SrcLevel = SourceLevel;
		this.TrgDevice = TargetDevice;
		this.TrgPos = TargetPosition;
		this.TrgCassette = TargetCassette;
		this.TrgLevel = TargetLevel;
		this.log = log;

		setStatus(STATUS.Waiting);
		log.info("MovePlate Waiting");

	}

	@Override
	public void Run() {
		setStatus(STATUS.Run);
		THRMovePlates = new Thread(new StartMovePlate(this));

		THRMovePlates.start();
		System.out.println("MovePlate Run");
		log.info("MovePlate Run");
	}

	public void RunMovePlates() {
		// Only a move within a single device does anything; if the two IDs differ, reply stays
		// empty but status still becomes Done.
		if (SrcDevice.getID().equals(TrgDevice.getID())) {

			// For example, SrcPos 2 with TrgPos 3 calls ServicePickPlate with the source cassette
			// and level. A position outside 1 to 3 matches no case and leaves reply unchanged.
			if (SrcPos == 1) {
				switch (TrgPos) {
				case 1:
					// Source and target are the same position, so no device call is made and the
					// reply is set to 1 directly.
					reply = "1";
					break;
				case 2:
					reply = SrcDevice.ServiceLoadPlate(TrgCassette, TrgLevel);
					break;
				case 3:
					reply = SrcDevice.ServiceGetPlate();
					break;
				}
			} else if (SrcPos == 2) {
				switch (TrgPos) {
				case 1:
					reply = SrcDevice.ServiceUnloadPlate(SrcCassette,
							SrcLevel);
					break;
				case 2:
					// This is the only case that uses both the source and the target cassette and
					// level.
					reply = SrcDevice.ServiceMovePlate(SrcCassette, SrcLevel,
							TrgCassette, TrgLevel);
					break;
				case 3:
					reply = SrcDevice.ServicePickPlate(SrcCassette, SrcLevel);
					break;
				}
			} else if (SrcPos == 3) {
				switch (TrgPos) {
				case 1:
					reply = SrcDevice.ServiceSetPlate();
					break;
				case 2:
					reply = SrcDevice.ServicePlacePlate(TrgCassette, TrgLevel);
					break;
				case 3:
					// This is the same-position case again, answered without touching the device.
					reply = "1";
					break;
				}
			}
		}

		setStatus(STATUS.Done);
		System.out.println("MovePlate Done");
		log.info("MovePlate Done");
	}

	private static class StartMovePlate extends Thread {
		private MovePlate moveplate;

		public StartMovePlate(MovePlate moveplate) {
			super();
			this.moveplate = moveplate;
		}

		@Override
		public void run() {
			moveplate.RunMovePlates();
		}
	}

}
