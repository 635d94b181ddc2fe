/*
 * Shows a focusable popup list of action items near an anchor view, or near the top of the display
 * when there is no anchor, and reports clicks to a listener. Items go into a shared list through
 * the add methods, and show() then attaches an adapter that reads that list live. show() measures
 * the content, places it below or above the anchor's center within the visible frame, and stores
 * the pivot in arrowX and arrowY. Both the entry animation and the animated dismiss() scale around
 * that pivot. The listener's return value decides whether a click closes the popup.
 */
package com.selrevan.exoplayer.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrevan.exoplayer.DrawableRes;
import com.selrevan.exoplayer.IdRes;
import com.selrevan.exoplayer.LayoutRes;

import java.util.ArrayList;
import java.util.List;

/**
 * PopupWindow for displaying a list of action items with optional icons and check marks.
 */
@SuppressWarnings("WeakerAccess")
class QuickActionPopup extends PopupWindow implements DialogInterface {

    /**
     * Listener for item click
     */
    public interface ActionListener {
        /**
         * @param quickAction The action.
         * @param item The item that was clicked.
         * @return True to close the popup window, false to keep it open.
         */
        boolean onAction(QuickActionPopup quickAction, ActionItem item);
    }

    /**
     * Action item, displayed as menu with icon and text.
     */
    public static class ActionItem {

        /**
         * The item's icon.
         */
        public final Drawable icon;

        /**
         * The item's title.
         */
        final CharSequence title;

        /**
         * Whether the item is checked.
         */
        public boolean checked;

        /**
         * Becomes true once setChecked is called, so the adapter always shows a check icon for
         * this item (checked or unchecked drawable); without it only checked items get a mark.
         */
        private boolean checkStateSet;
        /**
         * When non-null, the adapter shows this drawable in place of any checked or unchecked
         * icon.
         */
        private Drawable indicator;

        /**
         * The id from resources for this item.
         */
        public final int id;

        /**
         * Customize the layout resource for this action item.
         *
         * @return The layout resource for this action item.
         */
        protected int getLayoutResId() {
            // The adapter inflates this layout only when it has no recycled view; getItemViewType
            // keeps separators and action items from sharing recycled views.
            return LayoutRes.actionItem;
        }

        /**
         * Constructor
         *
         * @param context Context.
         * @param icon Action item icon.
         * @param titleResId Action item title.
         */
        ActionItem(Context context, int icon, int titleResId) {
            // The title resource id doubles as the item id.
            this(context, icon, titleResId, titleResId);
        }

        /**
         * Constructor
         *
         * @param context Context.
         * @param icon Action item icon.
         * @param titleResId Action item title.
         */
        ActionItem(Context context, int icon, int titleResId, int id) {
            Resources resources = context.getResources();
            // An icon id of 0 means no icon; a null icon lets the adapter hide the icon view when
            // reserveIconSpace() returns false.
            this.icon = icon == 0 ? null : resources.getDrawable(icon);
            this.title = resources.getString(titleResId);
            this.id = id;
        }

        /**
         * Constructor
         *
         * @param context Context.
         * @param icon Action item icon.
         * @param title Action item title.
         */
        ActionItem(Context context, int icon, CharSequence title, int id) {
            Resources resources = context.getResources();
            this.icon = icon == 0 ? null : resources.getDrawable(icon);
            this.title = title;
            this.id = id;
        }

        /**
         * Use the default indicator drawable for this item.
         *
         * @param context Context.
         */
        public void useDefaultIndicator(Context context) {
            // The indicator takes precedence over the checked state when the row is drawn.
            setIndicator(context.getResources().getDrawable(DrawableRes.checkIndicator));
        }

        /**
         * Set or unset the checkbox.
         *
         * @param checked True to be checked.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
            // Marking the state as set makes an unchecked item show the unchecked drawable instead
            // of hiding its check icon.
            checkStateSet = true;
        }

        void setIndicator(Drawable indicator) {
            this.indicator = indicator;
        }
    }

    /**
     * Separator item, which is not clickable.
     */
    public static class SeparatorItem extends ActionItem {

        SeparatorItem(Context context, int titleResId) {
            // No icon, and the title id is also the id; the adapter reports this item as disabled,
            // so it cannot be clicked.
            super(context, 0, titleResId);
        }

