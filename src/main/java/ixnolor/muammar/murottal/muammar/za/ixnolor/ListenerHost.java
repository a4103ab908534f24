/*
 * Groups the callback types of the list screens. Only PendingItemCallback has behaviour: it sends
 * stream status and tag-lookup results to a single itemReady call, for the item it captured at
 * construction.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Listener types of the list screens.
 */
public final class ListenerHost {
	private ListenerHost() {}

	/** Marks a screen whose list follows changes of its playlist; it has no method to implement. */
	public interface OnPlaylistChangeListener {}

	/** Marks a screen that hears the playlist events of the services; it has no method to implement. */
	public interface PlaylistEventListener {}

	/**
	 * A track-info callback bound to the item that asked for it: the status of a stream
	 * (DownloadTask) or the end of a tag lookup (AssetInfoTask, RemoteInfoTask) comes to
	 * itemReady with that item. Tags are not handed on: a lookup ends with
	 * {@link ShoutcastInfo#empty()}. A refused status page is not remembered here.
	 */
	public abstract static class PendingItemCallback implements DownloadTask.DownloadCallback, TrackInfoListener {
		private final AudioItem item;

		public PendingItemCallback(AudioItem item) {
			this.item = item;
		}

		public abstract void itemReady(AudioItem item, ShoutcastInfo info);

		/**
		 * Errors are ignored here, so a failed status request produces no itemReady call unless a
		 * subclass overrides this method.
		 */
		@Override
		public void onError(String uri, int code) {
		}

		@Override
		public void onSuccess(ShoutcastInfo info) {
			itemReady(item, info);
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			itemReady(item, ShoutcastInfo.empty());
		}
	}
}
