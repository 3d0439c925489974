/*
 * Snapshot of one CPU core's frequency scaling and load, filled entirely in the constructor from
 * the core's cpufreq files under /sys/devices/system/cpu and its line in /proc/stat. Reads go
 * through ReadOneLine or a direct file scan, so a missing file leaves defaults such as 0, an empty
 * string or offline, and read errors are logged. Nothing is refreshed after construction, so fresh
 * figures need a new instance.
 */
package com.syronor.utilities.generalUtilities.helpers;

import com.syronor.utilities.loggerUtility.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public class CPUCoreStats {

    public final int CoreNumber;

    public boolean Online;
    public String Governor;
    public final ArrayList<String> AvailableGovernors = new ArrayList<>();
    public int MaxFrequency;
    public int MinFrequency;
    public int CurrentFrequency;
    public CPULoad Load;

    public final HashMap<Integer, Long> TimeSpentInFrequency = new HashMap<>();

    private final String RootCPUFolder  = "/sys/devices/system/cpu";
    private final String CPUFreqFolder;


    @SuppressWarnings("SameParameterValue")
    public CPUCoreStats(int coreNumber) {
        // Builds "/sys/devices/system/cpu/cpuN/cpufreq". It must be set before the reads below,
        // because they all build their paths from it.
        CPUFreqFolder =  String.format(Locale.getDefault(),"%s/cpufreq", String.format(Locale.getDefault(),"%s/cpu%d", RootCPUFolder, coreNumber));
        CoreNumber = coreNumber;
        ReadTimeSpentInFrequency();
        ReadAvailableGovernors();
        ReadCurrentFrequency();
        ReadGovernor();
        ReadMaxFrequency();
        ReadMinFrequency();
        ReadOnlineStatus(coreNumber);
        CoreLoad(coreNumber);
    }

    private void ReadTimeSpentInFrequency() {
        // create the list of frequencies we support
        for(String frequency : ReadOneLine(CPUFreqFolder + "/scaling_available_frequencies").split(" +")){
            if(!frequency.isEmpty()){
                TimeSpentInFrequency.put(Integer.parseInt(frequency), 0L);
            }
        }
        // read the time spent in frequency file, entries already exist from the list of frequencies we support
        String path = CPUFreqFolder + "/stats/time_in_state";
        File file = new File(path);

        try {
            if (file.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!line.isEmpty()) {
                            // Each line holds a frequency and a time: "300000 1234" stores 1234
                            // under key 300000, replacing the seeded zero.
                            String[] splitLine = line.split(" +");
                            //noinspection ConstantConditions
                            TimeSpentInFrequency.put(Integer.parseInt(splitLine[0]), Long.parseLong(splitLine[1]));
                        }
                    }
                }
            }
        }
        catch(IOException e) {
            Logger.LogError(String.format(Locale.getDefault(), "Exception was encountered while reading %s", path), e);
        }

    }

    private void ReadAvailableGovernors() {
        String scalingAvailableGovernors = ReadOneLine(CPUFreqFolder + "/scaling_available_governors");
        // A missing file adds one empty-string entry, because splitting "" returns [""].
        Collections.addAll(AvailableGovernors, scalingAvailableGovernors.split(" +"));
    }

    private void ReadCurrentFrequency() {
        String path = CPUFreqFolder + "/scaling_cur_freq";
        // An empty read from a missing file gives 0; otherwise the file is read a second time for
        // parsing.
        CurrentFrequency = ReadOneLine(path).isEmpty() ? 0 : Integer.parseInt(ReadOneLine(path));
    }

    private void ReadGovernor() {
        Governor = ReadOneLine(CPUFreqFolder + "/scaling_governor");
    }

    private void ReadMaxFrequency() {
        String path = CPUFreqFolder + "/cpuinfo_max_freq";
        MaxFrequency = ReadOneLine(path).isEmpty() ? 0 : Integer.parseInt(ReadOneLine(path));
    }

    private void ReadMinFrequency() {
        String path = CPUFreqFolder + "/cpuinfo_min_freq";
        MinFrequency = ReadOneLine(path).isEmpty() ? 0 : Integer.parseInt(ReadOneLine(path));
    }

    private void ReadOnlineStatus(int coreNumber) {
        // get the online cores
        String onlineCores = ReadOneLine("/sys/devices/system/cpu/online");
        // The online file holds comma-separated cores and ranges like "0-3,5-7": core 5 counts
        // as online, core 4 does not. A missing file leaves every core offline.
        Online = false;
        for (String range : onlineCores.split(",")) {
            String[] bounds = range.split("-");
            // A single core such as "2" splits into one bound, which serves as both start and end.
            // The empty string from a missing file is skipped.
            if (!bounds[0].isEmpty() && Integer.parseInt(bounds[0]) <= coreNumber && coreNumber <= Integer.parseInt(bounds[bounds.length - 1])) {
                Online = true;
            }
        }
    }

    private void CoreLoad(int coreNumber) {
        String path = "/proc/stat";
        File file = new File(path);

        try {
            if (file.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Takes the first line containing "cpuN". The combined "cpu " line never
                        // matches because it has no number. The ten fields after the label are
                        // user, nice, system, idle, iowait, irq, softirq, steal, guest and
                        // guest_nice.
                        if (!line.isEmpty() && line.contains("cpu" + coreNumber)) {
                            String[] splitLine = line.split(" +");
                            //noinspection ConstantConditions
                            Load = new CPULoad(
                                    Long.parseLong(splitLine[1]),
                                    Long.parseLong(splitLine[2]),
                                    Long.parseLong(splitLine[3]),
                                    Long.parseLong(splitLine[4]),
                                    Long.parseLong(splitLine[5]),
                                    Long.parseLong(splitLine[6]),
                                    Long.parseLong(splitLine[7]),
                                    Long.parseLong(splitLine[8]),
                                    Long.parseLong(splitLine[9]),
                                    Long.parseLong(splitLine[10])
                            );
                            break;
                        }
                    }
                }

                // If /proc/stat is readable but has no line for this core, the load is all zeros.
                // If the file is missing, Load stays null.
                if(Load == null){
                    Load = new CPULoad(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                }
            }
        }
        catch(IOException e) {
            Logger.LogError(String.format(Locale.getDefault(), "Exception was encountered while reading %s", path), e);
        }
    }

    private String ReadOneLine(String path) {
        // Returns only the first line, or the empty string when the file is missing or reading
        // fails.
        String line = "";
        try {
            File file = new File(path);

            if(file.exists()){
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    line = br.readLine();
                }
            }
        }
        catch (IOException e){
            Logger.LogError(String.format(Locale.getDefault(), "Exception was encountered while reading %s", path), e);
        }

        return line;
    }


    public ArrayList<String> getPrintableTimeSpentInFrequency(){
        ArrayList<String> result = new ArrayList<>();

        // HashMap iteration order is unspecified, so the output lines are not sorted by frequency.
        for (Map.Entry<Integer, Long> entry : TimeSpentInFrequency.entrySet()) {
            // TODO: convert these times to seconds for stats
            long hours = entry.getValue() / 360000;
            long minutes = (entry.getValue() % 360000) / 6000;
            long seconds = (entry.getValue() % 360000 % 6000) / 100;

            String value = String.format(Locale.getDefault(), "Frequency: %d Time: %d:%02d:%02d", entry.getKey(), hours, minutes, seconds);
            result.add(value);
        }

        return result;
    }

}
