package bootloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;

/**
 * A memory image for the target's flash: the data bytes by address, the
 * first and the last address, and the CRC16 of the data.
 */
public class MemoryImage
{
	public int start = 0;			// first address
	public int end = 0;				// last address
	public int crc = 0xFFFF;		// CRC16 of the data bytes in address order
	public File file;				// the file the image was loaded from
	public TreeMap<Integer, Integer> data = new TreeMap<Integer, Integer>();	// address -> byte value
	
	public void setRange(int start, int end)
	{
		this.start = start;
		this.end = end;
	}
	
	/**
	 * Loads an Intel HEX file: data records and the end of file record.
	 * 
	 * @throws IOException if the file cannot be read or is no Intel HEX file
	 */
	public static MemoryImage load(File f) throws IOException
	{
		MemoryImage img = new MemoryImage();
		img.file = f;
		try(BufferedReader in = new BufferedReader(new FileReader(f)))
		{
			String line;
			int lineNo = 0;
			boolean eof = false;
			while(!eof && (line = in.readLine()) != null)
			{
				lineNo++;
				line = line.trim();
				if(line.isEmpty()) continue;
				if(!line.matches(":([0-9A-Fa-f]{2}){5,}")) throw new IOException("Line " + lineNo + " is no Intel HEX record");
				int[] b = new int[line.length() / 2];
				int sum = 0;
				for(int i = 0; i < b.length; i++)
				{
					b[i] = Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
					sum += b[i];
				}
				if(b.length != b[0] + 5 || (sum & 0xFF) != 0) throw new IOException("Line " + lineNo + ": wrong length or checksum");
				int address = (b[1] << 8) | b[2];
				if(b[3] == 0)
				{
					for(int i = 0; i < b[0]; i++) img.data.put(address + i, b[4 + i]);
				}
				else if(b[3] == 1) eof = true;
				else throw new IOException("Line " + lineNo + ": record type " + b[3] + " is not supported");
			}
			if(!eof || img.data.isEmpty()) throw new IOException("No data or no end of file record");
		}
		img.setRange(img.data.firstKey(), img.data.lastKey());
		char crc = 0xFFFF;
		for(int v : img.data.values()) crc = Bootloader.crc16Step(crc, (char)v);
		img.crc = crc;
		return img;
	}
}