        @Override
        protected int getLayoutResId() {
            return LayoutRes.separatorItem;
        }

    }

    /**
     * Created in show() only when there are items; it stays null until then.
     */
    private ActionAdapter adapter;
    private final List<ActionItem> items = new ArrayList<>();
    private final ListView listView;

    private final Drawable uncheckedIcon;
    private final Drawable checkedIcon;

    /**
     * Holds the anchor's center in window coordinates during show(), then that point relative to
     * the popup, clamped inside it. Both animations use it as their pivot.
     */
    private int arrowY;
    private int arrowX;
    /**
     * Milliseconds for both animations; 0 turns them off and makes dismiss() immediate.
     */
    private int animationDuration;
    /**
     * Set when the exit animation starts, so later dismiss() calls return without starting another
     * one.
     */
    private boolean dismissing;

    private final ActionListener listener;

    protected final Context context;

    /**
     * Constructor for popup window.
     *
     * @param context Context
     */
    public QuickActionPopup(Context context, ActionListener listener) {
        super(context);

        this.context = context;
        this.listener = listener;

        // Focus lets the list receive D-pad key events.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        Resources res = context.getResources();

        this.checkedIcon = res.getDrawable(DrawableRes.checked);
        this.uncheckedIcon = res.getDrawable(DrawableRes.unchecked);

        // Base of 250 ms scaled by the system window animation scale; for example 0.5 gives 125,
        // 1.5 gives 375, and 0 gives 0, which disables animation.
        animationDuration = 250;
        try {
            // A missing setting or a null resolver leaves the 250 ms default.
            float scale = android.provider.Settings.System.getFloat(context.getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE);
            animationDuration *= scale;
        } catch (Settings.SettingNotFoundException | NullPointerException ignored) {
        }

        View root = setContentLayout(LayoutRes.quickActionPopup);
        listView = (ListView) root.findViewById(IdRes.list);
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Makes D-pad navigation wrap around: up on the first row selects the last, and
                // down on the last selects the first. With 4 items, down on position 3 moves to 0.
                // Any other case returns false, so the ListView handles normal movement.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    int selected = listView.getSelectedItemPosition();
                    if (selected != ListView.INVALID_POSITION) {
                        int first = 0;
                        int last = adapter.getCount() - 1;
                        int position = selected;
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (selected == first) {
                                position = last;
                            }
                        } else {
                            if (selected == last) {
                                position = first;
                            }
                        }
                        // Only a wrap consumes the key and plays the matching navigation sound.
                        if (position != selected) {
                            listView.setSelection(position);
                            listView.playSoundEffect(keyCode == KeyEvent.KEYCODE_DPAD_UP ? SoundEffectConstants.NAVIGATION_UP : SoundEffectConstants.NAVIGATION_DOWN);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Called when an action item has been clicked.
     *
     * @param position The position of the item that was clicked.
     * @return true to dismiss popup, false to leave it showing.
     */
    private boolean handleItemClick(int position) {
        // The listener's return value decides; on false the click handler in show() refreshes the
        // list so that check changes made by the listener are redrawn.
        if (invokeListener(items.get(position))) {
            // Closes the window directly, without the exit animation in dismiss().
            dismissPopup();
            return true;
        }
        return false;
    }

    private void dismissPopup() {
        try {
            // An IllegalArgumentException here is printed rather than thrown.
            super.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void animateIn(View v) {
        if (animationDuration > 0) {
            // Grows from 30% to full size around the pivot, which show() has already converted to
            // content-view coordinates. The overshoot interpolator briefly passes full size before
            // settling.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.ABSOLUTE, arrowX, Animation.ABSOLUTE, arrowY);
            scaleAnimation.setDuration(animationDuration);
            scaleAnimation.setInterpolator(new OvershootInterpolator(1.f));
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 1.f);
            alphaAnimation.setInterpolator(new DecelerateInterpolator());
            alphaAnimation.setDuration(animationDuration);
            // false lets each child animation keep its own interpolator.
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(alphaAnimation);
            v.startAnimation(animationSet);
        }
    }

    private View setContentLayout(int layoutResID) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; show() sets the layout params before measuring.
        setContentView(inflater.inflate(layoutResID, null));
        return (View) getContentView();
    }

    @Override
    public void cancel() {
        // DialogInterface callers get the same animated dismissal.
        dismiss();
    }

    @Override
    public void dismiss() {
        // With no animation the window closes at once and the dismissing flag is not used.
        if (animationDuration == 0) {
            super.dismiss();
            return;
        }
        if (dismissing)
            return;
        dismissing = true;

        final View contentView = (View) getContentView();

        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.3f, 1f, 0.3f, Animation.ABSOLUTE, arrowX, Animation.ABSOLUTE, arrowY);
        scaleAnimation.setDuration(animationDuration);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.f);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setDuration(animationDuration);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                // The real dismiss is posted to the view's queue so it runs after the animation
                // callback returns.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Calls PopupWindow.dismiss() directly, which avoids re-entering this
                            // override and its animation.
                            QuickActionPopup.super.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        contentView.startAnimation(animationSet);
    }

