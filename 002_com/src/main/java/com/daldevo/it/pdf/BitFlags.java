package com.daldevo.it.pdf;

public final class BitFlags
{
   /**
    * Starts as -1, all bits set, so bit 0 reads as set until changed.
    */
   private static volatile int flags = -1;

   /**
    * Returns whether {@code bit} is set in the flag word. Only bit 0 is recognised.
    *
    * @param bit the flag bit to query
    * @return {@code true} when {@code bit} is recognised and set, else {@code false}
    */
   public static boolean isFlagSet(int bit)
   {
      return switch (bit) {
         case 0 -> (flags & 1 << bit) != 0;
         default -> false;
      };
   }
}
