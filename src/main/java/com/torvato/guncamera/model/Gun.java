/*
 * Describes one selectable gun: its name, icon, hand and scope image resources, sound id, sniper
 * flag, flash flag and two optional GunAnimation settings. The shorter constructors fill in
 * defaults (no flash, null animations), so callers must check anim and scopeAnim for null.
 */
package com.torvato.guncamera.model;

public class Gun {

	public String name;
	public int iconResource;
	public int handResource;
	public int scopeResource; 
	public int sound;
	public boolean isSniper;
	public boolean withFlash;
	public GunAnimation anim;
	public GunAnimation scopeAnim;

	public Gun(String name, int icon, int handRes, int scopeRes, int sound, boolean sniper) {
		this.name = name;
		iconResource = icon;
		handResource = handRes;
		scopeResource = scopeRes;
		this.sound = sound;
		isSniper = sniper;
		withFlash = false;
		anim = null;
		scopeAnim = null;
	}

	public Gun(String name, int icon, int handRes, int scopeRes, int sound, boolean sniper, boolean flash) {
		this.name = name;
		iconResource = icon;
		handResource = handRes;
		scopeResource = scopeRes;
		this.sound = sound;
		isSniper = sniper;
		withFlash = flash;
		anim = null;
		scopeAnim = null;
	}
	
	public Gun(String name, int icon, int handRes, int scopeRes, int sound, boolean sniper, boolean flash, GunAnimation anim, GunAnimation scopeAnim) {
		this.name = name;
		iconResource = icon;
		handResource = handRes;
		scopeResource = scopeRes;
		this.sound = sound;
		isSniper = sniper;
		withFlash = flash;
		this.anim = anim;
		this.scopeAnim = scopeAnim;
	}
	
	/**
	 * Plain value holder for a target offset (toX, toY), a repeat count and a duration; the code
	 * here gives them no units.
	 */
	public static class GunAnimation {
		public float toX;
		public float toY;
		public int repeatCount;
		public int duration;
		
		public GunAnimation(float toX, float toY, int repeatCount, int duration) {
			this.toX = toX;
			this.toY = toY;
			this.repeatCount = repeatCount;
			this.duration = duration;
		}
	}
	
	
}
