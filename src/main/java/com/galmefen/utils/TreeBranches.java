package com.galmefen.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A named branch of the configuration tree in the window, with one line per child.
 */
public class TreeBranches {

	private String Name;
	private List<String> Children = new ArrayList<String>();

	public TreeBranches(String Name) {
		this.Name = Name;
	}

	public void addChildren(String Child) {
		Children.add(Child);
	}

	public String getName() {
		return Name;
	}

	public List<String> getChildren() {
		return Children;
	}
}
