package com.selnoren.scanner.util;

/**
 * Build-time settings. CHANNEL is null until App.getUmengChannel() reads it from the manifest.
 */
public class BuildSetting {

	public static String CHANNEL = null;
}
