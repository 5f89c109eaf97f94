package com.peltevan.relax.model;

/**
 * One sound: its number, its button images (normal and selected), its label and its raw audio.
 */
public class Sound {

	public int id;
	public int imageRes;
	public int selectedImageRes;
	public int labelRes;
	public int soundRes;

	/**
	 * Stores the five values as given; nothing here checks that a resource id exists.
	 */
	public Sound(int id, int imageRes, int selectedImageRes, int labelRes,
			int soundRes) {
		this.id = id;
		this.imageRes = imageRes;
		this.selectedImageRes = selectedImageRes;
		this.labelRes = labelRes;
		this.soundRes = soundRes;
	}
}
