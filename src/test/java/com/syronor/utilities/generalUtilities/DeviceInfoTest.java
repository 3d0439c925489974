/*
 * Reads the CPU counters DeviceInfo gets from the kernel. It checks that there is one stats entry
 * per core, numbered in order, and that the whole-CPU total is at least core 0's. It also checks
 * that repeated snapshots leave the process's count of open file descriptors unchanged.
 */
package com.syronor.utilities.generalUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syronor.utilities.generalUtilities.helpers.CPUCoreStats;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class DeviceInfoTest {

    @Test
    public void cpuStatsReadOneEntryPerCoreAndTheWholeCpuFromTheKernel() throws Exception {
        // This plain JUnit test runs on the host JVM, so the counters come from the machine
        // running it.
        List<CPUCoreStats> cores = DeviceInfo.getCoreStats();

        // One entry per core that getCPUCoreCount reports, and the loop below checks they are
        // numbered 0, 1, 2 and so on.
        assertEquals(DeviceInfo.getCPUCoreCount(), cores.size());
        for (int i = 0; i < cores.size(); i++) {
            assertEquals(i, cores.get(i).CoreNumber);
        }
        assertTrue(cores.get(0).Online);
        // Core 0 is expected to be online and to have a nonzero total count.
        assertTrue(cores.get(0).Load.TotalCPU() > 0);
        // The whole CPU's counters, read later, hold at least what core 0 had.
        assertTrue(DeviceInfo.getCPUStats().Load.TotalCPU() >= cores.get(0).Load.TotalCPU());
    }

    @Test
    public void repeatedSnapshotsLeaveNoFileOpen() throws Exception {
        // On Linux, /proc/self/fd lists one entry per descriptor open in this process.
        File openFiles = new File("/proc/self/fd");
        int before = openFiles.list().length;

        // Twenty rounds of both calls mean that even a single descriptor left open per call would
        // show as a difference.
        for (int i = 0; i < 20; i++) {
            DeviceInfo.getCoreStats();
            DeviceInfo.getCPUStats();
        }

        assertEquals(before, openFiles.list().length);
    }
}
