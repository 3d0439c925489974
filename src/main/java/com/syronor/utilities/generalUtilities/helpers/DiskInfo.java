/*
 * Storage figures for the system root directory and the primary external storage directory. Each
 * is measured once at construction through StatFs into an immutable DiskSpace.
 */
package com.syronor.utilities.generalUtilities.helpers;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

public class DiskInfo {

    public final DiskSpace Internal;
    public final DiskSpace External;

    @SuppressWarnings("deprecation")
    public DiskInfo() {
        Internal = new DiskSpace(Environment.getRootDirectory().getAbsolutePath());
        External = new DiskSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    @SuppressWarnings("unused")
    public static class DiskSpace {

        public final long AvailableBlocks;
        public final long TotalBlocks;
        public final long BlockSize;
        public final long AvailableBytes;
        public final long TotalBytes;

        DiskSpace(String path) {

            StatFs statFs = new StatFs(path);

            // From API 18, StatFs offers long getters that include byte totals. Before that, the
            // int-returning getters are widened and the byte counts are computed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                AvailableBlocks = statFs.getAvailableBlocksLong();
                TotalBlocks = statFs.getBlockCountLong();
                BlockSize = statFs.getBlockSizeLong();
                AvailableBytes = statFs.getAvailableBytes();
                TotalBytes = statFs.getTotalBytes();
            } else {
                //noinspection deprecation
                AvailableBlocks = statFs.getAvailableBlocks();
                //noinspection deprecation
                TotalBlocks = statFs.getBlockCount();
                //noinspection deprecation
                BlockSize = statFs.getBlockSize();
                // For example, 1000 available blocks of 4096 bytes give 4096000 available bytes.
                AvailableBytes = AvailableBlocks * BlockSize;
                TotalBytes = TotalBlocks * BlockSize;
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "A.Blocks: %d, T.Blocks: %d, BlockSize %d, A.Bytes: %d, T.Bytes: %d",
                    AvailableBlocks, TotalBlocks, BlockSize, AvailableBytes, TotalBytes
            );
        }
    }

}
