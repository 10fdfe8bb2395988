/*
 * Reads cpu0's maximum and minimum clock frequencies once, at construction. It runs cat on the
 * kernel cpufreq sysfs files and parses the first output line as an integer, and toString reports
 * the values in KHz.
 */
package com.caldara.terminal.io;

import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class zDeviceInfoLinux {
    public final int zCpuFreqMax;
    public final int zCpuFreqMin;
    public zDeviceInfoLinux() {
        int cfmax = 0;
        int cfmin = 0;
        // Any failure leaves the remaining values at 0, whether the command fails, the file is
        // missing or the line is null or non-numeric. A failure while reading the max skips the
        // min read, so both stay 0.
        try {
            Process pp = Runtime.getRuntime().exec(
                    "cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String str = input.readLine();
            cfmax = Integer.parseInt(str);
            input.close();
            ir.close();

            pp = Runtime.getRuntime().exec(
                    "cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
            InputStreamReader ir1 = new InputStreamReader(pp.getInputStream());
            LineNumberReader input1 = new LineNumberReader(ir1);
            str = input1.readLine();
            cfmin = Integer.parseInt(str);
            input1.close();
            ir1.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigned after the try so each final field is set exactly once on every path.
        this.zCpuFreqMax = cfmax;
        this.zCpuFreqMin = cfmin;
    }

    @Override
    public String toString() {
        return "CPU FreqMax "+this.zCpuFreqMax+" KHz,FreqMin "+this.zCpuFreqMin+" KHz.";
    }
}
