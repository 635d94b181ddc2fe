/*
 * Immutable fraction of two longs, with double and truncated long views.
 */
package com.ralrevel;

public final class Ratio {

   private final long denominator;
   private final long numerator;


   public Ratio(long numerator, long denominator) {
      // A zero denominator yields 0/1, so new Ratio(5, 0) reads as 0.0 and 0 instead of dividing
      // by zero.
      if (denominator == 0L) {
         this.numerator = 0L;
         this.denominator = 1L;
      } else {
         this.numerator = numerator;
         this.denominator = denominator;
      }

   }

   public final double toDouble() {
      return (double) this.numerator / this.denominator;
   }

   public final long toLong() {
      // Integer division truncates toward zero: 7/2 gives 3, and -7/2 gives -3.
      return this.numerator / this.denominator;
   }

   public final long getDenominator() {
      return this.denominator;
   }

   public final long getNumerator() {
      return this.numerator;
   }

   public String toString() {
      return this.numerator + "/" + this.denominator;
   }
}
