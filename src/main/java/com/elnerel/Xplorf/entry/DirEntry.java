package com.elnerel.Xplorf.entry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrevan.util.CommonUtilsKt;
import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.Browser;
import com.elnerel.Xplorf.R;
import com.elnerel.Xplorf.FileSystem.BaseFileSystem;
import com.elnerel.Xplorf.FileSystem.MediaStoreFileSystem;
import com.elnerel.Xplorf.context.ContextPageDir;
import com.elnerel.Xplorf.context.PageDescriptor;
import com.elnerel.Xplorf.ops.FavoriteToggleOperation;
import com.elnerel.Xplorf.ops.find.FindOperation;
import com.elnerel.Xplorf.pane.FavoritesMap;
import com.elnerel.Xplorf.pane.ListFolderTask;
import com.elnerel.Xplorf.pane.ListItemFactory;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.pane.PaneItemHolder;
import com.elnerel.Xplorf.utils.JsonBacked;
import com.elnerel.Xplorf.utils.MediaUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KProperty;

import org.json.JSONObject;

/**
 * Directory row in a pane list; tracks expand/collapse state, favorite marking, selection and
 * cached child counts held in a JSON object.
 */
public class DirEntry extends ListEntry implements Selectable {
	/**
	 * Registered once per class load, so every DirEntry shares one view type bound to the le_dir
	 * layout and the holder factory.
	 */
	private static final int VIEW_TYPE = Pane.Companion.registerViewType(new ListItemFactory(R.layout.le_dir, DirEntryHolderFactory.INSTANCE));

	/**
	 * Length of the expand-arrow rotation; also the window in which a rebind still continues a
	 * running rotation.
	 */
	private static final long ANIM_DUR_MS = 150;
	private static final AccelerateDecelerateInterpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();

	private final int viewType = VIEW_TYPE;
	private final boolean supportsCounts = true;
	private final int sortIndex = 10;
	private boolean expanded;
	private boolean favorite;

	private int iconRes;
	private long lastExpandMillis;
	private boolean contentsKnown = true;
	private boolean expandable = true;
	private final boolean showIcon = true;
	private boolean selected;
	private long length;
	private JSONObject props;
	private Properties cachedProps;

	public static class EntryHolder extends PaneItemHolder {
		private final ImageView expandIcon;
		private RotateAnim rotateAnim;
		private View favoriteView;
		private final TextView numDirsView;
		private final TextView numFilesView;
		private final TextView fileTimeView;

		public EntryHolder(LevelStyle b, ViewGroup root, boolean isParentPane) {
			super(b, root, isParentPane);
			expandIcon = (ImageView) CommonUtilsKt.findView(root, R.id.expanded);
			numDirsView = (TextView) root.findViewById(R.id.num_dirs);
			numFilesView = (TextView) root.findViewById(R.id.num_files);
			fileTimeView = (TextView) root.findViewById(R.id.file_time);
			if (fileTimeView != null) fileTimeView.setText(null);
			setIconTarget(expandIcon);
			addContextButton();
		}

		public final RotateAnim getRotateAnim() {
			return rotateAnim;
		}

		public final ImageView getExpandIcon() {
			return expandIcon;
		}

		public final View getFavoriteView() {
			return favoriteView;
		}

		public final TextView getFileTimeView() {
			return fileTimeView;
		}

		public final TextView getNumDirsView() {
			return numDirsView;
		}

		public final TextView getNumFilesView() {
			return numFilesView;
		}

		public final void setRotateAnim(RotateAnim rotateAnim) {
			this.rotateAnim = rotateAnim;
		}

		public final void setFavoriteView(View favoriteView) {
			this.favoriteView = favoriteView;
		}

		/**
		 * Rotates the expand icon between 0 and 45 degrees, re-posting itself each animation frame
		 * until the duration has elapsed.
		 */
		public final class RotateAnim implements Runnable {
			private final boolean expanding;
			private final long startTime;
			public RotateAnim(boolean expanding, long startTime) {
				this.expanding = expanding;
				this.startTime = startTime;
			}

			/**
			 * Removes pending frames and detaches from the holder so a later bind starts from a
			 * clean state.
			 */
			public final void cancel() {
				expandIcon.removeCallbacks(this);
				rotateAnim = null;
			}

