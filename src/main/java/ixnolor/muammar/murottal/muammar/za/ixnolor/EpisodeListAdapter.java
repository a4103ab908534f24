/*
 * Binds a Playlist to RecyclerView rows and forwards row clicks and long presses to listeners by
 * adapter position. Each bind fills whichever text views the holder found and hides any whose text
 * is empty, so one adapter serves several row layouts. The status line comes from the cache once
 * setCacheListener has given one. Otherwise it comes from the playlist's playbackState, and only
 * for the current row. Changing the playlist or the cache redraws every row.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of an Audio or a Podcast list, one per item of the playlist. Each row layout has the
 * views it needs of title_text, description_text, date_text and status_text. The current item's
 * title is bold. status_text shows the download state and saved position of an item once a cache
 * is set, and else the playback state of the current item.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder> {
	public interface EpisodeClickListener {
		void onEpisodeClick(int position);
	}

	/** Builds the context menu of a row; its items carry the row's position as their id. */
	public interface ContextMenuCreator {
		void onCreateEpisodeContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	/**
	 * May be null; the item count is then 0, so no row gets bound.
	 */
	private Playlist playlist;
	private CacheListener cache;

	public EpisodeListAdapter(Context context, EpisodeClickListener clickListener, ContextMenuCreator menuCreator,
			Playlist playlist, int rowLayout) {
		this(context, clickListener, menuCreator, playlist, null, rowLayout);
	}

	/** @param cache the download cache, or null until the screen is bound to it */
	public EpisodeListAdapter(Context context, EpisodeClickListener clickListener, ContextMenuCreator menuCreator,
			Playlist playlist, CacheListener cache, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.cache = cache;
		this.rowLayout = rowLayout;
	}

	/** The AudioItem at the position, or null. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn, since a new playlist may differ in every row.
		notifyDataSetChanged();
	}

	/** @param cache the download cache, or null when the screen is no longer bound to it */
	public void setCacheListener(CacheListener cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only called for positions below getItemCount, so playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		if (holder.title != null) {
			holder.title.setText(item.title);
			// Both typefaces are set explicitly because holders are reused and may still carry
			// bold from another row.
			holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		show(holder.description, item.description);
		show(holder.date, formatDate(item.date));
		if (cache != null) {
			show(holder.status, getCacheText(item.uri));
		} else {
			// Without a cache only the current row shows a status; other rows pass null, which
			// hides the view.
			show(holder.status, current ? getStateText(playlist.playbackState) : null);
		}
	}

	private static void show(TextView view, String text) {
		if (view != null) {
			view.setText(text);
			// Null or empty text hides the view with GONE, so it takes no space in the row.
			view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}
	}

	/** The feed's date in the device's short form; the raw text when it can't be read. */
	private String formatDate(String date) {
		Date parsed = DateParser.parse(date);
		if (parsed == null) {
			// Text that no pattern reads is shown as it stands. A null date stays null and hides
			// the date view.
			return date;
		}
		// Gives a short date without the time of day, with abbreviated month and weekday names, in
		// the device's locale.
		return DateUtils.formatDateTime(context, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	}

	private String getStateText(AudioService.PlaybackState state) {
		// Preparing shows the buffering text. Any other state outside these three cases shows
		// nothing.
		switch (state) {
		case Preparing:
			return context.getString(R.string.buffering);
		case Playing:
			return CacheItem.CacheState.PLAYING.getLabel(context);
		case Paused:
			return CacheItem.CacheState.PAUSED.getLabel(context);
		default:
			return null;
		}
	}

	/** The item's state in the cache, e.g. "Downloaded - 1:05" with a saved position; STOPPED and READY show none. */
	private String getCacheText(String url) {
		CacheItem.CacheState state = cache.getStatus(url);
		// A downloaded file whose state says nothing more is shown as DOWNLOADED, so finished
		// downloads stay marked after playback has stopped.
		if (cache.isDownloaded(url) && (state == CacheItem.CacheState.NONE || state == CacheItem.CacheState.READY
				|| state == CacheItem.CacheState.STOPPED)) {
			state = CacheItem.CacheState.DOWNLOADED;
		}
		// Example: a downloaded item in STOPPED with progress 65000 becomes DOWNLOADED and shows
		// its label, " - " and the formatted position. A READY item that is not downloaded has no
		// label and shows only the time.
		String text = (state == CacheItem.CacheState.READY || state == CacheItem.CacheState.STOPPED) ? "" : state.getLabel(context);
		int position = cache.getProgress(url);
		// Both 0 and -1 leave the text without a position.
		if (position > 0) {
			text = text.isEmpty() ? TimeFormatter.formatTime(position) : text + " - " + TimeFormatter.formatTime(position);
		}
		return text;
	}

	/** A row: a click plays or opens the item, a long press opens its context menu. */
	public final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView date;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title_text);
			description = (TextView) row.findViewById(R.id.description_text);
			date = (TextView) row.findViewById(R.id.date_text);
			status = (TextView) row.findViewById(R.id.status_text);
			// Listeners are set once per holder. Positions are read when the event happens, since
			// a holder is rebound to other rows.
			row.setOnClickListener(this);
			if (menuCreator != null) {
				// Without a menu creator no context menu listener is attached, so a long press
				// opens no menu.
				row.setOnCreateContextMenuListener(this);
			}
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is
				// changing; the listener receives that value as it is.
				clickListener.onEpisodeClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuCreator.onCreateEpisodeContextMenu(menu, getAdapterPosition());
		}
	}
}
