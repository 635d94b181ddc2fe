/*
 * Readable and writable property reference for the lowerCase flag of a
 * ContextPageMultiRename.RenameHistory. It boxes the boolean on get and unboxes it on set, so
 * passing null to set throws a NullPointerException.
 */
package com.elnerel.Xplorf.context;

final class LowerCaseProperty extends kotlin.jvm.internal.MutablePropertyReference1Impl {
    public static final kotlin.reflect.KMutableProperty1 INSTANCE = new LowerCaseProperty();

    LowerCaseProperty() {
        super(ContextPageMultiRename.RenameHistory.class, "lowerCase", "getLowerCase()Z", 0);
    }

    @Override
    public Object get(Object obj) {
        return Boolean.valueOf(((ContextPageMultiRename.RenameHistory) obj).getLowerCase());
    }

    @Override
    public void set(Object obj, Object obj2) {
        ((ContextPageMultiRename.RenameHistory) obj).setLowerCase(((Boolean) obj2).booleanValue());
    }
}
