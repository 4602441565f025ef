package com.galmefen.utils;

/**
 * One device parameter (name and value) read from the parameters file.
 */
public class ParameterConfig {

	private String Parameter;
	private String Value;

	public ParameterConfig(String Parameter, String Value) {
		this.Parameter = Parameter;
		this.Value = Value;
	}

	public String getParameter() {
		return Parameter;
	}

	public String getValue() {
		return Value;
	}
}
