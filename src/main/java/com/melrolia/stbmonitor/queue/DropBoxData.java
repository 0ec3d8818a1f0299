/*
 * Carries one record's tag, time value, file path, version strings and package name, with
 * equality, hashing and a time-then-tag ordering for comparing and sorting records.
 */
package com.melrolia.stbmonitor.queue;

import java.util.Comparator;

public class DropBoxData {

	public String tag = "";
	public long timeTAG = -1L;
	public String filePath = "";
	public String versionCode = "";
	public String versionName = "";
	public String packageName = "";

	public DropBoxData() {

	}

	public DropBoxData(String tag, long timeTag, String filePath) {
		this.tag = tag;
		this.timeTAG = timeTag;
		this.filePath = filePath;
	}

	public DropBoxData(String tag, long timeTag, String filePath,
			String versionCode, String versionName, String packageName) {
		this.tag = tag;
		this.timeTAG = timeTag;
		this.filePath = filePath;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.packageName = packageName;
	}

	@Override
	public boolean equals(Object o) {
		// packageName is left out of the comparison, so two records differing only in package are
		// equal.
		DropBoxData dropBoxDataBuff = (DropBoxData) o;
		if (filePath.equals(dropBoxDataBuff.filePath)
				&& tag.equals(dropBoxDataBuff.tag)
				&& timeTAG == dropBoxDataBuff.timeTAG
				&& versionCode.equals(dropBoxDataBuff.versionCode)
				&& versionName.equals(dropBoxDataBuff.versionName)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Sums the lengths of strings that equals compares, so equal records hash alike; e.g. tag
		// a, filePath /x, versionCode 1, versionName 1.0 give 1+2+1+3 = 7.
		return tag.length() + filePath.length() + versionCode.length()
				+ versionName.length();

	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(tag);
		buf.append("  ");
		buf.append(timeTAG);
		buf.append("  ");
		buf.append(filePath);
		buf.append("  ");
		buf.append(packageName);
		buf.append("  ");
		buf.append(versionCode);
		buf.append("  ");
		buf.append(versionName);
		return buf.toString();
	}

	public static class TimeComparator implements Comparator<DropBoxData> {

		@Override
		public int compare(DropBoxData d1, DropBoxData d2) {
			// Orders by timeTAG ascending and breaks ties by tag in String order; e.g. times 5 and
			// 7 give -1, and equal times with tags a and b give a negative value.
			if (d1.timeTAG > d2.timeTAG) {
				return 1;
			} else if (d1.timeTAG < d2.timeTAG) {
				return -1;
			} else {
				return d1.tag.compareTo(d2.tag);
			}
		}
	}
}
