/*
 * Entry contract for directories that adds creation, removal, a child listing and a probe
 * returning an int code for whether children exist.
 */
package com.ralrevel;

import java.io.IOException;
import java.util.List;

public interface DirectoryEntry extends Entry {

   void delete() throws IOException;

   void mkdir() throws IOException;

   int probeChildren() throws IOException;

   List<Entry> listChildren() throws IOException;
}
