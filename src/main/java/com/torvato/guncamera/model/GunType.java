/*
 * Pairs a display name with an icon resource id.
 */
package com.torvato.guncamera.model;

public class GunType {

	public String name;
	public int icon;

	public GunType(String name, int icon) {
		this.name = name;
		this.icon = icon;
	}

}
