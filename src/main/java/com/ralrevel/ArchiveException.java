/*
 * IOException subtype that carries only a message, with no cause and no extra fields.
 */
package com.ralrevel;

import java.io.IOException;

public final class ArchiveException extends IOException {

   public ArchiveException(String msg) {
      super(msg);
   }
}
