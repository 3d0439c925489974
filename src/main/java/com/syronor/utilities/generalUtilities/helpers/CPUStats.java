/*
 * Whole-CPU load read once at construction from the first line of /proc/stat that contains "cpu",
 * which is the summed line when the file lists it first. Unlike the per-core reader, IO errors
 * propagate to the caller. A missing file leaves Load null.
 */
package com.syronor.utilities.generalUtilities.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CPUStats {

    public CPULoad Load;

    @SuppressWarnings("SameParameterValue")
    public CPUStats() throws IOException {
        CoreLoad();
    }

    private void CoreLoad() throws IOException {
        String path = "/proc/stat";
        File file = new File(path);

        if(file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while((line = reader.readLine()) != null) {
                    if(!line.isEmpty() && line.contains("cpu")) {
                        // Splitting on runs of spaces collapses the double space after the "cpu"
                        // label, so index 1 is user time.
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
        }
    }

}
