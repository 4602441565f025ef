package com.galmefen.status;

/**
 * State of a scheduled command.
 */
public enum STATUS {
	Waiting, Run, Done
}
