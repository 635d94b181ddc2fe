/*
 * Paints the tree view behind and around a pane's rows: depth-tinted background bands with shadows
 * where depth changes, tree lines joining the highlighted range and its ancestor chain, and
 * outline frames around the highlight and any row with an open menu. Each onDraw first refreshes
 * the visible and highlight ranges from the pane and empties a per-frame cache of row views, which
 * every position lookup then reads. Rows without a view get sentinel coordinates 100 pixels above
 * or below the list, so lines toward them run off the edge. onDrawOver, which RecyclerView runs
 * after onDraw, scrolls toward the highlight while locked, or otherwise toward a pending range,
 * until it is revealed.
 */
package com.elnerel.Xplorf.pane;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.entry.LevelStyle;
import com.elnerel.Xplorf.entry.LevelItem;
import com.elnerel.Xplorf.entry.ListEntry;
import com.selrevan.util.CommonUtilsKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.IntRange;

import java.util.ArrayList;

public final class PaneDecoration extends RecyclerView.ItemDecoration {
	public static final ColorBlender blender = new ColorBlender(null);
	private final LevelStyle config;
	private final Pane pane;
	private final RecyclerView recycler;
	private final float rowHeight;
	private final float indentStep;
	private final float lineWidth;
	/**
	 * Positions on screen, refreshed at the start of every onDraw.
	 */
	private IntRange visibleRange;
	/**
	 * Copied from the pane only when the pane reports a change, then kept across frames.
	 */
	private IntRange highlightRange;
	/**
	 * While true, onDrawOver keeps scrolling the highlight into view each frame; scrollToReveal
	 * clears it once no scroll is needed and nothing animates.
	 */
	private boolean locked;
	private IntRange pendingRange;
	// per-frame cache of views for the visible range
	private View[] childViews;
	/**
	 * Scratch rect reused by fillRect and drawDot so drawing allocates nothing.
	 */
	private final RectF rect;

	public PaneDecoration(LevelStyle dh, Pane pane, RecyclerView rlist) {
		this.config = dh;
		this.pane = pane;
		this.recycler = rlist;
		this.rowHeight = dh.getBaseLevelOffset();
		this.indentStep = dh.getLevelOffset();
		this.lineWidth = dh.getTreeLineSize();
		this.visibleRange = new IntRange(0, 0);
		this.highlightRange = new IntRange(0, 0);
		this.rect = new RectF();
		this.childViews = new View[0];
	}

