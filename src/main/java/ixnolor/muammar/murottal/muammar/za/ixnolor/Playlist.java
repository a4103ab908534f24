/*
 * Holds an ordered track list, a cursor (currentIndex) and the play modes, and computes the next
 * or previous track from either the natural index order or a cached shuffled permutation.
 * PlaylistExpander collects entries. It turns each feed entry into that feed's episodes by
 * streaming the RSS through a namespace-aware pull parser, and build then copies everything into a
 * new Playlist. PlaylistLoader writes a Playlist to a JSON file and reads it back. Both helpers
 * report progress through a CancelState, which a cancel from another thread fixes at CANCELLED.
 * The items list is private, so only these nested builders can fill it.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an Audio or Podcast screen, the current track, and the shuffle and repeat modes.
 * A playlist is built by a PlaylistExpander (from the screen's track arrays, fetching podcast
 * feeds on a manager's worker thread) and stored as JSON in app storage by a PlaylistLoader.
 */
public class Playlist {
	/** AUTOMATIC on the Audio screens, MANUAL on the Podcast screens. */
	public enum PlaylistSource { MANUAL, AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the Next button; COMPLETED: the track ended, so ONE_TRACK plays it again. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The screen's playlist path, e.g. {@code Audio160188/playlist_630567_547916_160188}. */
	public String id;
	public String title;
	public String description;
	public String author;
	public String link;
	public String imageUrl;
	public PlaylistSource source = PlaylistSource.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** Asset folder of the bundled tracks: the id. */
	public String folder;
	/** Full name of the Episode class (Podcast screens) or of the Audio screen itself. */
	public String activityClassName;
	/** Simple name of activityClassName; never null, and matches no class name when that is null. */
	public String shortClassName = "\0";

	/** Time of the last expansion, kept when the list is saved again (0: never saved or expanded). */
	long timestamp;
	/**
	 * Items are only ever added, by build and fromJson. Nothing in this class removes or reorders
	 * them, so indexes stay valid for currentIndex and shuffledOrder.
	 */
	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	/** The play order of SHUFFLE mode: the item indexes, shuffled. */
	private List<Integer> shuffledOrder;

	Playlist() {
	}

