package com.galmefen.utils;

/**
 * One name/value row of the driver table in the window.
 */
public class TableRecords {

	private String Name;
	private String Value;

	public TableRecords(String Name, String Value) {
		this.Name = Name;
		this.Value = Value;
	}

	public String getName() {
		return Name;
	}

	public String getValue() {
		return Value;
	}
}
