/*
 * Reads cpu0's maximum-frequency file by running cat, appends the output in 24-byte chunks and
 * trims it; an IOException yields "N/A", and no output yields an empty string.
 */
package com.mividex.driver.system;

import java.io.IOException;
import java.io.InputStream;

final public class CpuInfo
{
	public static String getMaxCpuFreq()
	{
		String result = "";
		try
		{
			String[] cmd = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			ProcessBuilder pb = new ProcessBuilder(cmd);
			Process process = pb.start();
			InputStream in = process.getInputStream();
			byte[] readBuf = new byte[24];
			int readLen;
			while ((readLen = in.read(readBuf)) != -1)
			{
				result += new String(readBuf, 0, readLen);
			}
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "N/A";
		}
		return result.trim();
	}
}
