/*
 * Mutable property reference to RenameHistory's upperCase flag. get boxes the boolean and set
 * unboxes it for KMutableProperty1 callers; INSTANCE is the one shared reference.
 */
package com.elnerel.Xplorf.context;

final class UpperCaseProperty extends kotlin.jvm.internal.MutablePropertyReference1Impl {
	public static final kotlin.reflect.KMutableProperty1 INSTANCE = new UpperCaseProperty();

	UpperCaseProperty() {
		// "getUpperCase()Z" is the JVM getter descriptor; Z marks a boolean return.
		super(ContextPageMultiRename.RenameHistory.class, "upperCase", "getUpperCase()Z", 0);
	}

	@Override
	public Object get(Object receiver) {
		return Boolean.valueOf(((ContextPageMultiRename.RenameHistory) receiver).getUpperCase());
	}

	@Override
	public void set(Object receiver, Object value) {
		((ContextPageMultiRename.RenameHistory) receiver).setUpperCase(((Boolean) value).booleanValue());
	}
}
