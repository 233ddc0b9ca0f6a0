package bootloader;

/**
 * Receives the bytes of a SerialPort, on the port's own thread.
 */
public interface SerialListener
{
	void processChar(char ch);
	void onOpen();
	void onClose();
}
