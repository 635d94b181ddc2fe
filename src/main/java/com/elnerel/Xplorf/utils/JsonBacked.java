package com.elnerel.Xplorf.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.selrevan.util.CommonUtilsKt;

public class JsonBacked {
    private final JSONObject json;

    public static abstract class Property<T> {
        private String key;

        public Property(String key) {
            this.key = key;
        }

        // Uses the property's own name when no key was given.
        private final String resolveKey(kotlin.reflect.KProperty<?> property) {
            String str = this.key;
            if (str == null) {
                str = property.a();
                this.key = str;
            }
            return str;
        }

        protected abstract T getRaw(JsonBacked jsonBacked, String name);

        public final T getValue(JsonBacked jsonBacked, kotlin.reflect.KProperty<?> property) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "o");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(property, "p");
            return getRaw(jsonBacked, resolveKey(property));
        }

        protected abstract void putRaw(JsonBacked jsonBacked, String name, T value);

        public final void setValue(JsonBacked jsonBacked, kotlin.reflect.KProperty<?> property, T value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "o");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(property, "p");
            putRaw(jsonBacked, resolveKey(property), value);
        }
    }

    public static class BooleanProperty extends Property<Boolean> {
        public BooleanProperty(String key) {
            super(key);
        }

        @Override
        protected Boolean getRaw(JsonBacked jsonBacked, String name) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$get");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            return jsonBacked.getJson().optInt(name) != 0;
        }

        @Override
        public void putRaw(JsonBacked jsonBacked, String name, Boolean value) {
            setBoolean(jsonBacked, name, value.booleanValue());
        }

        protected void setBoolean(JsonBacked jsonBacked, String name, boolean value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$set");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            jsonBacked.putIntOrRemove(name, value ? 1 : 0, 0);
        }

        public BooleanProperty(String key, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : key);
        }
    }

    public static final class DoubleProperty extends Property<Double> {
        public DoubleProperty(String key) {
            super(key);
        }

        @Override
        protected Double getRaw(JsonBacked jsonBacked, String name) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$get");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            return Double.valueOf(jsonBacked.getJson().optDouble(name, 0.0d));
        }

        @Override
        public void putRaw(JsonBacked jsonBacked, String name, Double value) {
            setDouble(jsonBacked, name, value.doubleValue());
        }

        protected void setDouble(JsonBacked jsonBacked, String name, double value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$set");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            try {
                if (value == 0.0d) {
                    jsonBacked.getJson().remove(name);
                } else {
                    jsonBacked.getJson().put(name, value);
                }
            } catch (JSONException e) {
                throw rethrow(e);
            }
        }

        public DoubleProperty(String key, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : key);
        }
    }

    public static final class EnumProperty<T extends Enum<T>> extends Property<T> {
        private T cachedValue;
        private final kotlin.jvm.functions.Function1<String, T> creator;
        private boolean isCached;

        @SuppressWarnings("unchecked")
        public EnumProperty(String key, kotlin.jvm.functions.Function1<? super String, ? extends T> creator) {
            super(key);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(creator, "creator");
            this.creator = (kotlin.jvm.functions.Function1<String, T>) (kotlin.jvm.functions.Function1) creator;
        }

        @Override
        protected T getRaw(JsonBacked jsonBacked, String name) {
            T value;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$get");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            if (this.isCached) {
                value = this.cachedValue;
            } else {
                value = this.creator.o(CommonUtilsKt.getStringOrNull(jsonBacked.getJson(), name));
                this.cachedValue = value;
                this.isCached = true;
            }
            return value;
        }

        @Override
        protected void putRaw(JsonBacked jsonBacked, String name, T value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$set");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            this.cachedValue = value;
            this.isCached = true;
            String enumName = null;
            if (value != null) {
                enumName = value.name();
            }
            JsonBacked.setValue(jsonBacked, name, enumName);
        }

        public EnumProperty(String key, kotlin.jvm.functions.Function1 creator, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : key, creator);
        }
    }

    public static final class IntProperty extends Property<Integer> {
        private final int defaultValue;
        private final boolean zeroIsMin;

        public IntProperty(String key, int defaultValue, boolean zeroIsMin) {
            super(key);
            this.defaultValue = defaultValue;
            this.zeroIsMin = zeroIsMin;
        }

        @Override
        protected Integer getRaw(JsonBacked jsonBacked, String name) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$get");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            return Integer.valueOf(jsonBacked.getJson().optInt(name, this.defaultValue));
        }

        @Override
        public void putRaw(JsonBacked jsonBacked, String name, Integer value) {
            setInt(jsonBacked, name, value.intValue());
        }

        protected void setInt(JsonBacked jsonBacked, String name, int value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$set");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            JsonBacked.setInt(jsonBacked, name, value, this.zeroIsMin ? Integer.MIN_VALUE : this.defaultValue);
        }

        public IntProperty(String key, int defaultValue, boolean zeroIsMin, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : key, (mask & 2) != 0 ? 0 : defaultValue, (mask & 4) != 0 ? false : zeroIsMin);
        }
    }

    public static final class ListProperty<T extends JsonBacked> extends Property<List<? extends T>> {
        private List<? extends T> cachedList;
        private final kotlin.jvm.functions.Function1<JSONObject, T> creator;

        @SuppressWarnings("unchecked")
        public ListProperty(String key, kotlin.jvm.functions.Function1<? super JSONObject, ? extends T> creator) {
            super(key);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(creator, "creator");
            this.creator = (kotlin.jvm.functions.Function1<JSONObject, T>) (kotlin.jvm.functions.Function1) creator;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected List<T> getRaw(JsonBacked jsonBacked, String name) {
            List<T> list;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$get");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            List<? extends T> cached = this.cachedList;
            if (cached == null) {
                JSONArray array = jsonBacked.getJson().optJSONArray(name);
                if (array != null) {
                    int length = array.length();
                    ArrayList<T> items = new ArrayList<>(length);
                    try {
                        for (int i = 0; i < length; i++) {
                            kotlin.jvm.functions.Function1<JSONObject, T> creator = this.creator;
                            JSONObject object = array.getJSONObject(i);
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(object, "a.getJSONObject(i)");
                            items.add(creator.o(object));
                        }
                    } catch (JSONException e) {
                        throw rethrow(e);
                    }
                    cached = items;
                    this.cachedList = items;
                } else {
                    cached = null;
                }
            }
            if (cached != null) {
                list = (List<T>) cached;
            } else {
                list = g.a0.n.e();
            }
            return list;
        }

        @Override
        protected void putRaw(JsonBacked jsonBacked, String name, List<? extends T> list) {
            JSONArray jsonArray;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$set");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "v");
            this.cachedList = list;
            if (!list.isEmpty()) {
                JSONArray array = new JSONArray();
                for (JsonBacked item : list) {
                    array.put(item.getJson());
                }
                jsonArray = array;
            } else {
                jsonArray = null;
            }
            JsonBacked.setValue(jsonBacked, name, jsonArray);
        }

        public ListProperty(String key, kotlin.jvm.functions.Function1 creator, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : key, creator);
        }
    }

    public static final class LongProperty extends Property<Long> {
        public LongProperty(String key) {
            super(key);
        }

        @Override
        protected Long getRaw(JsonBacked jsonBacked, String name) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$get");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            return Long.valueOf(jsonBacked.getJson().optLong(name));
        }

        @Override
        public void putRaw(JsonBacked jsonBacked, String name, Long value) {
            setLong(jsonBacked, name, value.longValue());
        }

        protected void setLong(JsonBacked jsonBacked, String name, long value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$set");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            try {
                if (value == 0) {
                    jsonBacked.getJson().remove(name);
                } else {
                    jsonBacked.getJson().put(name, value);
                }
            } catch (JSONException e) {
                throw rethrow(e);
            }
        }

        public LongProperty(String key, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : key);
        }
    }

    public static final class ObjectProperty<T extends JsonBacked> extends Property<T> {
        private final kotlin.jvm.functions.Function1<JSONObject, T> creator;

        @SuppressWarnings("unchecked")
        public ObjectProperty(String key, kotlin.jvm.functions.Function1<? super JSONObject, ? extends T> creator) {
            super(key);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(creator, "creator");
            this.creator = (kotlin.jvm.functions.Function1<JSONObject, T>) (kotlin.jvm.functions.Function1) creator;
        }

        @Override
        protected T getRaw(JsonBacked jsonBacked, String name) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$get");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            JSONObject object = jsonBacked.getJson().optJSONObject(name);
            if (object != null) {
                return this.creator.o(object);
            }
            return null;
        }

        @Override
        protected void putRaw(JsonBacked jsonBacked, String name, T value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$set");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            JSONObject object = null;
            if (value != null) {
                object = value.getJson();
            }
            JsonBacked.setValue(jsonBacked, name, object);
        }
    }

    public static final class StringOrEmptyProperty extends Property<String> {
        public StringOrEmptyProperty(String key) {
            super(key);
        }

        @Override
        protected String getRaw(JsonBacked jsonBacked, String name) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$get");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            String optStringOrNull = CommonUtilsKt.getStringOrNull(jsonBacked.getJson(), name);
            return optStringOrNull == null ? "" : optStringOrNull;
        }

        @Override
        protected void putRaw(JsonBacked jsonBacked, String name, String value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$set");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "v");
            JsonBacked.setValue(jsonBacked, name, value);
        }

        public StringOrEmptyProperty(String key, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : key);
        }
    }

    public static final class StringProperty extends Property<String> {
        public StringProperty(String key) {
            super(key);
        }

        @Override
        protected String getRaw(JsonBacked jsonBacked, String name) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$get");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            return CommonUtilsKt.getStringOrNull(jsonBacked.getJson(), name);
        }

        @Override
        protected void putRaw(JsonBacked jsonBacked, String name, String value) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jsonBacked, "$this$set");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            JsonBacked.setValue(jsonBacked, name, value);
        }

        public StringProperty(String key, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : key);
        }
    }

    /** A string that must be present; reading a missing key throws its JSONException. */
    public static final class RequiredStringProperty extends Property<String> {
        public RequiredStringProperty(String key) {
            super(key);
        }

        public RequiredStringProperty() {
            this((String) null);
        }

        @Override
        protected String getRaw(JsonBacked jsonBacked, String name) {
            try {
                return jsonBacked.getJson().getString(name);
            } catch (JSONException e) {
                throw rethrow(e);
            }
        }

        @Override
        protected void putRaw(JsonBacked jsonBacked, String name, String value) {
            JsonBacked.setValue(jsonBacked, name, value);
        }

        public RequiredStringProperty(String key, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : key);
        }
    }

    public JsonBacked(String js) throws JSONException {
        this(new JSONObject(js));
    }

    public static final void setValue(JsonBacked jsonBacked, String name, Object value) {
        jsonBacked.putOrRemove(name, value);
    }

    public static final void setInt(JsonBacked jsonBacked, String name, int value, int defaultValue) {
        jsonBacked.putIntOrRemove(name, value, defaultValue);
    }

    private final void putOrRemove(String name, Object value) {
        try {
            if (value == null) {
                this.json.remove(name);
            } else {
                this.json.put(name, value);
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // Stores the value, or removes the key when the value equals the default.
    private final void putIntOrRemove(String name, int value, int defaultValue) {
        Object obj;
        if (value != defaultValue) {
            obj = Integer.valueOf(value);
        } else {
            obj = null;
        }
        putOrRemove(name, obj);
    }

    public final JSONObject getJson() {
        return this.json;
    }

    public JsonBacked(JSONObject js) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(js, "js");
        this.json = js;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
