/*
 * Getters for an entry's name, type, sizes and attributes.
 */
package util;

public interface ShareInfo {

	String getName();

	int getType();

	long getSize();

	int getAttributes();

	long getAllocationSize();

	long length();
}