    /**
     * Add action item
     */
    public ActionItem addItem(int icon, int titleResId, int id) {
        // The adapter reads this same list, so an item added after show() appears once the adapter
        // is notified.
        ActionItem actionItem = new ActionItem(context, icon, titleResId, id);
        items.add(actionItem);
        return actionItem;
    }

    /**
     * Add action item
     */
    public ActionItem addTextItem(int icon, String text, int id) {
        ActionItem actionItem = new ActionItem(context, icon, text, id);
        items.add(actionItem);
        return actionItem;
    }

    /**
     * Add action item
     */
    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    /**
     * @return Action items.
     */
    public List<ActionItem> getItems() {
        // Returns the live list, not a copy; changes to it affect what the adapter shows.
        return items;
    }

    void notifyItemChanged(ActionItem item) {
        // The item argument is unused, and the whole list is redrawn. This needs show() to have
        // created the adapter.
        adapter.notifyDataSetChanged();
    }

    protected boolean invokeListener(ActionItem item) {
        // Subclasses may override this to change click handling; the result means the same as the
        // listener's return value.
        return listener.onAction(this, item);
    }

    protected boolean reserveIconSpace() {
        // true keeps the icon view visible even for items without an icon, so titles stay aligned;
        // returning false hides the empty icon views.
        return true;
    }