	/** Whether any entry of the arrays is a feed, so the list must be built by a manager. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			// One feed entry is enough; the scan stops at the first one.
			if (AudioItem.TrackType.fromToken(type).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	/** Called before a screen compares its list with the service's; there is nothing to prepare. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	/** Null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matching uses AudioItem.isSameAs. When a track appears twice, the first match wins.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
			// uri is null.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order. A track that ended is played again in ONE_TRACK
	 * mode; past the last track the order starts over only in ALL_TRACKS mode.
	 * @return false when there is no next track (the current one stays).
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only an end-of-track advance repeats. A MANUAL press in ONE_TRACK mode still moves on,
		// and with no valid current index the normal path below picks a track.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// indexOf returns -1 when currentIndex is -1 or not in the order, so position becomes 0
		// and the first track of the order is chosen. Example: with 3 items in SEQUENTIAL order
		// [0,1,2] and currentIndex 2, position 3 reaches the size. ALL_TRACKS then wraps to 0, and
		// every other mode returns false.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track of the play order; before the first, to the last in ALL_TRACKS mode. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		List<Integer> order = playOrder();
		// With currentIndex -1, indexOf gives -1 and position -2, which is below 0. ALL_TRACKS
		// then picks the last track and the other modes pick the first. At the first track,
		// without ALL_TRACKS, the cursor stays where it is.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		}
		currentIndex = order.get(position);
	}

	/** Draws a new play order for SHUFFLE mode; the list and its indexes stay as they are. */
	public void shuffle() {
		shuffledOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			shuffledOrder.add(i);
		}
		// Each call draws a fresh permutation; currentIndex is left pointing at the same item.
		Collections.shuffle(shuffledOrder);
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A size mismatch means items were added since the last draw, so a new permutation is
			// drawn. Otherwise the old order is kept, so repeated advances walk the same sequence.
			if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
				shuffle();
			}
			return shuffledOrder;
		}
		// SEQUENTIAL builds a fresh identity list [0..size-1] on every call.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/** The very same object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same logical list (same id), though perhaps another object or another version of it. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists with null ids also count as the same, because TextUtils.equals(null, null)
		// is true.
		return other != null && TextUtils.equals(id, other.id);
	}

	private static String shortName(String className) {
		// Keeps everything after the last dot, so "a.b.Foo" gives "Foo". A name with no dot is
		// returned whole, because lastIndexOf gives -1 and substring starts at 0.
		return className != null ? className.substring(className.lastIndexOf('.') + 1) : "\0";
	}

	/**
	 * Builds a playlist: on the UI thread from the track arrays (no network), or on a manager's
	 * worker thread with {@link #expand}, which replaces each podcast entry by the feed's episodes.
	 */
	public static class PlaylistExpander {
		/**
		 * Applies to both the connect and the read, so one feed can stall for up to 15 s per phase
		 * before its timeout exception.
		 */
		private static final int TIMEOUT_MILLIS = 15000;
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		private static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";

		public String id;
		public String title;
		public String description;
		public String author;
		public String link;
		public String imageUrl;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Written by the worker thread and by cancel on another thread. volatile makes the latest
		 * value visible to both, and the synchronized moveTo keeps a CANCELLED from being replaced
		 * by a racing RUNNING or FINISHED.
		 */
		private volatile PlaylistLoader.CancelState state = PlaylistLoader.CancelState.PENDING;
		/**
		 * Published so that cancel can disconnect the connection of the feed currently being read.
		 */
		private volatile HttpURLConnection connection;
		private long expandedAt;

		/** On a screen: the caller sets the id and the other fields. */
		public PlaylistExpander(Context context) {
		}

		/** In a manager: a new version of the list with this id and title. */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the entries of the four parallel arrays that need no network (not the feeds). */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// The four arrays are parallel and indexed by the files array, so a shorter titles,
			// descriptions or types array throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
				if (!type.isExpandable()) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			return this;
		}

		/**
		 * Adds the entries in order, each podcast feed as its episodes (fetched over HTTP, so not on
		 * the UI thread). A feed that can't be read is skipped; if nothing at all is left,
		 * {@link #build} returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			moveTo(PlaylistLoader.CancelState.RUNNING);
			// Cancellation is checked before each entry; entries already added stay in items.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
				if (!type.isExpandable()) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				// Only IOException and XmlPullParserException are caught here. Any other runtime
				// exception from a feed leaves expand and reaches the caller.
				try {
					readFeed(files[i]);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
			// Set even when the expansion was cancelled or came out empty; build ignores it then
			// because it returns null.
			expandedAt = System.currentTimeMillis();
			// After a cancel, moveTo keeps CANCELLED, so build still returns null even though
			// FAILED or FINISHED was requested here.
			moveTo(items.isEmpty() ? PlaylistLoader.CancelState.FAILED : PlaylistLoader.CancelState.FINISHED);
			return this;
		}

		/** Reads an RSS 2.0 feed: one URL item per enclosure, and the channel's metadata where none is set. */
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
			// Stored before any network call, so a cancel during connect or read can reach it.
			connection = http;
			try {
				http.setConnectTimeout(TIMEOUT_MILLIS);
				http.setReadTimeout(TIMEOUT_MILLIS);
				// getResponseCode sends the request. Any status other than 200 ends this feed with
				// an IOException, which expand catches.
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + http.getResponseCode() + " for " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces on, getName gives the local name and getNamespace the URI. The
				// key below is therefore built with fixed prefixes, whatever prefix the feed
				// itself declares.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser take the encoding from the XML declaration.
				parser.setInput(http.getInputStream(), null);
				ArrayList<AudioItem> episodes = new ArrayList<AudioItem>();
				// The channel's fields, held in an item: uri is its link, artist its author.
				AudioItem channel = new AudioItem(null, null, null, AudioItem.TrackType.PODCAST);
				AudioItem item = null;
				String image = null;
				String editor = null;
				boolean inImage = false;
				// The loop also stops on cancel, but the episodes gathered so far are still added
				// below.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					String name = parser.getName();
					// End tags are handled before the START_TAG filter. Closing an item keeps it
					// only if an enclosure gave it a uri, and closing an image ends the channel
					// image block.
					if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
						if (item.uri != null) {
							episodes.add(item);
						}
						item = null;
					} else if (event == XmlPullParser.END_TAG && "image".equals(name)) {
						inImage = false;
					}
					if (event != XmlPullParser.START_TAG) {
						continue;
					}
					String namespace = parser.getNamespace();
					// Tags in any other namespace get the empty key and match no branch below, so
					// for example a media:title does not overwrite the title.
					String key = ITUNES.equals(namespace) ? "itunes:" + name
							: CONTENT.equals(namespace) ? "content:" + name
							: "".equals(namespace) ? name : "";
					// Fields met outside an item go to the channel holder, so title, description
					// and author fill the episode or the channel depending on where they appear.
					AudioItem target = item != null ? item : channel;
					if ("item".equals(key)) {
						item = new AudioItem(null, null, null, AudioItem.TrackType.URL);
					} else if ("enclosure".equals(key) && item != null) {
						item.uri = parser.getAttributeValue(null, "url");
					} else if ("itunes:image".equals(key) && item == null && image == null) {
						// Only the first channel-level itunes:image counts; an image inside an
						// item is ignored.
						image = parser.getAttributeValue(null, "href");
					} else if ("image".equals(key)) {
						inImage = true;
					} else if ("url".equals(key) && inImage && image == null) {
						// Inside the RSS image block only its url is read.
						image = parser.nextText().trim();
					} else if (inImage) {
						// The image block's own title and link are skipped here, so they cannot
						// overwrite the channel title and link.
						continue;
					} else if ("title".equals(key)) {
						target.title = parser.nextText().trim();
					} else if ("link".equals(key) && item == null) {
						// An item's own link is ignored; only the channel link is kept.
						channel.uri = parser.nextText().trim();
					} else if (("description".equals(key) || "itunes:summary".equals(key)
							|| "content:encoded".equals(key)) && target.description == null) {
						// For each target, the first of description, itunes:summary or
						// content:encoded in document order wins.
						target.description = parser.nextText().trim();
					} else if ("itunes:author".equals(key)) {
						// itunes:author overwrites on every occurrence, so within a block the last
						// one wins.
						target.artist = parser.nextText().trim();
					} else if ("managingEditor".equals(key)) {
						// managingEditor only serves as a fallback for the channel author, applied
						// after parsing.
						editor = parser.nextText().trim();
					} else if ("pubDate".equals(key) && item != null) {
						item.date = parser.nextText().trim();
					} else if ("itunes:duration".equals(key) && item != null) {
						item.duration = parseDuration(parser.nextText());
					}
				}
				if (channel.artist == null) {
					channel.artist = editor;
				}
				for (AudioItem episode : episodes) {
					// Episodes without an itunes:author of their own take the channel's, which may
					// itself come from managingEditor. The album is always set to the channel
					// title.
					episode.artist = episode.artist != null ? episode.artist : channel.artist;
					episode.album = channel.title;
				}
				items.addAll(episodes);
				// Values already set on the expander win. When several feeds are expanded, the
				// first feed that supplies a field fills it.
				title = title != null ? title : channel.title;
				description = description != null ? description : channel.description;
				author = author != null ? author : channel.artist;
				link = link != null ? link : channel.uri;
				imageUrl = imageUrl != null ? imageUrl : image;
			} finally {
				// Clearing the field first means a later cancel finds no connection to close. The
				// disconnect runs on success and on failure alike.
				connection = null;
				http.disconnect();
			}
		}

		/** "h:mm:ss", "mm:ss" or seconds, in seconds; 0 when it can't be read. */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				// Each colon-separated part multiplies the running total by 60. "1:02:03" gives
				// (1×60+2)×60+3 = 3723, "45:30" gives 2730, and "90" gives 90. An empty part, as
				// in "1::2", fails Integer.parseInt and returns 0.
				for (String part : text.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		/** The playlist, or null when expansion built no track or was cancelled. */
		public Playlist build() {
			// A cancel wins over any result, and FAILED means no entry was produced. An expander
			// filled only by fromResources stays PENDING, so it still builds.
			if (isCancelled() || state == PlaylistLoader.CancelState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			playlist.shortClassName = shortName(activityClassName);
			playlist.folder = id;
			// This is 0 when expand never ran, and that makes PlaylistLoader.save stamp the time
			// of the first save.
			playlist.timestamp = expandedAt;
			// Copied into the new playlist's own list, so adding to this expander afterwards does
			// not change the built playlist.
			playlist.items.addAll(items);
			return playlist;
		}

		/** Stops an expansion from another thread, also in the middle of a download. */
		public void cancel() {
			moveTo(PlaylistLoader.CancelState.CANCELLED);
			// Read into a local once, because the worker may clear the field between the check and
			// the call.
			HttpURLConnection http = connection;
			if (http != null) {
				http.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.CancelState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.CancelState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.CancelState.PENDING;
		}

		/** A cancellation is never overwritten. */
		private synchronized void moveTo(PlaylistLoader.CancelState next) {
			if (state != PlaylistLoader.CancelState.CANCELLED) {
				state = next;
			}
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in app storage. The file keeps the time
	 * of the last expansion, so a list that is saved again and again still grows old.
	 */
	public static class PlaylistLoader {
		public enum CancelState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to drop the result. */
		public volatile CancelState cancelState = CancelState.PENDING;
		/** Time of the loaded list's last expansion (the file's time if it has none). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		/** To save this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it can't be read or is no playlist
		 */
		public void load(Context context, String filename) throws IOException {
			moveTo(CancelState.RUNNING);
			boolean done = false;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads to the end of the stream in 8 KiB chunks; read returns -1 at the end,
				// which ends the loop.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				playlist = fromJson(json);
				// A file with no timestamp field falls back to its modification time, so its age
				// can still be measured.
				timestamp = json.has("timestamp") ? json.getLong("timestamp")
						: context.getFileStreamPath(filename).lastModified();
				playlist.timestamp = timestamp;
				done = true;
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException comes from the enum valueOf calls in fromJson when a
				// stored name is unknown. It and malformed JSON are both reported as a single
				// IOException.
				throw new IOException("Not a playlist: " + filename, e);
			} finally {
				in.close();
				// The final state follows done, which is set only after both the playlist and the
				// timestamp are in place.
				moveTo(done ? CancelState.FINISHED : CancelState.FAILED);
			}
		}

		/** The playlist that load() read. */
		public Playlist readPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist; one that was never expanded gets the time of its first save. */
		public void save(Context context, String filename) throws IOException {
			moveTo(CancelState.RUNNING);
			boolean done = false;
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				// Stamping changes the caller's Playlist object too, so later saves of the same
				// object keep this time.
				if (playlist.timestamp == 0) {
					playlist.timestamp = System.currentTimeMillis();
				}
				// The file was already opened in MODE_PRIVATE, which replaces its contents, so if
				// toJson throws, the file is left empty.
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
				done = true;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				out.close();
				moveTo(done ? CancelState.FINISHED : CancelState.FAILED);
			}
		}

		public boolean isCancelled() {
			return cancelState == CancelState.CANCELLED;
		}

		public boolean hasFailed() {
			return cancelState == CancelState.FAILED;
		}

		public boolean isRunning() {
			return cancelState == CancelState.RUNNING;
		}

		public boolean isPending() {
			return cancelState == CancelState.PENDING;
		}

		/** A cancellation is never overwritten. */
		private synchronized void moveTo(CancelState next) {
			if (cancelState != CancelState.CANCELLED) {
				cancelState = next;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			// These field names must match the ones fromJson reads. currentIndex and timestamp are
			// saved so that a reloaded list resumes at the same track and keeps its age.
			json.put("timestamp", playlist.timestamp);
			json.put("id", playlist.id);
			json.put("folder", playlist.folder);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("link", playlist.link);
			json.put("imageUrl", playlist.imageUrl);
			// Enums are stored by name, so renaming a constant makes older files fail in valueOf
			// during load.
			json.put("source", playlist.source.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("activityClassName", playlist.activityClassName);
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("type", item.type.name());
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("date", item.date);
				// The duration is in seconds, as parseDuration produces it.
				entry.put("duration", item.duration);
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = text(json, "id");
			playlist.folder = text(json, "folder");
			playlist.title = text(json, "title");
			playlist.description = text(json, "description");
			playlist.author = text(json, "author");
			playlist.link = text(json, "link");
			playlist.imageUrl = text(json, "imageUrl");
			// A missing enum field falls back to the new object's default: MANUAL, SEQUENTIAL or
			// OFF.
			playlist.source = PlaylistSource.valueOf(json.optString("source", playlist.source.name()));
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", playlist.shuffleMode.name()));
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", playlist.repeatMode.name()));
			playlist.activityClassName = text(json, "activityClassName");
			playlist.shortClassName = shortName(playlist.activityClassName);
			// A missing index gives -1, meaning no current track. The value is not range-checked
			// here, so getCurrentItem returns null when it lies past the list.
			playlist.currentIndex = json.optInt("currentIndex", -1);
			// Unlike the other fields, items is required: getJSONArray throws a JSONException when
			// it is absent, and load turns that into an IOException.
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject entry = items.getJSONObject(i);
				// The track type is required as well; it is read with getString and valueOf.
				AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
						AudioItem.TrackType.valueOf(entry.getString("type")));
				item.artist = text(entry, "artist");
				item.album = text(entry, "album");
				item.date = text(entry, "date");
				// optInt gives 0 when the duration is missing.
				item.duration = entry.optInt("duration");
				playlist.items.add(item);
			}
			return playlist;
		}

		private static String text(JSONObject json, String key) {
			// isNull is true both for a missing key and for an explicit JSON null, so both read
			// back as Java null rather than as the text "null".
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
