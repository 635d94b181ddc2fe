/*
 * An interface that declares no members.
 */
package com.selrevan.unrar;

public interface RarCharProvider {
}
