package com.galmefen.utils;

/**
 * One cassette of the cassettes configuration: its id, its number of levels and its Z pitch.
 */
public class CassetteConfTable {

	private int Id;
	private int Levels;
	private int ZPitch;

	public CassetteConfTable(int Id, int Levels, int ZPitch) {
		this.Id = Id;
		this.Levels = Levels;
		this.ZPitch = ZPitch;
	}

	public int getId() {
		return Id;
	}

	public int getLevels() {
		return Levels;
	}

	public int getZPitch() {
		return ZPitch;
	}
}
