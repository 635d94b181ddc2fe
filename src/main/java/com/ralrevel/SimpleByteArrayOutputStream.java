package com.ralrevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Memory buffer that can be read back without copying its bytes.
 */
public class SimpleByteArrayOutputStream extends ByteArrayOutputStream {

   public final long byteCount() {
      return count;
   }

   public final InputStream openInputStream() {
      return new ByteArrayInputStream(buf, 0, count);
   }
}
