/*
 * Checks a single CRC16 step against a fixed value, and checks MemoryImage.load on small Intel HEX
 * files written to temporary files, both ones it must accept and ones it must reject with an
 * IOException.
 */
package bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules that the jobs rest on: the CRC16 step and the Intel HEX loader.
 */
public class RulesTest
{
	@Test
	public void crc16StepGivesTheCommentsExample()
	{
		assertEquals(0x05D7, Bootloader.crc16Step((char)0xFFFF, (char)0xAA));
	}
	
	@Test
	public void hexLoaderReadsDataRecordsAndRefusesWhatIsNoIntelHex() throws Exception
	{
		MemoryImage img = MemoryImage.load(hex(":0200100001FFEE", ":01000E0042AF", ":00000001FF"));
		// The record at 0x0E comes second in the file, yet start is its address, so the image
		// spans all records regardless of their order in the file.
		assertEquals(0x0E, img.start);
		assertEquals(0x11, img.end);
		assertEquals(Arrays.asList(0x42, 0x01, 0xFF), Arrays.asList(img.data.values().toArray()));
		// The CRC runs over the bytes in address order (0x42, then 0x01, 0xFF), not in file order.
		char crc = Bootloader.crc16Step(Bootloader.crc16Step(Bootloader.crc16Step((char)0xFFFF, (char)0x42), (char)0x01), (char)0xFF);
		assertEquals(crc, img.crc);
		
		refused("checksum", ":0200100001FFEF", ":00000001FF");
		refused("no Intel HEX", "hello", ":00000001FF");
		// A type-04 record is rejected even though its checksum is consistent.
		refused("record type", ":020000040000FA", ":00000001FF");
		// Without the end-of-file record, the load must fail.
		refused("end of file", ":0200100001FFEE");
	}
	
	private static void refused(String why, String... lines) throws IOException
	{
		try
		{
			MemoryImage.load(hex(lines));
			fail("loaded a file with a fault: " + why);
		}
		catch (IOException e)
		{
			// Any non-empty message passes; the cause itself is not checked.
			assertTrue(e.getMessage(), e.getMessage().length() > 0);
		}
	}
	
	private static File hex(String... lines) throws IOException
	{
		File f = File.createTempFile("rules", ".hex");
		f.deleteOnExit();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}
}
