/*
 * STAND-IN for the robot (RP6 Robot Base or RP6 Control) and its bootloader: a device that is
 * not rebuilt here. It answers, on standard input and output, what bootloader.Bootloader sends,
 * keeps a 30720-byte flash and reports what it did on standard error. socat gives it a
 * pseudo-terminal:
 *   socat pty,rawer,link=/tmp/ttyRP6 EXEC:"java stubs/RP6Robot.java base 7.2"
 * Arguments: base | control, the battery voltage of the Base (default 7.2), and noisy, which
 * answers the first block with a CRC16 error as a noisy line would.
 */
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RP6Robot
{
	static final LinkedBlockingQueue<Integer> in = new LinkedBlockingQueue<>();
	static final OutputStream out = new FileOutputStream(FileDescriptor.out);
	static final byte[] flash = new byte[30720];

	public static void main(String[] args) throws Exception
	{
		boolean base = args.length == 0 || args[0].equals("base");
		double volts = args.length > 1 ? Double.parseDouble(args[1]) : 7.2;
		boolean noisy = args.length > 2 && args[2].equals("noisy");
		java.util.Arrays.fill(flash, (byte)0xFF);
		Thread reader = new Thread(() -> {
			try { for(int b; (b = System.in.read()) >= 0; ) in.put(b); } catch(Exception e) { }
			System.exit(0);
		});
		reader.setDaemon(true);
		reader.start();
		report("started as " + (base ? "RP6 Robot Base" : "RP6 Control"));

		boolean program = false, speed = false;
		int prev = -1, silent = 0, low = -1, high = -1;
		while(true)
		{
			Integer got = in.poll(1, TimeUnit.SECONDS);
			if(got == null)
			{
				if(program && ++silent < 5) continue;
				if(program) report("program ended, back in the bootloader");
				program = speed = false;
				send("\n[RP6BOOT]\n"); // banner while idle: a pseudo-terminal has no reset line
				continue;
			}
			int b = got;
			silent = 0;
			if(program) { out.write(b); out.flush(); continue; }
			if(speed) { if(b == 0x99) { speed = false; send("V"); } continue; }
			switch(b)
			{
				case 'H': send((base ? "RP6B" : "RP6C") + (char)(base ? 1 : 2) + (char)1 + (char)4 + (char)1 + (char)0); break;
				case 149: int adc = (int)Math.round((volts - 0.1) * 1024 / 10); send("" + (char)(adc & 0xFF) + (char)(adc >> 8)); break;
				case 147: report("LEDs / LCD during boot ON (147)"); break;
				case 145: report("LEDs / LCD during boot OFF (145)"); break;
				case '5': speed = true; send("F"); break;
				case 'I': send("g"); break;
				case 'K': send("["); break;
				case 's': program = true; report("program started"); break;
				case 'S':
					if(prev != 0xC2) break;
					send("x");
					java.util.Arrays.fill(flash, (byte)0xFF);
					report("flash erased");
					send("d");
					break;
				case 0xAA:
					int[] blk = new int[263];
					blk[0] = 0xAA;
					for(int i = 1; i < blk.length; i++) blk[i] = next();
					int crc = 0xFFFF;
					for(int i = 0; i < 260; i++) crc = crc16(crc, blk[i]);
					int addr = blk[2] | (blk[3] << 8);
					if(crc != (blk[260] | (blk[261] << 8)) || noisy)
					{
						noisy = false;
						report("block @" + addr + ": CRC16 error");
						send("M[");
						break;
					}
					for(int i = 0; i < 256 && addr + i < flash.length; i++) flash[addr + i] = (byte)blk[4 + i];
					low = low < 0 ? addr : Math.min(low, addr);
					high = Math.max(high, Math.min(addr + 256, flash.length));
					report("block @" + addr + " written");
					send("B][");
					break;
				case 0:
					if(low < 0) break;
					while(high > low && (flash[high - 1] & 0xFF) == 0xFF) high--;
					int sum = 0xFFFF;
					for(int i = low; i < high; i++) sum = crc16(sum, flash[i] & 0xFF);
					report(String.format("upload done, %d bytes, CRC16 of flash: 0x%04X", high - low, sum));
					low = high = -1;
					break;
				default:
			}
			prev = b;
		}
	}

	/** The next byte of a block; a second of silence ends the block. */
	static int next() throws Exception
	{
		Integer b = in.poll(1, TimeUnit.SECONDS);
		return b == null ? -1 : b;
	}

	/** CRC16 (CCITT, reflected polynomial 0x8408), bit by bit. */
	static int crc16(int crc, int data)
	{
		crc ^= data & 0xFF;
		for(int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
		return crc;
	}

	static void send(String s) throws IOException
	{
		for(char c : s.toCharArray()) out.write(c);
		out.flush();
	}

	static void report(String s)
	{
		System.err.println("RP6Robot: " + s);
	}
}
