package com.galmefen.commands;

import com.galmefen.status.STATUS;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A job for the scheduler (OperationsLine). Run starts the work, usually on a thread of its own,
 * and the worker sets the status to Done; the server's waiting thread reads the status, so it is
 * volatile.
 */
public abstract class Command {

	private static final AtomicInteger LastId = new AtomicInteger();

	private final int Id = LastId.incrementAndGet();
	private volatile STATUS status;
	private volatile boolean isToDelete = false;
	private boolean isStop = false;
	private boolean isStopped = false;
	private boolean isError = false;
	private int Priority = 0;
	private int JobID = 0;
	private List<String> Devices = new ArrayList<String>();

	public abstract void Run();

	public STATUS getStatus() {
		return status;
	}

	public void setStatus(STATUS status) {
		this.status = status;
	}

	public int getId() {
		return Id;
	}

	public boolean getIsToDelete() {
		return isToDelete;
	}

	public void setIsToDelete(boolean isToDelete) {
		this.isToDelete = isToDelete;
	}

	public boolean getIsStop() {
		return isStop;
	}

	public boolean getIsStopped() {
		return isStopped;
	}

	public boolean getIsError() {
		return isError;
	}

	public int getPriority() {
		return Priority;
	}

	public int getJobID() {
		return JobID;
	}

	/**
	 * Records the ID of a device the command works on.
	 */
	public void addDevice(String DeviceId) {
		Devices.add(DeviceId);
	}
}
