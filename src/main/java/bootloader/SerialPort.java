package bootloader;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The serial port to the target, over jSerialComm.
 * <p>
 * Written bytes are collected until flush(). Received bytes reach each
 * listener's processChar on the port's own thread.
 */
public class SerialPort
{
	private com.fazecast.jSerialComm.SerialPort port;
	private final CopyOnWriteArrayList<SerialListener> listeners = new CopyOnWriteArrayList<SerialListener>();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	/**
	 * Opens the port by its name or device path.
	 * 
	 * @return true if the port is open
	 */
	public boolean open(String name)
	{
		close();
		port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		port.setComPortParameters(AppContext.normalBaudRate, 8, 1, 0);
		if(!port.openPort())
		{
			port = null;
			return false;
		}
		// the port's own thread hands each received byte to the listeners until the port is closed
		final com.fazecast.jSerialComm.SerialPort p = port;
		p.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[256];
			int n = 0;
			while(p.isOpen() && n >= 0) // a read error (device gone) ends the thread
			{
				n = p.readBytes(buf, buf.length);
				for(int i = 0; i < n; i++)
				{
					for(SerialListener l : listeners) l.processChar((char)(buf[i] & 0xFF));
				}
			}
		}, "SerialPort " + name);
		reader.setDaemon(true);
		reader.start();
		for(SerialListener l : listeners) l.onOpen();
		return true;
	}
	
	public void close()
	{
		if(port == null) return;
		port.closePort();
		port = null;
		for(SerialListener l : listeners) l.onClose();
	}
	
	public boolean isOpen()
	{
		return port != null && port.isOpen();
	}
	
	/** Adds one byte to what the next flush() sends. */
	public synchronized void write(int b)
	{
		out.write(b);
	}
	
	/** Sends the bytes written since the last flush. */
	public synchronized void flush()
	{
		if(isOpen() && out.size() > 0) port.writeBytes(out.toByteArray(), out.size());
		out.reset();
	}
	
	public void setBaudRate(int rate)
	{
		if(isOpen()) port.setBaudRate(rate);
	}
	
	/** Sets or clears the reset line (RTS) of the target. */
	public void setReset(boolean on)
	{
		if(!isOpen()) return;
		if(on) port.setRTS(); else port.clearRTS();
	}
	
	public void addListener(SerialListener l)
	{
		listeners.addIfAbsent(l);
	}
	
	public void removeListener(SerialListener l)
	{
		listeners.remove(l);
	}
}
