/*
 * Builds an AlertDialog whose title area is a Toolbar created on first use, so title, subtitle,
 * logo and a single menu item all go to that toolbar instead of the stock title. The button
 * setters wrap Kotlin callbacks in the positive, negative and neutral listener classes. Static
 * bridges fill in default texts, callbacks or the action flag from a bit mask. The dialog is also
 * a main-thread coroutine scope, and dismiss cancels its job so work launched in it stops when the
 * dialog closes. Content comes from either a plain ListView or a RecyclerView, and each replaces
 * the dialog's view.
 */
package com.elnerel.Xplorf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrevan.util.CommonUtilsKt;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.JobKt;

@SuppressLint("RestrictedApi")
public class BaseDialog extends AlertDialog implements CoroutineScope {
    /**
     * The field is final and never replaced, so once dismiss cancels its job, coroutines launched
     * later through this dialog start already cancelled.
     */
    private final CoroutineScope scope = CoroutineScopeKt.MainScope();
    /**
     * Holds the ToolbarFactory result: the first getValue builds the toolbar and installs it as
     * the custom title, and later calls return that same instance.
     */
    private final Lazy toolbarLazy;

    public BaseDialog(final Context context, int logo, int title)
    {
        super(context);
        final class ToolbarFactory extends Lambda<Toolbar> implements Function0<Toolbar> {
            public ToolbarFactory() {
                super(0);
            }

            @Override
            public final Toolbar invoke() {
                final Toolbar toolbar = new Toolbar(context);
                // The fallback of -1 applies when the theme does not define homeAsUpIndicator, and
                // the check below then leaves the toolbar without a navigation icon.
                TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[]{com.elnerel.Xplorf.R.attr.homeAsUpIndicator});
                int image = attrs.getResourceId(0, -1);
                attrs.recycle();
                if (image != -1) {

                    Drawable drawable = androidx.appcompat.widget.AppCompatDrawableManager.get().getDrawable(context, image);
                    toolbar.setNavigationIcon(drawable);
                    toolbar.setNavigationContentDescription(com.elnerel.Xplorf.R.string.TXT_BACK);
                }

                toolbar.setContentInsetStartWithNavigation(0);
                // The custom title is installed inside the factory, so any toolbar access, even
                // one from the constructor, puts the toolbar in place.
                BaseDialog.this.setCustomTitle(toolbar);

                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // The arrow goes through onBackPressed, so a subclass that overrides it
                        // also controls what the arrow does.
                        BaseDialog.this.onBackPressed();
                    }
                });

                return toolbar;
            }
        }

        toolbarLazy = LazyKt.lazy(new ToolbarFactory());
        // Taps outside the dialog do not close it.
        this.setCanceledOnTouchOutside(false);
        // A zero logo or title skips the call, so when both are zero the toolbar is not built
        // until a later toolbar method reads it.
        if (logo != 0) {
            this.setLogo(logo);
        }

        if (title != 0) {
            this.setTitle(title);
        }
    }

    // Default-argument constructor: flag bits 2 and 4 reset logo and title to 0.
    public BaseDialog(Context context, int logo, int title, int flags, DefaultConstructorMarker marker) {
        this(context, (flags & 2) != 0 ? 0 : logo, (flags & 4) != 0 ? 0 : title);
    }

    // Default-argument bridge: mask bit 1 uses the Cancel text, bit 2 drops the callback.
    public static void setNegativeButtonDefault(BaseDialog dialog, int text, Function0 onClick, int mask, Object marker) {
        // Only a null marker is accepted; any other value throws before a button is set.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setNegativeButton");
        } else {
            // For example, mask 3 gives the cancel text and a null callback, so the button just
            // closes the dialog.
            if ((mask & 1) != 0) {
                text = com.elnerel.Xplorf.R.string.cancel;
            }

            if ((mask & 2) != 0) {
                onClick = null;
            }

            dialog.setNegativeButton(text, onClick);
        }
    }

    // Default-argument bridge: mask bit 1 uses the OK text.
    public static void setPositiveButtonDefault(BaseDialog dialog, int text, Function0 onClick, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setPositiveButton");
        } else {
            if ((mask & 1) != 0) {
                // Mask bit 2 is not checked here, so the given callback is used even when it is
                // null.
                text = com.elnerel.Xplorf.R.string.ok;
            }

            dialog.setPositiveButton(text, onClick);
        }
    }

    // Default-argument bridge: mask bit 4 shows the item as an action.
    public static void addMenuItemDefault(BaseDialog dialog, int title, int icon, boolean asAction, Function0 onClick, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCustomMenuItem");
        } else {
            if ((mask & 4) != 0) {
                asAction = true;
            }

            dialog.addMenuItem(title, icon, asAction, onClick);
        }
    }

    /**
     * Takes a drawable instead of a resource id and builds the toolbar if it does not exist yet.
     */
    public void setLogo2(Drawable logo) {
        ((Toolbar) this.toolbarLazy.getValue()).setLogo(logo);
    }

    /**
     * A null window is skipped, and any exception from the window call is printed and swallowed.
     */
    public final void adjustForKeyboard() {
        try {
            Window window = this.getWindow();
            if (window != null) {
                byte mode = 5;
                int shifted = 1 << mode;
                // SOFT_INPUT_STATE_ALWAYS_VISIBLE
                window.setSoftInputMode(mode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clearing the menu first makes each call replace the earlier item, so the toolbar holds at
     * most one item, always with id 1, and one listener that runs onClick on any tap.
     */
    public final void addMenuItem(int title, int icon, boolean asAction, final Function0<Unit> onClick) {
        Menu menu = this.hasTimeout().getMenu();
        menu.clear();
        MenuItem item = menu.add(0, 1, 0, title);
        if (icon != 0) {
            item.setIcon(icon);
        }

        this.hasTimeout().setOnMenuItemClickListener(new MenuItemClickListener(onClick));
        if (asAction) {
            // The value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which places the item on the bar
            // rather than in the overflow menu.
            item.setShowAsAction(2);
        }
    }

    @Override
    public void dismiss() {
        // The scope's job is cancelled first, so coroutines tied to the dialog stop even if the
        // window removal below fails.
        JobKt.cancel(this.getCoroutineContext(), null);

        try {
            super.dismiss();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.scope.getCoroutineContext();
    }

    /**
     * Returns the shared toolbar, building and installing it on the first call.
     */
    protected final Toolbar hasTimeout() {
        return (Toolbar) this.toolbarLazy.getValue();
    }

    public final void setMessage(int text) {
        // Resolves the resource to a String and passes it to AlertDialog's CharSequence
        // setMessage.
        this.setMessage(getContext().getString(text));
    }

    public final void setSubtitle3(int text) {
        // getText keeps any styling in the resource, whereas the message and buttons use
        // getString.
        hasTimeout().setSubtitle(getContext().getText(text));
    }

    public final void setSubtitle2(CharSequence text) {
        ((Toolbar) this.hasTimeout()).setSubtitle(text);
    }

    public final void setNeutralButton(int text, final Function0<Unit> onClick) {
        // The values -3, -2 and -1 are DialogInterface.BUTTON_NEUTRAL, BUTTON_NEGATIVE and
        // BUTTON_POSITIVE, and each setter replaces any earlier button in its slot.
        setButton(-3, this.getContext().getString(text), new NeutralClickListener(onClick));
    }

    public final void setNegativeButton(int text, final Function0<Unit> onClick) {
        setButton(-2, this.getContext().getString(text), new NegativeClickListener(onClick));
    }

    public final void setPositiveButton(int text, final Function0<Unit> onClick) {
        setButton(-1, this.getContext().getString(text), new PositiveClickListener(onClick));
    }

    public final void submitOnEnter(EditText ed) {
        ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                // The editor action acts like a press on the positive button, but only while it is
                // enabled; a disabled button leaves the action unhandled by returning false.
                Button button = BaseDialog.this.getButton(-1);
                if (button.isEnabled()) {
                    button.callOnClick();
                    BaseDialog.this.dismiss();
                    handled = true;
                }

                return handled;
            }
        });
    }

    public final void showHelp(Activity act, String title, int url, String helpId) {
        // Passes false for asAction, but mask 4 forces it to true, so the help item always shows
        // as an icon on the bar; it also replaces any menu item added earlier.
        addMenuItemDefault(this, com.elnerel.Xplorf.R.string.help, com.elnerel.Xplorf.R.drawable.help, false, new HelpAction(act, title, url, helpId), 4, null);
    }

    @Override
    public final void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    public final void setTitle(int title) {
        // Dialog's resource overload looks up the text and calls setTitle(CharSequence), which
        // puts it on the toolbar.
        super.setTitle(title);
    }

    /**
     * Does not call the superclass, so the text goes to the toolbar and not to the stock title
     * view.
     */
    @Override
    public void setTitle(CharSequence title) {

        ((Toolbar) this.hasTimeout()).setTitle(title);
    }

    @Override
    public void show() {
        try {
            // If showing fails, the exception's message or class name appears as a toast and the
            // focus step is skipped.
            super.show();
        } catch (Exception e) {
            App.Companion companion = App.Companion;
            Context context = this.getContext();
            App.showToast(context, CommonUtilsKt.getMessageOrClassName(e), false);
            return;
        }



        // getButton returns null when no positive button was set, so the focus request is guarded.
        Button button = this.getButton(-1);
        if (button != null) {
            button.requestFocus();
        }

    }

    public final void setLogo(int logo) {
        // A zero id clears the logo with a null drawable, whereas the constructor simply skips
        // zero.
        if (logo != 0) {
            ((Toolbar) this.hasTimeout()).setLogo(logo);
        } else {
            ((Toolbar) this.hasTimeout()).setLogo((Drawable)null);
        }
    }

    public final ListView createList(List<? extends CharSequence> items, final Function1<? super Integer, Unit> onClick) {
        ListView listView = new ListView(getContext());
        // Each item uses the platform single-line layout, with text1 as its text view.
        listView.setAdapter(new ArrayAdapter(listView.getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed, which also cancels its scope, before the callback gets
                // the zero-based row position.
                BaseDialog.this.dismiss();
                onClick.invoke(position);
            }
        });

        // Replaces any view set earlier, such as a RecyclerView from setItems.
        setView(listView);
        return listView;
    }

    public final <T, VH extends RecyclerView.ViewHolder> void setItems(final List<? extends T> items,
            final Function3<? super LayoutInflater, ? super ViewGroup, ? super Integer, ? extends VH> createViewHolder,
            final Function1<? super T, Integer> itemViewType, final Function2<? super VH, ? super T, Unit> bind) {

        RecyclerView recyclerView = new RecyclerView(this.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The value 1 gives vertical dividers between rows, and the list_divider drawable replaces
        // the default only when it resolves.
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), 1);
        Context context = recyclerView.getContext();
        Drawable drawable = CommonUtilsKt.getDrawableCompat(context, com.elnerel.Xplorf.R.drawable.list_divider);
        if (drawable != null) {
            divider.setDrawable(drawable);
        }

        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(new RecyclerView.Adapter<VH>() {
            @Override
            public VH onCreateViewHolder(ViewGroup parent, int viewType) {
                // The view type from getItemViewType arrives here, so the factory can build a
                // different holder for each type.
                Function3<? super LayoutInflater, ? super ViewGroup, ? super Integer, ? extends VH> factory = createViewHolder;
                LayoutInflater inflater = BaseDialog.this.getLayoutInflater();
                return factory.invoke(inflater, parent, viewType);
            }

            @Override
            public void onBindViewHolder(VH vh, int pos) {
                // Items are read by position at bind time from the caller's list, not from a copy.
                bind.invoke(vh, items.get(pos));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public int getItemViewType(int pos) {
                // The caller's function returns a boxed Integer that is unboxed here; for example,
                // returning 0 for headers and 1 for rows gives two view types.
                return ((Number)itemViewType.invoke(items.get(pos))).intValue();
            }
        });
        // Replaces any earlier content view, as createList does.
        this.setView(recyclerView);
    }
}
