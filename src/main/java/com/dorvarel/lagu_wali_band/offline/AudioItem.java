/*
 * An immutable holder the activity builds per playlist index; the grid cell shows its title.
 */
package com.dorvarel.lagu_wali_band.offline;

/**
 * One track of the playlist as the launcher activity lists it.
 */
final class AudioItem
{
	final String title;
	final String description;
	/**
	 * The track's file URI, which is also its key in the offline cache.
	 */
	final String file;

	AudioItem(final String title, final String description, final String file)
	{
		this.title = title;
		this.description = description;
		this.file = file;
	}
}
