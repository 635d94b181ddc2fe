/*
 * Mutable property reference to RenameHistory's capitalCase flag. get boxes the boolean and set
 * unboxes it, so callers can use it through KMutableProperty1; INSTANCE is the one shared
 * reference.
 */
package com.elnerel.Xplorf.context;

final class CapitalCaseProperty extends kotlin.jvm.internal.MutablePropertyReference1Impl {
	public static final kotlin.reflect.KMutableProperty1 INSTANCE = new CapitalCaseProperty();

	CapitalCaseProperty() {
		// "getCapitalCase()Z" is the JVM getter descriptor; Z marks a boolean return.
		super(ContextPageMultiRename.RenameHistory.class, "capitalCase", "getCapitalCase()Z", 0);
	}

	@Override
	public Object get(Object receiver) {
		return Boolean.valueOf(((ContextPageMultiRename.RenameHistory) receiver).getCapitalCase());
	}

	@Override
	public void set(Object receiver, Object value) {
		((ContextPageMultiRename.RenameHistory) receiver).setCapitalCase(((Boolean) value).booleanValue());
	}
}
