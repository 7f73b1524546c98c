/*
 * Groups four public arrays (ids, thumbids, timestamps, orientations) with no logic.
 */
package com.obtazo.nemo.util.crop;

public class ImageList{
	public long[] ids;
	public long[] thumbids;
	public long[] timestamp;
	public int[] orientation;
}
