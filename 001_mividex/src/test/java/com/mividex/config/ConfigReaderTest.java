/*
 * Checks that the shipped esconfig.xml asset parses and that ConfigReader turns its clientId
 * values into ints.
 */
package com.mividex.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mividex.util.AssetStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigReaderTest {

	@Test
	public void givesTheClientIdOfEachChannelFromTheShippedConfig() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConfigDocument shipped = new ConfigDocument(AssetStreams.openAsset(context, "esconfig.xml"));
		assertEquals("0", shipped.getSection("audio").getValue("clientId"));
		assertEquals("0", shipped.getSection("bluetooth").getValue("clientId"));

		// Arguments 8 and 5 are also expected to give 0, although only the audio and bluetooth
		// sections are read from the raw document.
		ConfigReader reader = ConfigReader.getInstance(context);
		assertEquals(0, reader.getClientId(1));
		assertEquals(0, reader.getClientId(2));
		assertEquals(0, reader.getClientId(8));
		assertEquals(0, reader.getClientId(5));
	}
}