			@Override
			public void run() {
				// Elapsed fraction of the duration; for example 75 ms after start gives 0.5. It
				// may exceed 1, which ends the loop.
				float f = ((float)(System.currentTimeMillis() - startTime)) / ANIM_DUR_MS;
				float t = Math.min(1f, f);
				// Collapsing plays the same curve backwards, from 45 down to 0 degrees.
				if (!expanding) t = 1f - t;
				t = INTERPOLATOR.getInterpolation(t);
				expandIcon.setRotation(t * 45f);
				// keep animating until the elapsed time reaches the full duration
				if (f < 1f) expandIcon.postOnAnimation(this);
			}
		}
	}

	/**
	 * Typed view of the directory's JSON props; numFiles and numDirs are stored as integer fields
	 * defaulting to 0.
	 */
	public static final class Properties extends JsonBacked {
		/**
		 * Index 0 is numFiles and index 1 is numDirs; the getters and setters below rely on this
		 * order.
		 */
		static final KProperty<?>[] PROPERTIES = new KProperty<?>[] {
				new MutablePropertyReference1Impl(Properties.class, "numFiles", "getNumFiles()I", 0),
				new MutablePropertyReference1Impl(Properties.class, "numDirs", "getNumDirs()I", 0)
		};

		public Properties(JSONObject js) {
			super(js);
		}

		public final int getNumDirs() {
			return ((Number) numDirsProp.getValue(this, PROPERTIES[1])).intValue();
		}

		public final int getNumFiles() {
			return ((Number) numFilesProp.getValue(this, PROPERTIES[0])).intValue();
		}

		public final void setNumDirs(int num) {
			numDirsProp.setValue(this, PROPERTIES[1], num);
		}

		public final void setNumFiles(int num) {
			numFilesProp.setValue(this, PROPERTIES[0], num);
		}

		private final IntProperty numFilesProp = new IntProperty(null, 0, false, 7, null);

		private final IntProperty numDirsProp = new IntProperty(null, 0, false, 7, null);
	}

	@Override
	public int getSortIndex() {
		return sortIndex;
	}

	/**
	 * Builds the typed wrapper lazily and caches it until fromJson replaces the JSON; returns null
	 * while no props exist.
	 */
	private Properties getProperties() {
		Properties p = this.cachedProps;
		if (p == null) {
			JSONObject json = toJson();
			if (json == null) {
				p = null;
			} else {
				p = new Properties(json);
				this.cachedProps = p;
			}
		}
		return p;
	}

	@Override
	public int getViewType() {
		return viewType;
	}

	@Override
	public boolean isEnabled2() {
		return supportsCounts;
	}

	@Override
	public void onViewAttached(PaneItemHolder vh) {
		super.onViewAttached(vh);
		Properties props;
		EntryHolder holder = (EntryHolder)vh;

		// Dir count is shown when positive. When there are no dirs but there are files it stays
		// invisible rather than gone, so the file count keeps its place. With neither, it is gone.
		TextView tv = holder.getNumDirsView();
		if (tv != null) {
			props = getProperties();
			if (props == null) {
				CommonUtilsKt.setGone(tv);
			} else {
				int n = props.getNumDirs();
				if (n > 0) {
					tv.setText(String.valueOf(n));
					CommonUtilsKt.setVisible(tv);
				} else if (props.getNumFiles() == 0) {
					CommonUtilsKt.setGone(tv);
				} else {
					CommonUtilsKt.setInvisible(tv);
				}
			}
		}

		tv = holder.getNumFilesView();
		if (tv != null) {
			props = getProperties();
			if (props == null) {
				CommonUtilsKt.setGone(tv);
			} else {
				int n = props.getNumFiles();
				if (n > 0) {
					tv.setText(String.valueOf(n));
					CommonUtilsKt.setVisible(tv);
				} else {
					CommonUtilsKt.setGone(tv);
				}
			}
		}
	}

