/*
 * Reads cpu0's maximum frequency from sysfs by running cat and returning its standard output,
 * trimmed, or "N/A" if starting or reading the process throws IOException.
 */
package com.mividex.driver.cpuinfo;

import java.io.IOException;
import java.io.InputStream;

public final class CpuInfo {
    public static String readMaxCpuFreq() {
        String result = "";
        InputStream inputStream = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(new String[]{"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"});
            Process process = pb.start();
            inputStream = process.getInputStream();
            byte[] buffer = new byte[24];
            int read;
            // Output is gathered in 24-byte chunks; if cat writes only to stderr, the result stays
            // empty.
            while ((read = inputStream.read(buffer)) != -1) {
                result = result + new String(buffer, 0, read);
            }
            inputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }
}
