/*
 * Holds an unchangeable list of AudioItems with the current index and the repeat and shuffle modes
 * that next and previous use to move through it. Navigation works on a play order: the item
 * indexes in sequence for SEQUENTIAL, or a stored shuffled permutation for SHUFFLE that playOrder
 * draws on demand. PlaylistBuilder makes new playlists from resource arrays, expanding podcast
 * feeds over the network. PlaylistLoader writes playlists as JSON and reads them back through
 * toJson and fromJson. Both helpers keep a volatile state that the main thread sets to cancel work
 * running on a worker thread.
 */
package com.elravia.super_musc_hazina80;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current track and the modes that say how playback moves on. The
 * screens, AudioService and the playlist managers hand one instance around. The items never
 * change once built, so any thread may read them; the current index, the play order and the
 * state are written on the main thread only.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * Why the playlist moves on: the user asked for another track, or the current one ended. Only
	 * a track's end repeats one track or stops after the last.
	 */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	/**
	 * How the playlist gets its tracks: AUTOMATIC builds replace each podcast entry by its feed's
	 * items.
	 */
	public enum ExpansionMode {
		AUTOMATIC
	}

	public String id;
	public String name;
	/** Assets are read from folder + "/" + uri; null or empty means the uri alone. */
	public String folder;
	public String description;
	public String image;
	public String author;
	public String date;
	public String ownerClass;
	public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	/** When the tracks were built from their sources, in epoch ms; saving keeps it. */
	public long timestamp;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state on this playlist; never null. */
	public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Item indexes in shuffled play order; null until the first shuffle. */
	private volatile int[] order;
	/** -1 when there is no current track. */
	private volatile int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		// The list is copied and wrapped, so later changes to the caller's list never reach the
		// playlist.
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The item at the index, or null for an index outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Any int is taken; an index outside the list leaves no current track (-1).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps isCurrentIndex(-1) false when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Matches by isSameTrack, not by reference, and returns the first match or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Calls equals on the stored uri, so a null argument gives -1.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist means the same id; false for null.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * True when the other playlist holds the same tracks in the same places, on the same current
	 * one; the screens carry the service's current track over to a new list that is not.
	 */
	public boolean contentEquals(Playlist other) {
		// Sizes and current indexes are compared first; the track loop runs only when both agree.
		if (other == null || other.size() != size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True for this same object, or for equal content with the same play order.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Arrays.equals treats two null orders as equal, so two lists that were never shuffled
		// match on content alone.
		return other == this || (contentEquals(other) && Arrays.equals(order, other.order));
	}

	/**
	 * Draws a new play order for SHUFFLE. The indexes of the items stay as they are; the current
	 * track comes first, so the others follow it in random order.
	 */
	public void shuffle() {
		int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = i;
		}
		Random random = new Random();
		// Fisher-Yates: each step swaps slot i with a random slot from 0 to i, so every
		// permutation is equally likely.
		for (int i = newOrder.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = swap;
		}
		int position = positionOf(newOrder, currentIndex);
		// Example: four items, current 2, drawn order [3, 2, 0, 1]. The current track is at
		// position 1, so 3 moves to slot 1 and 2 moves to the front, giving [2, 3, 0, 1]. With no
		// current track, positionOf gives -1 and nothing moves.
		if (position > 0) {
			newOrder[position] = newOrder[0];
			newOrder[0] = currentIndex;
		}
		order = newOrder;
	}

	/**
	 * Moves to the next track in play order and returns its index. At a track's end ONE_TRACK
	 * stays on the current track, and after the last track only ALL_TRACKS starts over; otherwise
	 * -1 is returned and the current index stays. A manual advance always wraps around.
	 */
	public int next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return -1;
		}
		// ONE_TRACK needs a valid current index; with none, the advance falls through to the play
		// order.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int[] playOrder = playOrder();
		// With no current track, positionOf returns -1, so the position is 0 and the first track
		// in play order becomes current.
		int position = positionOf(playOrder, currentIndex) + 1;
		if (position == playOrder.length) {
			// Example: three items in sequence with current 2 give position 3. A TRACK_ENDED with
			// OFF returns -1 and leaves 2 current, while MANUAL or ALL_TRACKS wraps to item 0.
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		currentIndex = playOrder[position];
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order, from the first to the last, and returns its index.
	 */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex) - 1;
		// Position -1 (on the first track) and -2 (no current track) both wrap to the last track
		// in play order.
		currentIndex = playOrder[position < 0 ? playOrder.length - 1 : position];
		return currentIndex;
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A missing order, or one loaded for a different size, is redrawn here, so next and
			// previous can replace the order as a side effect. SEQUENTIAL builds a fresh identity
			// array on each call and leaves any stored shuffle order intact.
			if (order == null || order.length != items.size()) {
				shuffle();
			}
			return order;
		}
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private static int positionOf(int[] playOrder, int index) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whether the playlist named by these arrays must be expanded in the background: true when an
	 * entry is a podcast feed.
	 */
	public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesId);
		String[] files = resources.getStringArray(trackFilesId);
		// The arrays are walked only up to the shorter length, and a podcast entry with an empty
		// file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called on the main thread before a screen compares its playlist with the service's: the
	 * service first takes the playlists that managers have loaded or expanded meanwhile, so the
	 * comparison sees its latest list.
	 */
	public static void prepareMerge() {
		AudioService.handOverPlaylists();
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// Android's JSONObject.put drops a key whose value is null, so null fields are absent from
		// the JSON and string() reads them back as null.
		json.put("timestamp", timestamp);
		json.put("id", id);
		json.put("name", name);
		json.put("folder", folder);
		json.put("description", description);
		json.put("image", image);
		json.put("author", author);
		json.put("date", date);
		json.put("ownerClass", ownerClass);
		json.put("expansionMode", expansionMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("currentIndex", currentIndex);
		// order is volatile and shuffle replaces it whole, so reading it once gives one consistent
		// array.
		int[] playOrder = order;
		if (playOrder != null) {
			JSONArray orderJson = new JSONArray();
			for (int index : playOrder) {
				orderJson.put(index);
			}
			json.put("order", orderJson);
		}
		JSONArray itemsJson = new JSONArray();
		for (AudioItem item : items) {
			JSONObject itemJson = new JSONObject();
			itemJson.put("uri", item.uri);
			itemJson.put("title", item.title);
			itemJson.put("description", item.description);
			itemJson.put("type", item.type.name());
			itemJson.put("artist", item.artist);
			itemJson.put("album", item.album);
			itemJson.put("year", item.year);
			itemsJson.put(itemJson);
		}
		json.put("items", itemsJson);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// A missing required key throws JSONException and an unknown enum name throws
		// IllegalArgumentException; buildPlaylist turns both into an IOException.
		JSONArray itemsJson = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < itemsJson.length(); i++) {
			JSONObject itemJson = itemsJson.getJSONObject(i);
			AudioItem item = new AudioItem(itemJson.getString("uri"), string(itemJson, "title"), string(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
			item.artist = string(itemJson, "artist");
			item.album = string(itemJson, "album");
			item.year = string(itemJson, "year");
			items.add(item);
		}
		Playlist playlist = new Playlist(items);
		playlist.timestamp = json.getLong("timestamp");
		playlist.id = string(json, "id");
		playlist.name = string(json, "name");
		playlist.folder = string(json, "folder");
		playlist.description = string(json, "description");
		playlist.image = string(json, "image");
		playlist.author = string(json, "author");
		playlist.date = string(json, "date");
		playlist.ownerClass = string(json, "ownerClass");
		playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		// setCurrentIndex turns a saved index outside the items into -1.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		JSONArray orderJson = json.optJSONArray("order");
		// An order whose length differs from the item count is dropped; playOrder then draws a new
		// one on first use in SHUFFLE.
		if (orderJson != null && orderJson.length() == items.size()) {
			int[] order = new int[orderJson.length()];
			for (int i = 0; i < order.length; i++) {
				order[i] = orderJson.getInt(i);
			}
			playlist.order = order;
		}
		return playlist;
	}

	/** A string member, null where it was null or absent when written. */
	private static String string(JSONObject json, String key) {
		// A present non-null value is returned through optString, so a number stored under the key
		// comes back as its text.
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * Reads a playlist from a JSON file in the app's files folder, or writes one there. The
	 * managers run it on their worker threads and cancel it from the main thread through state.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING,
			LOADING,
			SAVING,
			DONE,
			CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		/** The timestamp of the playlist read or written. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject data;

		/** A loader that reads. */
		public PlaylistLoader() {
			this(null);
		}

		/** A loader that writes this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException, a file
		 * that is no playlist an IOException; a cancel stops the reading.
		 */
		public void load(Context context, String fileName) throws IOException {
			// begin refuses once the loader is cancelled, so a loader cancelled before it ran
			// reads nothing and keeps CANCELLED.
			if (!begin(LoadState.LOADING)) {
				return;
			}
			StringBuilder text = new StringBuilder();
			Reader in = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
			try {
				char[] buffer = new char[4096];
				for (int count; (count = in.read(buffer)) != -1; ) {
					// Cancellation is checked once per chunk of up to 4096 chars; returning here
					// leaves data unset and the state CANCELLED.
					if (isCancelled()) {
						return;
					}
					text.append(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// An empty file leaves data null and timestamp unchanged, yet still ends DONE; isEmpty
			// then reports true.
			if (text.length() != 0) {
				try {
					data = new JSONObject(text.toString());
					timestamp = data.getLong("timestamp");
				} catch (JSONException e) {
					throw new IOException("Not a playlist: " + fileName, e);
				}
			}
			// end keeps CANCELLED if a cancel came during parsing, so a finished state alone is
			// not DONE.
			end();
		}

		/** True when the file read holds no tracks. */
		public boolean isEmpty() {
			// optJSONArray gives null for a missing or non-array items member, which counts as
			// empty.
			JSONArray itemsJson = data != null ? data.optJSONArray("items") : null;
			return itemsJson == null || itemsJson.length() == 0;
		}

		/** The playlist read by load. */
		public Playlist buildPlaylist(Context context) throws IOException {
			try {
				// Needs a load that filled data; isEmpty returning false guarantees that data is
				// set.
				return fromJson(data);
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist", e);
			}
		}

		/**
		 * Writes the playlist with its own timestamp, so a playlist saved again keeps the age of
		 * its tracks.
		 */
		public void save(Context context, String fileName) throws IOException {
			// Cancellation is checked only here; once writing starts, the whole file is written.
			if (!begin(LoadState.SAVING)) {
				return;
			}
			byte[] bytes;
			try {
				bytes = playlist.toJson().toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException("Playlist not written", e);
			}
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			// The loader's timestamp mirrors the playlist's, not the time of writing.
			timestamp = playlist.timestamp;
			end();
		}

		private boolean begin(LoadState work) {
			// Shared by load and save: a cancel set from the main thread before the work starts
			// wins.
			if (state == LoadState.CANCELLED) {
				return false;
			}
			state = work;
			return true;
		}

		private void end() {
			// Only a running job becomes DONE; a cancel set meanwhile is kept.
			if (state != LoadState.CANCELLED) {
				state = LoadState.DONE;
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.LOADING || state == LoadState.SAVING;
		}
	}

	/**
	 * Builds a playlist from the four parallel arrays of a screen: files, titles, descriptions and
	 * types. A podcast entry becomes its feed's items, read over the network, so a list with one is
	 * built by a manager on its worker thread, which may cancel the build from the main thread.
	 */
	public static class PlaylistBuilder {

		public String id;
		public String name;
		public String description;
		public String image;
		public String author;
		public String date;
		public String ownerClass;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/** Entries of {file, title, description, type}. */
		private final List<String[]> tracks = new ArrayList<String[]>();
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean finished;

		/** A screen's builder, owned by the screen's class. */
		public PlaylistBuilder(Context context) {
			// Only the owner class is set; id and name stay null until assigned.
			ownerClass = context.getClass().getName();
		}

		/** A manager's builder for the playlist with this id and name. */
		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId), resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/**
		 * Adds one entry per file; a title, description or type missing from its shorter array is
		 * null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The files array sets the count; titles, descriptions or types beyond its length are
			// ignored.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(types, i)});
			}
			return this;
		}

		private static String at(String[] array, int index) {
			return index < array.length ? array[index] : null;
		}

		/**
		 * The playlist, stamped with the build time; null when cancelled or when a feed can't be
		 * read.
		 */
		public Playlist build() {
			// started is set before any work and finished is set in the finally block, so
			// isRunning is true only while this method runs.
			started = true;
			try {
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (String[] track : tracks) {
					// Cancellation is checked before each entry and again after building. A feed
					// being read also stops its parse loop when cancelled, but the final check
					// then discards the partial result.
					if (cancelled) {
						return null;
					}
					AudioItem.Type type = AudioItem.Type.fromName(track[3]);
					if (type == AudioItem.Type.PODCAST) {
						// A podcast entry adds its feed's episodes in feed order; the entry's own
						// title and description are not used.
						items.addAll(readFeed(track[0]));
					} else {
						items.add(new AudioItem(track[0], track[1], track[2], type));
					}
				}
				Playlist playlist = new Playlist(items);
				playlist.id = id;
				playlist.name = name;
				playlist.description = description;
				playlist.image = image;
				playlist.author = author;
				playlist.date = date;
				playlist.ownerClass = ownerClass;
				playlist.expansionMode = expansionMode;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.timestamp = System.currentTimeMillis();
				// The shuffle runs with no current track, so no item is moved to the front of the
				// drawn order.
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					playlist.shuffle();
				}
				return cancelled ? null : playlist;
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} finally {
				finished = true;
			}
		}

		/**
		 * The items of an RSS feed that have an enclosure, each as a url track of the enclosure.
		 */
		private List<AudioItem> readFeed(String feedUri) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			URL feedUrl = new URL(feedUri);
			HttpURLConnection connection = (HttpURLConnection) feedUrl.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the charset from the XML itself.
				parser.setInput(connection.getInputStream(), null);
				String title = null;
				String summary = null;
				String enclosure = null;
				boolean inItem = false;
				// The cancelled flag also ends this loop early, returning the episodes read so
				// far.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if ("item".equals(tag)) {
							inItem = true;
							// The fields are reset at each item, so an item without a title or
							// enclosure never inherits the previous item's.
							title = summary = enclosure = null;
						} else if (inItem && "title".equals(tag)) {
							title = parser.nextText();
						} else if (inItem && "description".equals(tag)) {
							summary = parser.nextText();
						} else if (inItem && "enclosure".equals(tag)) {
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						if (!TextUtils.isEmpty(enclosure)) {
							episodes.add(new AudioItem(new URL(feedUrl, enclosure).toString(), title, summary, AudioItem.Type.URL));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			return episodes;
		}

		/** Called from the main thread; build stops at the next entry. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Created, not yet building. */
		public boolean isPending() {
			// A builder cancelled before it started is not pending.
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished;
		}
	}
}
