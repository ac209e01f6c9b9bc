/*
 * Holds one video entry's name, path, thumbnail bitmap and duration text, with a getter and setter
 * per field and no checks; every field is null until its setter is called.
 */
package com.tutk.P2PCam264.object;

import android.graphics.Bitmap;

public class VideoFile {
	private String name;
	private String path;
	private Bitmap image;
	private String duration;

	public String getDuration() {
		return duration;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setName(String name) {
		this.name = name;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