	private final View findChildForPosition(RecyclerView view, int position) {
		int childCount = view.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View childAt = view.getChildAt(index);
			if (view.getChildAdapterPosition(childAt) == position) {
				return childAt;
			}
		}
		return null;
	}

	/**
	 * Prefers the top of row i + 1 plus its translation, so the edge tracks the next row while it
	 * animates; without any view it returns a sentinel below the list for rows past the visible
	 * range and -100 otherwise.
	 */
	private final float getEntryBottom(int i) {
		View view;
		float base;
		float translationY;
		if (i < CollectionsKt.getLastIndex(pane.getEntries()) && (view = findViewFor(i + 1)) != null) {
			base = view.getTop();
			translationY = view.getTranslationY();
		} else {
			View fallback = getViewAt(i);
			if (fallback == null) {
				return i > visibleRange.getLast() ? recycler.getHeight() + 100.0F : -100.0F;
			}
			base = fallback.getBottom();
			translationY = fallback.getTranslationY();
		}
		return base + translationY;
	}

	/**
	 * Level items measure from the row top using their holder's content center instead of half the
	 * height; rows above the visible range give -100, rows without a view height + 100.
	 */
	private final float getEntryCenter(int i) {
		if (i < this.visibleRange.getFirst()) {
			return -100.0F;
		}
		View view = getViewAt(i);
		if (view != null) {
			float half = view.getHeight() * 0.5F;
			if (pane.getEntries().get(i) instanceof LevelItem) {
				RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
				LevelItem.LevelHolder levelHolder = (LevelItem.LevelHolder) (!(holder instanceof LevelItem.LevelHolder) ? null : holder);
				if (levelHolder != null) {
					half = levelHolder.getContentCenterY();
				}
			}
			return view.getTop() + view.getTranslationY() + half;
		}
		return recycler.getHeight() + 100.0F;
	}

	private final float getEntryTop(int i) {
		if (i < visibleRange.getFirst()) {
			return -100.0F;
		}
		View view = getViewAt(i);
		if (view != null) {
			return view.getTop() + view.getTranslationY();
		}
		return recycler.getHeight() + 100.0F;
	}

	/**
	 * Must run before any getViewAt call in a frame: it fixes the range that maps positions to
	 * cache slots and empties the cache, since views may be rebound between frames.
	 */
	private final void updateVisibleRange() {
		if (pane.isRangeChanged()) {
			pane.setRangeChanged(false);
			highlightRange = pane.getVisibleRange();
		}
		int first = pane.getFirstVisiblePos();
		visibleRange = new IntRange(first, pane.getLastVisiblePos());
		int count = visibleRange.getLast() - visibleRange.getFirst() + 1;
		if (childViews.length < count) {
			// Two spare slots absorb small growth; the array only ever grows.
			count += 2;
			childViews = new View[count];
		}
		ArraysKt.fill(childViews, null, 0, childViews.length);
	}

	/**
	 * Scrolls the least amount that reveals the bottom without pushing the top above the edge
	 * padding, and a negative top scrolls up by that much. E.g. height 1000, edge 50, top 400,
	 * bottom 1100 gives min(150, 350) = 150. With nothing to scroll and no animation running, the
	 * lock and pending range are released, ending the onDrawOver loop.
	 */
	private final void scrollToReveal(int top, int bottom) {
		int padding = config.getCurrDirEdge();
		int viewportBottom = recycler.getHeight() - config.getCurrDirEdge();
		if (top >= 0) {
			if (bottom > viewportBottom) {
				top = Math.min(bottom - viewportBottom, Math.max(0, top - padding));
			} else {
				top = 0;
			}
		}
		if (top != 0) {
			recycler.scrollBy(0, top);
		} else if (!recycler.isAnimating()) {
			clearPending();
		}
	}

	/**
	 * Targets more than 12 rows away are jumped to with scrollToPosition, 12 rows short of the
	 * start, so a later frame can finish with pixel scrolling in scrollToReveal.
	 */
	private final void ensureVisible(IntRange range) {
		if (visibleRange.getFirst() - range.getStart().intValue() > 12) {
			recycler.getLayoutManager().scrollToPosition(range.getStart().intValue() + 12);
		} else if (visibleRange.getFirst() - range.getEndInclusive().intValue() > 12) {
			recycler.getLayoutManager().scrollToPosition(range.getStart().intValue() + 12);
		} else if (range.getStart().intValue() - visibleRange.getLast() > 12) {
			recycler.getLayoutManager().scrollToPosition(range.getStart().intValue() - 12);
		} else {
			scrollToReveal((int) getEntryTop(range.getStart()), (int) getEntryBottom(range.getEndInclusive()));
		}
	}

	/**
	 * x of the vertical tree line for a depth; e.g. rowHeight 16, indentStep 12, depth 3 gives 40
	 * + 24 = 64.
	 */
	private final float indentFor(int depth) {
		return rowHeight * 2.5F + (depth - 1) * indentStep;
	}

	private final void clearPending() {
		locked = false;
		pendingRange = null;
	}

	/**
	 * Horizontal line from the row's tree line one step to the right at the row's center, starting
	 * after the vertical line's width.
	 */
	private final void drawTick(Canvas canvas, int i) {
		int depth = pane.getEntries().get(i).getDepth();
		float left = indentFor(Math.min(8, depth)) + -this.lineWidth * 0.5F;
		float right = left + indentStep;
		float centerY = getEntryCenter(i);
		float width = this.lineWidth;
		float top = centerY - 0.5F * width;
		// Past depth 8 the x stops growing, so the start follows the slanted connector, indented
		// by the row's share of one step; e.g. highlight 10..14 and row 12 give 2/4 of a step. It
		// is only called for rows strictly between the highlight's ends, so the divisor is never
		// zero.
		if (depth > 8) {
			int distance = highlightRange.getLast() - i;
			width = (indentStep * distance) / (highlightRange.getLast() - highlightRange.getFirst());
		}
		canvas.drawRect(left + width, top, right, top + this.lineWidth, config.getLinePaint());
	}

	/**
	 * Four bars of outline width inside top..bottom across the full width; the interior is left
	 * unpainted.
	 */
	private final void drawFrame(Canvas canvas, float top, float bottom, int color) {
		float border = config.getOutlineWidth();
		float width = recycler.getWidth();
		Paint paint = config.getFillPaint();
		paint.setColor(color);
		float innerTop = top + border;
		canvas.drawRect(0.0F, top, width, innerTop, paint);
		float innerBottom = bottom - border;
		canvas.drawRect(0.0F, innerBottom, width, bottom, paint);
		canvas.drawRect(0.0F, innerTop, border, innerBottom, paint);
		canvas.drawRect(width - border, innerTop, width, innerBottom, paint);
	}

	/**
	 * Quarter arc of a circle two steps wide, its left edge on the tree line and its bottom at the
	 * row's center, turning the vertical line into the row's horizontal line.
	 */
	private final void drawDot(Canvas canvas, int i, float limit) {
		float left = indentFor(Math.min(8, pane.getEntries().get(i).getDepth()));
		float centerY = getEntryCenter(i);
		float two = 2;
		float top = centerY - indentStep * two - lineWidth * 0.5F;
		// Skipped when the arc's bottom is at or above limit.
		if (indentStep * two + top <= limit) {
			return;
		}
		this.rect.set(left, top, indentStep * two + left, indentStep * two + top);
		canvas.drawArc(this.rect, 90.0F, 90.0F, false, this.config.getLineStrokePaint());
	}

	private final void drawIcon(Canvas canvas, Drawable drawable, float offset) {
		canvas.translate(0.0F, offset);
		drawable.draw(canvas);
		canvas.translate(0.0F, -offset);
	}

	/**
	 * Walks adjacent visible rows and splits the list into bands at each depth change, filling the
	 * band above each boundary with the colour of the row just before it; drawnBottom holds where
	 * the next unfilled band starts.
	 */
	private final void drawConnectors(Canvas canvas) {
		int rootDepth = pane.getCurrentDir().getDepth();
		int index = visibleRange.getFirst() + 1;
		int last = visibleRange.getLast();
		float drawnBottom = 0.0F;
		if (index <= last) {
			while (true) {
				ArrayList list = pane.getEntries();
				int prevIndex = index - 1;
				Object prevObj = list.get(prevIndex);
				ListEntry prev = (ListEntry) prevObj;
				Object curObj = pane.getEntries().get(index);
				ListEntry cur = (ListEntry) curObj;
				int diff = cur.getDepth() - prev.getDepth();
				// Equal depths still split around the highlight: its first row counts as a step in
				// and the row after its last as a step out, giving it its own band.
				if (diff == 0) {
					if (index == highlightRange.getFirst()) {
						diff++;
					} else if (index == highlightRange.getLast() + 1) {
						diff--;
					}
				}
				if (diff != 0) {
					View view = getViewAt(index);
					// Ends all background drawing for the frame, including the fill below the last
					// row.
					if (view == null) {
						return;
					}
					float boundary = view.getTop() + view.getTranslationY();
					drawBackground(canvas, drawnBottom, boundary, prevIndex);
					// Stepping in: rows at or above the current directory's depth get a top shadow
					// just above the boundary, the full one at exactly that depth, and the next
					// band starts at the boundary.
					if (diff > 0) {
						if (cur.getDepth() <= rootDepth) {
							Drawable drawable;
							if (cur.getDepth() == rootDepth) {
								drawable = config.getShadowTop();
							} else {
								drawable = config.getShadowTopMini();
							}
							drawIcon(canvas, drawable, boundary - drawable.getIntrinsicHeight());
						}
						drawnBottom = boundary;
					} else {
						// Stepping out: the row gets its own band and the next band starts below
						// it.
						drawnBottom = view.getHeight() + boundary;
						drawBackground(canvas, boundary, drawnBottom, index);
						drawIcon(canvas, cur.getDepth() == rootDepth ? config.getShadowBottom() : config.getShadowBottomMini(), boundary - config.getDividerHeight());
					}
				}
				if (index == last) {
					break;
				}
				index++;
			}
		}
		// A last position of -1 means no rows are visible.
		if (drawnBottom < recycler.getHeight() && visibleRange.getLast() != -1) {
			drawBackground(canvas, drawnBottom, recycler.getHeight(), visibleRange.getLast());
		}
	}

	/**
	 * Vertical line at row from's indent, from just above its corner arc up to row to's center; an
	 * empty or inverted span draws nothing, and an index outside the list is only logged.
	 */
	private final void drawConnector(Canvas canvas, int from, int to) {
		int size = pane.getEntries().size();
		if (from >= 0 && size > from) {
			int depth = pane.getEntries().get(from).getDepth();
			int min = Math.min(8, depth);
			float x = indentFor(min) - this.lineWidth * 0.5F;
			float startY = getEntryCenter(from) - indentStep - this.lineWidth * 0.5F;
			float endY = getEntryCenter(to);
			float width = this.lineWidth;
			float endLineY = endY - width * 0.5F;
			if (startY <= endLineY) {
				return;
			}
			// Within the cap a straight bar is drawn; deeper rows share the capped x, so a slanted
			// line from one step right is drawn instead.
			if (depth == min) {
				canvas.drawRect(x, endLineY, x + width, startY, config.getLinePaint());
			} else {
				canvas.drawLine(x + indentStep, endLineY, x + width * 0.5F, startY, config.getLinePaint());
			}
			return;
		}
		App.Companion.log("Invalid entry index: " + from + " for size " + pane.getEntries().size());
	}

	// default-argument bridge: locked defaults to true
	public static void setLocked(PaneDecoration decoration, boolean z, int i, Object o) {
		// Bit 0 of the mask means the caller omitted the flag.
		if ((i & 1) != 0) {
			z = true;
			int i1 = 3 >> 1;
		}
		decoration.setLocked(z);
	}

	/**
	 * A pending range replaces the lock, so onDrawOver scrolls to it instead of the highlight.
	 */
	private final void setPendingRange(IntRange range) {
		locked = false;
		pendingRange = range;
	}

	/**
	 * restoreToCount undoes the clip even if drawing throws.
	 */
	private final void fillRect(Canvas canvas, float top, float bottom, int color) {
		rect.set(0.0F, top, recycler.getWidth(), bottom);
		int save = canvas.save();
		try {
			canvas.clipRect(rect);
			canvas.drawColor(color);
		} finally {
			canvas.restoreToCount(save);
		}
	}

	/**
	 * Highlighted rows use the active fill and depth 0 draws nothing; other rows blend the list
	 * background toward the active fill by depth over the current directory's depth, halved.
	 */
	private final void drawBackground(Canvas canvas, float top, float bottom, int pos) {
		Object o = pane.getEntries().get(pos);
		ListEntry entry = (ListEntry) o;
		int color;
		if (highlightRange.contains(pos)) {
			color = config.getActiveFillColor();
		} else {
			int depth = entry.getDepth();
			if (depth == 0) {
				return;
			}
			// E.g. depth 2 under a directory at depth 4 gives 2 / 4 * 0.5 = 0.25.
			float ratio = (float) depth / Math.max(pane.getCurrentDir().getDepth(), 1) * 0.5F;
			color = PaneDecoration.ColorBlender.blend(blender, config.getListBackground(), config.getActiveFillColor(), ratio);
		}
		fillRect(canvas, top, bottom, color);
	}

	/**
	 * Scans upward for the entry equal to the parent; returns -1 when no earlier row matches.
	 */
	private final int findParentIndex(int position) {
		ArrayList list = pane.getEntries();
		Object o = list.get(position);
		ListEntry entry = (ListEntry) o;
		while (--position >= 0 && !Intrinsics.areEqual((ListEntry) list.get(position), entry.getParent())) {
		}
		return position;
	}

	/**
	 * Each on-screen slot asks the layout manager at most once per frame; positions outside the
	 * visible range give null.
	 */
	private final View getViewAt(int i) {
		boolean inRange = visibleRange.contains(i);
		View view = null;
		if (!inRange) {
			return null;
		}
		int slot = i - visibleRange.getFirst();
		View cached = childViews[slot];
		if (cached != null) {
			view = cached;
		} else {
			View fresh = recycler.getLayoutManager().findViewByPosition(i);
			if (fresh != null) {
				childViews[slot] = fresh;
				view = fresh;
			}
		}
		return view;
	}

	/**
	 * Also serves positions just past the visible range, such as the row after the last visible
	 * one, which the cache cannot hold.
	 */
	private final View findViewFor(int i) {
		View view = getViewAt(i);
		if (view == null) {
			view = recycler.getLayoutManager().findViewByPosition(i);
			if (view == null) {
				// While items animate, the layout manager may not find the
				// view, so the children are scanned directly.
				view = recycler.isAnimating() ? findChildForPosition(recycler, i) : null;
			}
		}
		return view;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		updateVisibleRange();
		float top = getEntryTop(highlightRange.getFirst());
		float bottom = getEntryBottom(highlightRange.getLast());
		// Exceptions only cost this frame's backgrounds; Errors are rethrown wrapped with the
		// entry count.
		try {
			drawConnectors(c);
		} catch (Exception ex) {
			App.Companion.log(CommonUtilsKt.getMessageOrClassName(ex));
		} catch (Error err) {
			throw new RuntimeException("onDraw: entries.size = " + pane.getEntries().size(), err);
		}
		// The highlight's tree lines are clipped to its rows and skipped when it has no height on
		// screen.
		if (bottom > top) {
			c.save();
			c.clipRect(0.0F, top, recycler.getWidth(), bottom);
			// Rows after the highlight's head, limited to those on screen: non-selectable rows get
			// a tick, the last one the corner arc, which is dropped if it would reach above the
			// head's center.
			int max = Math.max(highlightRange.getFirst() + 1, visibleRange.getFirst());
			int min = Math.min(highlightRange.getLast(), visibleRange.getLast());
			if (max <= min) {
				while (true) {
					if (!pane.isSelectable(max)) {
						if (max < highlightRange.getLast()) {
							drawTick(c, max);
						} else {
							drawDot(c, max, getEntryCenter(highlightRange.getFirst()));
						}
					}
					if (max == min) {
						break;
					}
					max++;
				}
			}
			if (highlightRange.getFirst() != highlightRange.getLast()) {
				drawConnector(c, highlightRange.getLast(), highlightRange.getFirst());
			}
			c.restore();
		}
		int parentRow;
		// Climbs the ancestor chain from the highlight's head, drawing an arc on each visible row
		// and a line to its parent, until a row lies above the screen, outside the list, or at
		// depth 0.
		for (int row = highlightRange.getFirst(); row >= visibleRange.getFirst() && row < pane.getEntries().size() && pane.getEntries().get(row).getDepth() > 0; row = parentRow) {
			if (row <= visibleRange.getLast()) {
				drawDot(c, row, -100.0F);
			}
			parentRow = findParentIndex(row);
			drawConnector(c, row, parentRow);
		}
		int save = c.save();
		try {
			Drawable drawable = config.getShadowTopMini();
			float halfHeight = drawable.getIntrinsicHeight() * 0.5F;
			// Pane 0 gets the mini shadow turned a quarter turn along its right edge, other panes
			// along the left edge.
			if (pane.getPaneId() == 0) {
				c.translate(recycler.getWidth() - halfHeight, recycler.getHeight());
				c.rotate(-90.0F);
			} else {
				c.translate(halfHeight, 0.0F);
				c.rotate(90.0F);
			}
			drawable.draw(c);
		} finally {
			c.restoreToCount(save);
		}
		int selected = pane.getAdapter().getOpenMenuPosition();
		// The frame stops divider height short of the highlight bottom and is active only when
		// nothing is marked and no row menu is open.
		drawFrame(c, top, bottom - config.getDividerHeight(), pane.getMarked().isEmpty() && selected == -1 ? config.getActiveOutline() : config.getInactiveOutline());
		if (selected != -1) {
			drawFrame(c, getEntryTop(selected), getEntryBottom(selected), config.getActiveOutline());
		}
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Runs after onDraw in the same frame, so visibleRange and the view cache are current.
		if (locked) {
			ensureVisible(highlightRange);
		} else {
			IntRange range = this.pendingRange;
			if (range != null) {
				ensureVisible(range);
			}
		}
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
		pendingRange = null;
	}

	/**
	 * One-row pending range that onDrawOver scrolls to until it is shown.
	 */
	public final void selectPosition(int i) {
		setPendingRange(new IntRange(i, i));
	}

	public static final class ColorBlender {
		private ColorBlender() {
		}

		public ColorBlender(DefaultConstructorMarker marker) {
			this();
		}

		public static final int blend(PaneDecoration.ColorBlender blender, int from, int to, float ratio) {
			return blender.mixColors(from, to, ratio);
		}

		private final int mixColors(int from, int to, float ratio) {
			// Weights are out of 256 and alpha is forced opaque; e.g. ratio 0.25 gives 64, and
			// channels 200 and 40 blend to (200 * 192 + 40 * 64) >> 8 = 160.
			int min = Math.min(256, MathKt.roundToInt(256 * ratio));
			int fromWeight = 256 - min;
			return Color.argb(255, ((from >> 16) & 255) * fromWeight + ((to >> 16) & 255) * min >> 8, ((from >> 8) & 255) * fromWeight + ((to >> 8) & 255) * min >> 8, (from & 255) * fromWeight + (to & 255) * min >> 8);
		}
	}
}