	@Override
	public void clearSubtitle(PaneItemHolder vh) {
		if (vh.getStatusView() != null) {
			CharSequence subTitle;
			// Hint appears only for an expanded media-store directory whose listing came back
			// empty while hidden files are not shown.
			if (expanded && !contentsKnown && expandable && onBind() instanceof MediaStoreFileSystem && !vh.getApp().getConfig().getShowHidden()) {
				subTitle = vh.getApp().getText(R.string.contains_hidden_files);
			} else {
				// Search results show their path prefix so hits from different folders can be told
				// apart.
				subTitle = getParent() instanceof FindOperation.SearchMarker ? getPathPrefix() : null;
			}
			setSubtitle(vh, subTitle);
		}
	}

	public DirEntry self() {
		return this;
	}

	@Override
	public ListEntry asEntry() {
		self();
		return this;
	}

	/**
	 * Copy constructor. setExpandable also resets contentsKnown, so contentsKnown must be copied
	 * after it to keep the source's value.
	 */
	protected DirEntry(DirEntry de) {
		super(de);
		this.setExpandable(de.expandable);
		contentsKnown = de.contentsKnown;
		expanded = de.expanded;
		favorite = de.favorite;
		iconRes = de.iconRes;
		length = de.length;
		selected = de.selected;
	}

	public DirEntry(BaseFileSystem fs) {
		this(fs, 0);
	}

