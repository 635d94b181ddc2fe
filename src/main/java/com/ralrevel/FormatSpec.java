/*
 * Immutable named format descriptor that holds a mode and up to two format codes; matches decides
 * whether a given format code is acceptable.
 */
package com.ralrevel;

public final class FormatSpec {

   public final String name;
   public final int mode;
   public final int primary;
   public final int secondary;

   /**
    * Creates a new instance of FormatSpec without a secondary format.
    */
   public FormatSpec(String name, int mode, int primary) {
      // Secondary becomes -1, which matches only a format argument of -1.
      this(name, mode, primary, -1);
   }

   // Format 7 matches anything; 4, 9 and 12 also accept 3, 8 and 11.
   public final boolean matches(int format) {
      // Traced: with primary 4 and secondary -1, format 3 returns true, while format 5 passes
      // every check and returns false.
      int i = this.primary;
      if (i != 7 && format != 7) {
         if (i == format) {
            return true;
         }
         int i2 = this.secondary;
         if (i2 == format) {
            return true;
         }
         if (i == 4 || i2 == 4) {
            if (format == 3) {
               return true;
            }
         }
         if (i == 9 || i2 == 9) {
            if (format == 8) {
               return true;
            }
         }
         // Reached only when neither the 4 rule nor the 9 rule returned true; if neither slot
         // holds 12, nothing else can match.
         if (i != 12 && i2 != 12) {
            return false;
         }
         if (format == 11) {
            return true;
         }
         return false;
      } else {
         return true;
      }
   }

   public FormatSpec(String name, int mode, int primary, int secondary) {
      super();
      this.name = name;
      this.mode = mode;
      this.primary = primary;
      this.secondary = secondary;
   }
}
