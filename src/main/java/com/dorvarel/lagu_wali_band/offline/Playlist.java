/*
 * Playlist is plain data. PlaylistLoader turns it into and out of its JSON file while tracking its
 * own state, and PlaylistExpander builds one by appending tracks, then build copies its fields
 * into a plain Playlist. A loader is used by calling readFile and then parse, or by calling
 * writeFile on a playlist from the constructor or from parse. Its state moves from PENDING to
 * RUNNING to DONE or FAILED, and once it is CANCELLED, start, finish and fail leave it alone.
 */
package com.dorvarel.lagu_wali_band.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A playlist: its details and its tracks, as parallel arrays of files, titles, descriptions and
 * track types. It is kept as JSON in one of the app's private files.
 */
class Playlist
{
	String id, name, description, category, author, image;
	/**
	 * The arrays are parallel: the same index is the same track. Any of them may be null when
	 * missing from the JSON.
	 */
	String[] files, titles, descriptions, trackTypes;

	Playlist() {}

	/**
	 * Arrays are shared, not copied. expand always swaps in new arrays, so a Playlist built
	 * earlier keeps its tracks.
	 */
	private Playlist(final Playlist other)
	{
		id = other.id;
		name = other.name;
		description = other.description;
		category = other.category;
		author = other.author;
		image = other.image;
		files = other.files;
		titles = other.titles;
		descriptions = other.descriptions;
		trackTypes = other.trackTypes;
	}

	/**
	 * Reads a playlist file and writes one. The state field may be set to CANCELLED from another
	 * thread.
	 */
	static final class PlaylistLoader
	{
		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file read was last written, in wall-clock milliseconds.
		 */
		long lastModified;
		private Playlist playlist;
		private String text;

		PlaylistLoader() {}

		PlaylistLoader(final Playlist playlist) { this.playlist = playlist; }

		boolean isPending() { return state == LoaderState.PENDING; }

		boolean isRunning() { return state == LoaderState.RUNNING; }

		boolean isCancelled() { return state == LoaderState.CANCELLED; }

		boolean isFailed() { return state == LoaderState.FAILED; }

		/**
		 * Throws FileNotFoundException when the private file does not exist.
		 */
		void readFile(final Context context, final String filename) throws IOException
		{
			start();
			// This gives the path of the same private file and is used only for its modification
			// time.
			File file = context.getFileStreamPath(filename);
			try (FileInputStream in = context.openFileInput(filename))
			{
				// Read only after openFileInput succeeded, so a missing file leaves lastModified
				// unchanged.
				lastModified = file.lastModified();
				text = new String(readAll(in), StandardCharsets.UTF_8);
			}
			catch (IOException e)
			{
				// A missing file is marked FAILED as well, then rethrown as FileNotFoundException.
				fail();
				throw e;
			}
			finish();
		}

		/**
		 * Builds the playlist from the text readFile read; a text that is not a playlist throws.
		 */
		Playlist parse(final Context context) throws IOException
		{
			// Needs the text from a successful readFile. parse does not change the state on
			// success.
			try {
				JSONObject json = new JSONObject(text);
				playlist = new Playlist();
				// isNull is true for an absent key as well as a JSON null, so both read as null.
				playlist.id = text(json, "id");
				playlist.name = text(json, "name");
				playlist.description = text(json, "description");
				playlist.category = text(json, "category");
				playlist.author = text(json, "author");
				playlist.image = text(json, "image");
				// A key that is absent or not an array gives null.
				playlist.files = array(json, "files");
				playlist.titles = array(json, "titles");
				playlist.descriptions = array(json, "descriptions");
				playlist.trackTypes = array(json, "trackTypes");
				// The parsed playlist replaces the loader's own, so a later writeFile writes it.
				return playlist;
			}
			catch (JSONException e)
			{
				fail();
				throw new IOException("Not a playlist", e);
			}
		}

		/**
		 * Needs a playlist, either passed to the constructor or produced by parse.
		 */
		void writeFile(final Context context, final String filename) throws IOException
		{
			start();
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONObject json = new JSONObject();
				// JSONObject.put with a null value removes the key, so null fields are left out
				// and text() reads them back as null.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("author", playlist.author);
				json.put("image", playlist.image);
				// array(null) returns null, so missing arrays are left out of the file too.
				json.put("files", array(playlist.files));
				json.put("titles", array(playlist.titles));
				json.put("descriptions", array(playlist.descriptions));
				json.put("trackTypes", array(playlist.trackTypes));
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException | JSONException e)
			{
				fail();
				// A JSONException is wrapped so callers handle a single exception type.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			finish();
		}

		/**
		 * CANCELLED is final; none of these three steps leave it.
		 */
		private void start() { if (!isCancelled()) state = LoaderState.RUNNING; }

		private void finish() { if (!isCancelled()) state = LoaderState.DONE; }

		private void fail() { if (!isCancelled()) state = LoaderState.FAILED; }

		private static byte[] readAll(final FileInputStream in) throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The loop ends when read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}

		private static String text(final JSONObject json, final String key) throws JSONException
		{
			return json.isNull(key) ? null : json.getString(key);
		}

		private static String[] array(final JSONObject json, final String key) throws JSONException
		{
			JSONArray array = json.optJSONArray(key);
			if (array == null)
			{
				return null;
			}
			String[] result = new String[array.length()];
			for (int i = 0; i < result.length; i++)
			{
				// getString also turns non-string values into text, so [1, 2] reads as "1" and
				// "2".
				result[i] = array.getString(i);
			}
			return result;
		}

		private static JSONArray array(final String[] values)
		{
			// The JSONArray copies the list's values into itself.
			return values != null ? new JSONArray(Arrays.asList(values)) : null;
		}
	}

	/**
	 * Builds a playlist from its details and tracks; expand adds tracks after those already set.
	 */
	static final class PlaylistExpander extends Playlist
	{
		/**
		 * This state belongs to the expander alone and is separate from any loader's state.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		PlaylistExpander(final String id, final String name)
		{
			this.id = id;
			this.name = name;
		}

		boolean isPending() { return state == PlaylistLoader.LoaderState.PENDING; }

		boolean isRunning() { return state == PlaylistLoader.LoaderState.RUNNING; }

		boolean isCancelled() { return state == PlaylistLoader.LoaderState.CANCELLED; }

		/**
		 * Once cancelled, expand adds nothing and returns the expander unchanged.
		 */
		void cancel() { state = PlaylistLoader.LoaderState.CANCELLED; }

		PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
		{
			// Example: an expander holding files [a] that expands with [b, c] ends with files [a,
			// b, c]. The other three arrays grow the same way.
			if (!isCancelled())
			{
				state = PlaylistLoader.LoaderState.RUNNING;
				this.files = append(this.files, files);
				this.titles = append(this.titles, titles);
				this.descriptions = append(this.descriptions, descriptions);
				this.trackTypes = append(this.trackTypes, trackTypes);
				// Checked again so that a cancel made during the appending stays CANCELLED, even
				// though the arrays were already extended.
				if (!isCancelled())
				{
					state = PlaylistLoader.LoaderState.DONE;
				}
			}
			return this;
		}

		/**
		 * Gives a plain Playlist without the expander's state, sharing the current arrays.
		 */
		Playlist build() { return new Playlist(this); }

		private static String[] append(final String[] first, final String[] second)
		{
			// A null first array counts as empty. The second must not be null.
			String[] head = first != null ? first : new String[0];
			String[] result = Arrays.copyOf(head, head.length + second.length);
			System.arraycopy(second, 0, result, head.length, second.length);
			return result;
		}
	}
}
