/*
 * Holds a snapshot of RAM and swap figures as public long fields that callers fill in, and derives
 * percentages and a one-line summary from them. Each instance creates one RAM and one Swap object
 * up front and never replaces them, so callers write straight into their fields. The toString
 * labels treat every figure as kilobytes, and every percentage divides a field by that section's
 * Total.
 */
package com.syronor.utilities.generalUtilities.helpers;

import java.util.Locale;

public class MemInfo {
    public final RAM RAM = new RAM();
    public final Swap Swap = new Swap();

    public static class RAM {
        /**
         * Total ram
         */
        public long Total;
        /**
         * Total free ram
         */
        public long Free;
        /**
         * Total available memory
         */
        public long Available;
        /**
         * Total used ram
         */
        public long Used;
        /**
         * Total memory used by buffers
         */
        public long Buffers;
        /**
         * Total memory used by cache
         */
        public long Cached;

        @Override
        public String toString() {
            // Uses the default locale, so the decimal separator in the percentages can be a comma.
            // Each figure after Total is followed by its share of Total.
            return String.format(Locale.getDefault(),
                    "T: %d KBs, F: %d KBs (%.2f%%), U: %d KBs (%.2f%%), A: %d KBs (%.2f%%), B: %d KBs (%.2f%%), C: %d KBs (%.2f%%)",
                    Total, Free, getPercentFree(), Used, getPercentUsed(), Available, getPercentAvailable(), Buffers, getPercentBuffers(), Cached, getPercentCached());
        }

        /**
         * Casts to float before dividing so the result is not cut down by integer division. For
         * example, Free 1000000 of Total 4000000 gives 0.25 * 100 = 25.0. If Total is 0, the float
         * division yields NaN or Infinity instead of throwing.
         */
        public float getPercentFree() {
            return (((float) Free) / Total) * 100F;
        }

        public float getPercentUsed() {
            return (((float) Used) / Total) * 100F;
        }

        public float getPercentAvailable() {
            return (((float) Available) / Total) * 100F;
        }

        public float getPercentBuffers() {
            return (((float) Buffers) / Total) * 100F;
        }

        public float getPercentCached() {
            return (((float) Cached) / Total) * 100F;
        }
    }

    public static class Swap {
        /**
         * Total available swap memory
         */
        public long Total;
        /**
         * Total free swap memory
         */
        public long Free;
        /**
         * Total memory used by cache
         */
        public long Cached;
        /**
         * Swap memory that is waiting to write to storage
         */
        public long Waiting;

        /**
         * Uses the same arithmetic as the RAM percentages, against the swap Total. A Total of 0
         * gives NaN or Infinity here too.
         */
        public float getPercentFree() {
            return (((float) Free) / Total) * 100F;
        }

        public float getPercentCached() {
            return (((float) Cached) / Total) * 100F;
        }

        @Override
        public String toString() {
            // Waiting is printed without a percentage because no getter computes one for it.
            return String.format(Locale.getDefault(),
                    "T: %d KBs, F: %d KBs (%.2f%%), C: %d KBs (%.2f%%), W: %d KBs",
                    Total, Free, getPercentFree(), Cached, getPercentCached(), Waiting);
        }
    }
}
