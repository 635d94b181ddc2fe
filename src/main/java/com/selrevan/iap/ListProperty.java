/*
 * Stores a list in a wrapper's JSON as a nested object under the property name and reads it back
 * through a creator function that turns each stored item string into an element. set writes the
 * nested object and also caches the given list on the property object. get returns the cached list
 * when there is one; otherwise it parses the nested object and caches the result.
 */
package com.selrevan.iap;

import com.selrevan.util.Utils;
import com.elnerel.Xplorf.utils.JsonWrapper;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ListProperty<T> extends JsonWrapper.Property<List<? extends T>> {
	@Override
	protected List<T> get(JsonWrapper t, String name) {
		try {
			Intrinsics.checkNotNullParameter(t, "$this$get");
			Intrinsics.checkNotNullParameter(name, "name");
			List<? extends T> l = this.cachedList;
			if (l == null) {
				JSONObject o = t.getJs().optJSONObject(name);
				if (o != null) {
					// A nested object without _list_size_ makes getInt throw JSONException, which
					// rethrow passes on unchecked; for size 2, the keys _list_item_0 and
					// _list_item_1 must both be present for getString.
					int sz = o.getInt("_list_size_");
					List<T> l1 = new ArrayList<>(sz);
					l = l1;
					for (int i = 0; i < sz; ++i) {
						l1.add((T) this.creator.invoke(o.getString("_list_item_" + i)));
					}

					this.cachedList = l1;
				} else {
					l = null;
				}
			}

			// A missing nested object yields an empty list and nothing is cached, so the next get
			// looks in the JSON again.
			if (l == null) {
				l = CollectionsKt.emptyList();
			}

			return (List<T>) l;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	protected void set(JsonWrapper t, String name, List<? extends T> v) {
		try {
			Intrinsics.checkNotNullParameter(t, "$this$set");
			Intrinsics.checkNotNullParameter(name, "name");
			Intrinsics.checkNotNullParameter(v, "v");
			this.cachedList = v;
			JSONObject o = t.getJs();
			// For v = ["a", "b"] this builds {_val_type_: type, _list_size_: 2, _list_item_0: "a",
			// _list_item_1: "b"} and stores it under name, replacing any earlier value.
			JSONObject o2 = Utils.jsonObjectOf(TuplesKt.to("_val_type_", this.type),
					TuplesKt.to("_list_size_", v.size()));
			int index = 0;

			for (T item : v) {
				int i = index++;
				if (i < 0) {
					CollectionsKt.throwIndexOverflow();
				}

				o2.put("_list_item_" + i, item);
			}

			Unit unit = Unit.INSTANCE;
			o.put(name, o2);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable (e.g. a checked JSONException) without declaring it.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

	private final int type;
	private final Function1<String, T> creator;
	private List<? extends T> cachedList;

	public ListProperty(String name, int type, Function1<? super String, ? extends T> creator) {
		super(name);
		Intrinsics.checkNotNullParameter(creator, "creator");
		this.type = type;
		this.creator = (Function1<String, T>) creator;
	}

	// Default-argument constructor: bits in mask select defaults for name and type.
	public ListProperty(String name, int type, Function1 creator, int mask, DefaultConstructorMarker marker) {
		this((mask & 1) != 0 ? null : name, (mask & 2) != 0 ? 0 : type, creator);
	}
}
