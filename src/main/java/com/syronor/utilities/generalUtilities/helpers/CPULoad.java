/*
 * Immutable set of CPU time counters from /proc/stat, with totals derived from them. The raw
 * counters accumulate from boot, so two samples taken apart are subtracted with getLoadDifference
 * to get usage over that interval. The constructor is package-private, so only the helper classes
 * create instances.
 */
package com.syronor.utilities.generalUtilities.helpers;

import java.util.Locale;

public class CPULoad {

    // All numbers represent time in 1/100ths of a second
    public final long User;
    public final long Nice;
    public final long System;
    public final long Idle;
    public final long IOWait;
    public final long IRQ;
    public final long SoftIRQ;
    public final long Steal;
    public final long Guest;
    public final long GuestNice;

    CPULoad(long user, long nice, long system, long idle, long iowait, long irq, long softirq, long steal, long guest, long guestNice) {
        User = user;
        Nice = nice;
        System = system;
        Idle = idle;
        IOWait = iowait;
        IRQ = irq;
        SoftIRQ = softirq;
        Steal = steal;
        Guest = guest;
        GuestNice = guestNice;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Total Used %%: %02.2f%%, Total CPU: %d, Total Idle: %d, Total Used: %d, User: %d, Nice: %d, System: %d, Idle: %d, IOWait: %d, IRQ: %d, SoftIRQ: %d, Steal: %d, Guest: %d, GuestNice: %d ",
                TotalPercentageUsed(),
                TotalCPU(),
                TotalIdle(),
                TotalUsed(),
                User,
                Nice,
                System,
                Idle,
                IOWait,
                IRQ,
                SoftIRQ,
                Steal,
                Guest,
                GuestNice);
    }

    public long TotalCPU() {
        // Guest and GuestNice are left out of the total.
        return User + Nice + System + Idle + IOWait + IRQ + SoftIRQ + Steal;
    }

    public long TotalIdle() {
        // IOWait counts as idle time.
        return IOWait + Idle;
    }

    public long TotalUsed() {
        return TotalCPU() - TotalIdle();
    }

    public float TotalPercentageUsed() {
        // An all-zero sample returns 0 instead of dividing by zero. For example, User 300, System
        // 100 and Idle 600 give a total of 1000 and 400 used, which is 40.0.
        if(TotalCPU() == 0){
            return 0;
        }
        else {
            return ((float) TotalUsed() / (float) TotalCPU()) * 100;
        }
    }

    /**
     * Call it as later.getLoadDifference(earlier). Any field smaller than in the earlier sample
     * becomes 0 rather than negative.
     */
    public CPULoad getLoadDifference(CPULoad load) {

        // a negative difference is returned as zero for that amount

        long user = User - load.User > 0 ? User - load.User : 0;
        long nice = Nice - load.Nice > 0 ? Nice - load.Nice : 0;
        long system = System - load.System > 0 ? System - load.System : 0;
        long idle = Idle - load.Idle > 0 ? Idle - load.Idle : 0;
        long ioWait = IOWait - load.IOWait > 0 ? IOWait - load.IOWait : 0;
        long irQ = IRQ - load.IRQ > 0 ? IRQ - load.IRQ : 0;
        long softIRQ = SoftIRQ - load.SoftIRQ > 0 ? SoftIRQ - load.SoftIRQ : 0;
        long steal = Steal - load.Steal > 0 ? Steal - load.Steal : 0;
        long guest = Guest - load.Guest > 0 ? Guest - load.Guest : 0;
        long guestNice = GuestNice - load.GuestNice > 0 ? GuestNice - load.GuestNice : 0;

        return new CPULoad(user, nice, system, idle, ioWait, irQ, softIRQ, steal, guest, guestNice);
    }

}