    /**
     * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
     */
    public void show(View anchor) {
        // With no items, no adapter or click handler is installed.
        if (items.size() > 0) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // The popup stayed open, so rows are refreshed to show any state the listener
                    // changed.
                    if (!handleItemClick(pos))
                        adapter.notifyDataSetChanged();
                }
            });
            adapter = new ActionAdapter();
            listView.setAdapter(adapter);
        }

        Rect visibleFrame = new Rect();
        Rect anchorRect;
        if (anchor != null) {
            // On API 23 and later the frame is moved to start at 0,0, and the system window insets
            // are added to the final position further down instead.
            anchor.getWindowVisibleDisplayFrame(visibleFrame);
            if (Build.VERSION.SDK_INT >= 23) {
                visibleFrame.offset(-visibleFrame.left, -visibleFrame.top);
            }

            anchorRect = new Rect();
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            anchorRect.set(0, 0, anchor.getWidth(), anchor.getHeight());
            // The anchor's bounds in window coordinates.
            anchorRect.offset(location[0], location[1]);
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            visibleFrame.set(0, 0, size.x, size.y);
            // Without an anchor, the anchor rectangle is the whole display. Its center is not
            // above half the height, so the popup goes to the upper branch, is clamped to top 0,
            // and stays horizontally centered.
            anchorRect = visibleFrame;
        }

        final int screenWidth = visibleFrame.width();
        final int screenHeight = visibleFrame.height();
        final int screenDensity = context.getResources().getDisplayMetrics().densityDpi;

        View root = getContentView();
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // AT_MOST keeps the measured popup no larger than the visible frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        int rootWidth = root.getMeasuredWidth();
        int rootHeight = root.getMeasuredHeight();

        setWidth(rootWidth);
        setHeight(rootHeight);

        arrowX = anchorRect.centerX();
        arrowY = anchorRect.centerY();

        // 5 dp converted to pixels; at 480 dpi this is 5 * 480 / 160 = 15.
        int arrowMarginTopBottom = 5 * screenDensity / 160;
        int positionX = arrowX - rootWidth / 2;
        int positionY;
        // An anchor center in the upper half places the popup below the anchor, otherwise above
        // it. The margin and padding pull it back over the anchor edge; for example, bottom 300,
        // margin 15 and padding 10 give y = 275.
        if (arrowY < screenHeight / 2) {
            positionY = anchorRect.bottom - arrowMarginTopBottom - root.getPaddingTop();
        } else {
            positionY = anchorRect.top - rootHeight + arrowMarginTopBottom + root.getPaddingBottom();
        }
        // Clamping keeps the popup inside the frame; the right and bottom checks run last, so they
        // win when the popup is larger than the space left.
        if (positionX < visibleFrame.left) {
            positionX = visibleFrame.left;
        }
        if (positionX + rootWidth > visibleFrame.right) {
            positionX = visibleFrame.right - rootWidth;
        }
        if (positionY < visibleFrame.top) {
            positionY = visibleFrame.top;
        }
        if (positionY + rootHeight > visibleFrame.bottom) {
            positionY = visibleFrame.bottom - rootHeight;
        }
        if (anchor != null && Build.VERSION.SDK_INT >= 23) {
            WindowInsets windowInsets = anchor.getRootWindowInsets();
            if (windowInsets != null) {
                positionX += windowInsets.getSystemWindowInsetLeft();
                positionY += windowInsets.getSystemWindowInsetTop();
            }
        }

        // Converts the pivot to popup-relative coordinates; an anchor center at x 540 with the
        // popup at 400 gives 140.
        arrowX -= positionX;
        arrowY -= positionY;

        // Keeps the pivot within 1..size-1 when clamping moved the popup away from the anchor
        // center.
        arrowX = Math.max(1, Math.min(rootWidth - 1, arrowX));
        arrowY = Math.max(1, Math.min(rootHeight - 1, arrowY));

        // Started before the window is shown; the animation runs once the view is attached.
        animateIn(root);

        try {
            // A BadTokenException is printed, and the popup is then not shown.
            showAtLocation(anchor, Gravity.NO_GRAVITY, positionX, positionY);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implementation of list adapter
     */
    private final class ActionAdapter extends BaseAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            // Not all rows are enabled, because separators are disabled.
            return false;
        }

        @Override
        public ActionItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id; ActionItem.id is not used here.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is for clickable items and type 1 for separators. Together with
            // getViewTypeCount() returning 2, the ListView only passes back a convertView of the
            // same type, so the layout matches.
            return isEnabled(position) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActionItem data = getItem(position);
            // Inflated without a parent, so the ListView supplies its own layout params.
            View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(data.getLayoutResId(), null);
            TextView txtTitle = (TextView) v.findViewById(IdRes.title);
            if (txtTitle != null)
                txtTitle.setText(data.title);
            ImageView imgIcon = (ImageView) v.findViewById(IdRes.icon);
            if (imgIcon != null) {
                // The icon view is hidden only when no space is reserved and the item has no icon.
                if (!reserveIconSpace() && data.icon == null)
                    imgIcon.setVisibility(View.GONE);
                else {
                    imgIcon.setVisibility(View.VISIBLE);
                    imgIcon.setImageDrawable(data.icon);
                }
            }
            ImageView checkIcon = (ImageView) v.findViewById(IdRes.check);
            if (checkIcon != null) {
                // The check icon follows this order: a custom indicator first, then an explicitly
                // set checked state, then the checked flag alone.
                if (data.indicator != null) {
                    checkIcon.setVisibility(View.VISIBLE);
                    checkIcon.setImageDrawable(data.indicator);
                } else if (data.checkStateSet) {
                    checkIcon.setVisibility(View.VISIBLE);
                    checkIcon.setImageDrawable(data.checked ? checkedIcon : uncheckedIcon);
                } else {
                    // Each branch sets visibility and image itself, because a recycled row may
                    // still hold another item's state.
                    checkIcon.setVisibility(data.checked ? View.VISIBLE : View.GONE);
                    if (data.checked)
                        checkIcon.setImageDrawable(checkedIcon);
                }
            }
            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows get no click callbacks, so separators never reach the listener.
            return !(getItem(position) instanceof SeparatorItem);
        }
    }
}