	public DirEntry(BaseFileSystem fs, long length) {
		super(fs);
		setLength(length);
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	// Counts the child entries and stores the numbers in this entry's JSON properties
	@Override
	public void updateProperties() {
		Properties newProps = new Properties(new JSONObject());
		try {
			BaseFileSystem fs = onBind();
			EntryList list = fs.listChildren(new BaseFileSystem.DirListing(this));
			int numFiles = 0;
			for (ListEntry le : list) {
				if (le instanceof FileEntry) numFiles++;
			}
			newProps.setNumFiles(numFiles);
			int numDirs = 0;
			for (ListEntry le : list) {
				// Every entry that reports itself selectable counts as a directory here, since
				// DirEntry always does.
				if (le.isSelectable()) numDirs++;
			}
			newProps.setNumDirs(numDirs);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		fromJson(newProps.getJson());
		cachedProps = newProps;
	}

	@Override public final boolean isSelected() {
		return selected;
	}

	@Override
	public String getDisplayName() {
		// A favorite at the top level shows its full path instead of its bare name.
		return favorite && getDepth() == 0 ? getPath2() : super.getDisplayName();
	}

	public boolean showsIcon() {
		return showIcon;
	}

	@Override public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public final long getLength() {
		return length;
	}

	public final void setLength(long length) {
		this.length = length;
	}

	@Override public boolean isReadOnly() {
		// Zero length always counts as not read-only; otherwise the result depends on the
		// filesystem being initialized and on the show-dir-size setting.
		if (length == 0) return false;
		BaseFileSystem fs = onBind();
		return fs.isInitializedOverride() && getApp().getConfig().getShowDirMeta();
	}

	@Override public String getMimeType() {
		return "vnd.android.document/directory";
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public boolean isExpandable() {
		return expandable;
	}

	public final boolean isContentsKnown() {
		return contentsKnown;
	}

	public final boolean isFavorite() {
		return favorite;
	}

	public final int getOwnIconRes() {
		return iconRes;
	}

	/**
	 * Walks up the parent chain until an explicit icon is found; 0 means none was set anywhere up
	 * the chain.
	 */
	public int getIconRes() {
		if (iconRes != 0) return iconRes;
		if (getParent() == null) return 0;
		DirEntry p = getParent();
		return p.getIconRes();
	}

	public final void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Changing expandability also resets whether contents are known, so call setContentsKnown
	 * afterwards to override it.
	 */
	public final void setExpandable(boolean expandable) {
		this.expandable = expandable;
		contentsKnown = expandable;
	}

	public final void setContentsKnown(boolean contentsKnown) {
		this.contentsKnown = contentsKnown;
	}

	public final void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public static final AccelerateDecelerateInterpolator getInterpolator() {
		return INTERPOLATOR;
	}

	/**
	 * Returns the last expand/collapse time only while it is within the animation duration, and
	 * clears it after that so later binds skip the animation.
	 */
	private long getRecentExpandMillis() {
		if (lastExpandMillis != 0) {
			if(System.currentTimeMillis() - lastExpandMillis >= ANIM_DUR_MS) {
				lastExpandMillis = 0;
			}
		}
		return lastExpandMillis;
	}

	private void markExpandTime() {
		lastExpandMillis = System.currentTimeMillis();
	}

	protected void bindViewHolderInternal(PaneItemHolder vh, boolean animated) {
		EntryHolder holder = (EntryHolder)vh;
		if (animated) {
			ImageView d = vh.getIconView();
			if (d != null) {
				// With no own icon set, the plain folder drawable is used.
				int z = iconRes == 0 ? R.drawable.le_folder : iconRes;
				d.setImageResource(z);
			}
		}

		String displayName = getDisplayName();
		CharSequence name = displayName;
		if (getBusy()) name = Labels.dimLabel(name);
		else if (this instanceof ArchiveListEntry) name = Labels.styleFileExtension(displayName);
		TextView tv = vh.getFileNameView();
		if (tv != null) tv.setText(name);

		View v = vh.getIconView();
		if (v != null) CommonUtilsKt.setVisibleNotGone(v, showsIcon());

		// The favorite badge view is inflated on demand and removed again when unmarked, so
		// unmarked rows carry no extra view.
		if (favorite) {
			if (holder.getFavoriteView() == null) {
				View fav = LayoutInflater.from(vh.getContext2()).inflate(R.layout.favorite, null);
				holder.setFavoriteView(fav);
				ViewGroup vg = vh.getRoot();
				vg.addView(fav, vh.getDrawHelper().getBottomLeftParams());
			}
		} else if (holder.getFavoriteView() != null) {
			vh.getRoot().removeView(holder.getFavoriteView());
			holder.setFavoriteView(null);
		}

		TextView fileTime = holder.getFileTimeView();
		if (fileTime != null) fileTime.setText(showsFullTitle() ? getFileTimeText() : null);

		bindExpandIcon(holder);
		clearSubtitle(vh);
		onViewAttached(vh);
	}

	@Override
	public void bindViewHolder(PaneItemHolder vh) {
		bindViewHolderInternal(vh, true);
	}

	public final void bindExpandIcon(EntryHolder vh) {
		ImageView v = vh.getExpandIcon();
		CommonUtilsKt.setVisible(v, expandable);
		// Any animation left from an earlier binding of this recycled holder is stopped before the
		// new state is applied.
		EntryHolder.RotateAnim oldAnim = vh.getRotateAnim();
		if (oldAnim != null) oldAnim.cancel();
		if (expandable) {
			v.setRotation(expanded ? 45f : 0f);
			long start = getRecentExpandMillis();
			if (start != 0) {
				// A toggle within the last ANIM_DUR_MS resumes its rotation from the original
				// start time instead of jumping straight to the end state.
				EntryHolder.RotateAnim a = vh.new RotateAnim(expanded, start);
				a.run();
				vh.setRotateAnim(a);
			}
		}
	}

	public void onExpanded(Pane pane) {
	}

	public void onCollapsed(Pane pane) {
	}

	/**
	 * Bit 2 of mask means updExpTime was not supplied and false is used; a non-null object
	 * argument is rejected.
	 */
	public static void expandDirDefaults(DirEntry de, Pane pane, boolean updExpTime, int mask, Object object) {
		if (object != null) {
			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: expandDir");
		}
		de.expand(pane, (mask & 2) != 0 ? false : updExpTime);
	}

	/** Whether this folder is the root of a file system opened from a file, which is closed when left. */
	public boolean isRootEntry() {
		return false;
	}

	/** Leaves this folder in the pane: its rows below go and its parent becomes current. */
	public void detachFrom(Pane pane) {
		collapse(pane);
		pane.selectDir(getParent());
	}

	/** Lists this folder again in the pane. */
	public final void refresh(Pane pane, boolean updateExpandTime) {
		collapse(pane);
		expand(pane, updateExpandTime);
	}

	public final void expand(Pane pane, boolean updateExpandTime) {
		// Does nothing when already expanded; refuses, with a toast, while another task runs on
		// this entry.
		if (expanded) return;
		BaseFileSystem.FileAction task = getTask();
		if (task != null) {
			App.showToast(getApp(), "Waiting for other task to finish: " + task.getFriendlyName(), false);
			return;
		}

		final class ExpandCallback extends Lambda implements Function3 {
			ExpandCallback() {
				super(3);
			}

			@Override public Object invoke(Object t1, Object t2, Object t3) {
				onListed((DirEntry) t1, (EntryList) t2, (BaseFileSystem.FileSystemException) t3);
				return Unit.INSTANCE;
			}

			public final void onListed(DirEntry de1, EntryList items, BaseFileSystem.FileSystemException error) {
				DirEntry de = de1;
				de1.clearBackgroundTask(pane);
				pane.notifyEntry(de, Pane.UpdateReason.SyncDir);
				pane.flushPathSaveIfPending();
				pane.collapseChildren(de);
				// Non-empty listing inserts the children. An empty one marks contents unknown, and
				// when hidden files are shown the entry also stops being expandable. It stays
				// expanded only if no error occurred.
				if (!items.isEmpty()) {
					de.setExpandable(true);
					pane.addEntries(de, items);
				} else {
					de.setContentsKnown(false);
					if (DirEntry.this.getApp().getConfig().getShowHidden()) de.setExpandable(false);
					de.setExpanded(error == null);
					pane.updateEntry(de);
				}
				de.onExpanded(pane);
				pane.onDirListed(de);
				pane.refresh();
				pane.getBrowser().updateUi(false);
			}
		}

		ListFolderTask t = new ListFolderTask(this, "Expand dir", pane, new ExpandCallback());
		// The expanded flag is set before listing finishes so the arrow updates at once and a
		// second expand returns early.
		expanded = true;
		int idx = pane.getEntries().indexOf(this);
		if (idx != -1) pane.notifyEntryChanged(idx, Pane.UpdateReason.DirExpandMark);
		if (updateExpandTime) markExpandTime();
		assignBackgroundTask(t, pane, true);

		// When the listing task is still running, existing children are removed and the row is
		// scrolled into view if it is off screen.
		if (getTask() != null) {
			pane.collapseChildren(this);
			pane.refresh();
			int first = pane.getFirstVisiblePos();
			int last = pane.getLastVisiblePos();
			int iconIdx = pane.getEntries().indexOf(this);
			pane.updateEntryAt(iconIdx);
			if (iconIdx < first || iconIdx > last) pane.scrollToEntry(iconIdx);
			pane.getBrowser().updateUi(false);
		}
	}

	/**
	 * Removes all rows deeper than this entry directly below it and returns how many were removed;
	 * 0 when not expanded.
	 */
	public final int collapse(Pane pane) {
		int bottomPos;
		if (!expanded) return 0;

		boolean wasTask = (getTask() != null);
		cancelTask();
		expanded = false;
		markExpandTime();

		EntryList entries = pane.getEntries();
		int idx = entries.indexOf(this);
		int topPos = idx + 1;

		// Descendants form the contiguous run of deeper entries right after this row.
		for(bottomPos = topPos; bottomPos < entries.size() && entries.get(bottomPos).getDepth() > getDepth(); bottomPos++) {}

		int lastPos = bottomPos - 1;

		boolean hadMarked = false;
		boolean needsSave = false;
		int i = topPos;
		while (i < bottomPos) {
			ListEntry le = entries.get(i);
			// Expanded level items survive the collapse. Each is moved to the end of the range,
			// reparented to this entry's parent, and excluded by shrinking bottomPos; i is not
			// advanced because the next entry has shifted into slot i.
			if (le instanceof LevelItem && ((LevelItem)le).isExpanded()) {
				// expanded level items are kept and moved behind the collapsed range
				if (i != lastPos) {
					pane.moveEntry(i, lastPos);
				}

				LevelItem li = (LevelItem)le;
				LevelItem.Anchor a = li.getAnchor();
				// An anchor pointing at a child being removed is cleared so it does not reference
				// a removed row.
				if (a != null) {
					ListEntry item = a.getItem();
					DirEntry anchorParent = item != null ? item.getParent() : null;
					if (anchorParent == this) {
						li.clearAnchor();
					}
				}

				le.setParent(getParent());
				pane.getAdapter().notifyItemChanged(lastPos);
				bottomPos--;
				continue;
			}

			le.cancelTask();
			if (le instanceof Selectable && ((Selectable)le).isSelected()) {
				pane.getMarked().remove(le);
				((Selectable)le).setSelected(false);
				hadMarked = true;
			}

			if (le instanceof BaseEntry) {
				pane.getBrowser().getEntryWatcher().cancel((BaseEntry)le);
			}

			// If the current directory lies inside the collapsed subtree, selection moves to this
			// entry afterwards.
			if (le == pane.getCurrentDir()) {
				needsSave = true;
			}

			le.onOpened();
			i++;
		}

		// Only the non-kept descendants remain in [topPos, bottomPos) at this point.
		entries.subList(topPos, bottomPos).clear();

		int removedCount = bottomPos - topPos;
		pane.getAdapter().notifyItemRangeRemoved(topPos, removedCount);

		if (hadMarked) {
			pane.removeContextEntries();
			pane.updateMarkCount();
		}

		this.onCollapsed(pane);
		pane.flushPathSaveIfPending();
		pane.notifyEntryChanged(idx, Pane.UpdateReason.DirExpandMark);
		if (!this.hasContent()) {
			pane.notifyEntryChanged(idx, Pane.UpdateReason.Mark);
		}

		if (wasTask) {
			pane.notifyEntryChanged(idx, Pane.UpdateReason.BgndTask);
		}

		if (needsSave) {
			pane.selectDir(this);
		} else {
			pane.updateCurrentDirRange(pane.getVisibleRange().getStart());
		}

		pane.getBrowser().updateUi(false);
		return removedCount;
	}

	public BaseFileSystem getFileSystemOf(ListEntry le) {
		return this.onBind();
	}

	@Override
	public JSONObject toJson() {
		return props;
	}

	/**
	 * Replacing the JSON invalidates the cached typed Properties.
	 */
	@Override
	public void fromJson(JSONObject json) {
		props = json;
		cachedProps = null;
	}

	@Override
	public boolean hasContent() {
		return getDepth() > 0;
	}

	protected boolean showsFullTitle() {
		return getApp().getConfig().getShowDirDate();
	}

	@Override public List<PageDescriptor> getContextPages() {
		return Collections.singletonList(ContextPageDir.Companion.getTemplate());
	}

	/**
	 * Carries expand state, favorite flag and animation time over from the entry this one
	 * replaces.
	 */
	@Override
	public void transferTask(ListEntry leOld) {
		DirEntry deOld = (DirEntry)leOld;
		lastExpandMillis = deOld.lastExpandMillis;
		expanded = deOld.expanded;
		favorite = deOld.favorite;
		super.transferTask(leOld);
	}

	/**
	 * Removes every shared path that is a sub-path of this entry, together with its visible
	 * favorite row, then restores the shared paths if any were removed.
	 */
	public final void removeFavorite(Pane pane) {
		boolean removed = false;

		String thisPath = getPath2();
		FavoritesMap cleanPaths = pane.getSharedPaths();

		Iterator<String> it = cleanPaths.keySet().iterator();
		while(it.hasNext()) {
			String path = it.next();

			if (MediaUtils.INSTANCE.isSubPath(thisPath, path)) {
				cleanPaths.remove(path);
				pane.getBrowser().showMessage("Removed from favorites: " + path);
				removed = true;
				int pos = -1;
				EntryList entries = pane.getEntries();
				int index = 0;

				for (ListEntry le : entries) {
					if (Intrinsics.areEqual(le.getPath2(), path) && FavoriteToggleOperation.INSTANCE.canToggleFavorite(le)) {
						pos = index;
						break;
					}

					index++;
				}

				if (pos != -1) {
					ListEntry e = pane.getEntries().get(pos);
					pane.removeAndDestroy(e);
				}

				// the map was modified, so iteration starts over
				it = cleanPaths.keySet().iterator();
			}
		}

		if (removed) {
			pane.getSharedPaths().save(pane.getApp(), pane.getPaneId());
		}
	}
}
