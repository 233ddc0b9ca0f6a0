package bootloader;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The terminal: while it is enabled it shows what the target sends, and
 * sends what the user types into it.
 */
public class Terminal extends JTextArea implements SerialListener
{
	private final SerialPort port;
	
	public Terminal(SerialPort port)
	{
		super(8, 60);
		this.port = port;
		setEditable(false);
		setLineWrap(true);
		port.addListener(this);
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				if(isEnabled()) // on a closed port, flush() drops what was written
				{
					send(String.valueOf(e.getKeyChar()));
					flush();
				}
			}
		});
	}
	
	public void send(String s)
	{
		for(char c : s.toCharArray()) port.write(c);
	}
	
	public void flush()
	{
		port.flush();
	}
	
	@Override
	public void processChar(final char ch)
	{
		if(isEnabled()) SwingUtilities.invokeLater(() -> {
			append(String.valueOf(ch));
			setCaretPosition(getDocument().getLength());
		});
	}
	
	@Override
	public void onOpen()
	{
		append("--- port open ---\n");
	}
	
	@Override
	public void onClose()
	{
		append("--- port closed ---\n");
	}
}
