/*
 * Describes one context page: its id, its icon, and a title given either as a string resource id
 * or as custom text. A creator function builds the page from a PageCreateParams, which bundles the
 * tabs environment, the pane, the root view group and an optional selection. Callers get the
 * creator and invoke it with that bundle. PageCreateParams compares and hashes by all four values.
 */
package com.elnerel.Xplorf.context;

import android.view.ViewGroup;

import com.elnerel.Xplorf.App;
import com.elnerel.Xplorf.pane.Pane;
import com.elnerel.Xplorf.entry.EntryList;

public class PageDescriptor {
	private final kotlin.jvm.functions.Function1<PageCreateParams, ContextPageBase> creator;
	private final int iconId;
	private final int pageId;
	private String customTitle;
	private final int titleId;

	/**
	 * Resource-title form: customTitle stays null, so getTitle looks up titleId.
	 */
	public PageDescriptor(int pageId, int iconId, int titleId, kotlin.jvm.functions.Function1<? super PageCreateParams, ? extends ContextPageBase> creator) {
		this(pageId, iconId, titleId, (String) null, creator);
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(creator, "creator");
	}

	private PageDescriptor(int pageId, int iconId, int titleId, String customTitle, kotlin.jvm.functions.Function1<? super PageCreateParams, ? extends ContextPageBase> creator) {
		this.pageId = pageId;
		this.iconId = iconId;
		this.titleId = titleId;
		this.customTitle = customTitle;
		this.creator = (kotlin.jvm.functions.Function1<PageCreateParams, ContextPageBase>) creator;
	}

	/**
	 * Custom-title form: titleId is set to 0, and getTitle returns customTitle whenever that is
	 * non-null.
	 */
	public PageDescriptor(int pageId, int iconId, String customTitle, kotlin.jvm.functions.Function1<? super PageCreateParams, ? extends ContextPageBase> creator) {
		this(pageId, iconId, 0, customTitle, creator);
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(creator, "creator");
	}

	public final kotlin.jvm.functions.Function1<PageCreateParams, ContextPageBase> getCreator() {
		return this.creator;
	}

	public final int getIconId() {
		return this.iconId;
	}

	public final int getPageId() {
		return this.pageId;
	}

	/**
	 * Custom text takes precedence. Otherwise the resource string is resolved through app on each
	 * call rather than cached.
	 */
	public final String getTitle(App app) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(app, "app");
		String str = this.customTitle;
		if (str != null) {
			return str;
		}
		String title = app.getString(this.titleId);
		kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(title, "app.getString(titleId)");
		return title;
	}

	public static final class PageCreateParams {
		private final ContextTabs environment;
		private final Pane pane;
		private final ViewGroup root;
		private final EntryList selection;

		/**
		 * The environment, pane and root must be non-null; the selection may be null.
		 */
		public PageCreateParams(ContextTabs ue, Pane pane2, ViewGroup root2, EntryList entryList) {
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ue, "ue");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pane2, "pane");
			kotlin.jvm.internal.Intrinsics.checkNotNullParameter(root2, "root");
			this.environment = ue;
			this.pane = pane2;
			this.root = root2;
			this.selection = entryList;
		}

		/**
		 * Kotlin default-argument constructor: bit 8 of mask marks the selection as omitted, so
		 * mask 8 yields a null selection and mask 0 keeps entryList. The marker is not read.
		 */
		public PageCreateParams(ContextTabs ue, Pane pane2, ViewGroup root2, EntryList entryList, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
			this(ue, pane2, root2, (mask & 8) != 0 ? null : entryList);
		}

		public final Pane getPane() {
			return this.pane;
		}

		public final ViewGroup getRoot() {
			return this.root;
		}

		public final EntryList getSelection() {
			return this.selection;
		}

		public final ContextTabs getEnvironment() {
			return this.environment;
		}

		/**
		 * The same instance is equal at once. Otherwise all four fields must match under
		 * null-aware comparison.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this != obj) {
				if (obj instanceof PageCreateParams) {
					PageCreateParams pageCreateParams = (PageCreateParams) obj;
					if (kotlin.jvm.internal.Intrinsics.areEqual(this.environment, pageCreateParams.environment) && kotlin.jvm.internal.Intrinsics.areEqual(this.pane, pageCreateParams.pane) && kotlin.jvm.internal.Intrinsics.areEqual(this.root, pageCreateParams.root) && kotlin.jvm.internal.Intrinsics.areEqual(this.selection, pageCreateParams.selection)) {
						return true;
					}
				}
				return false;
			}
			return true;
		}

		/**
		 * Combines the four field hashes in declaration order with a multiplier of 31, using 0 for
		 * null. It hashes the same fields equals compares, so the two stay consistent.
		 */
		@Override
		public int hashCode() {
			int i;
			ContextTabs ue = this.environment;
			int hashCode = (ue != null ? ue.hashCode() : 0) * 31;
			Pane pane2 = this.pane;
			int hashCode2 = (hashCode + (pane2 != null ? pane2.hashCode() : 0)) * 31;
			ViewGroup viewGroup = this.root;
			int hashCode3 = (hashCode2 + (viewGroup != null ? viewGroup.hashCode() : 0)) * 31;
			EntryList entryList = this.selection;
			if (entryList != null) {
				i = entryList.hashCode();
			} else {
				i = 0;
			}
			return hashCode3 + i;
		}

		@Override
		public String toString() {
			return "PageCreateParams(ue=" + this.environment + ", pane=" + this.pane + ", root=" + this.root + ", selection=" + this.selection + ')';
		}
	}
}
