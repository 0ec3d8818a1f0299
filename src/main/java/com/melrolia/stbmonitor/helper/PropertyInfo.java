/*
 * Holds one public flag, isStbMonitorOn, which starts out true.
 */
package com.melrolia.stbmonitor.helper;

public class PropertyInfo {
	public boolean isStbMonitorOn = true;
}
