package ru.britevio.hairstyle;

public final class BuildConfig {
	

	public final static boolean DEBUG = false;

}
