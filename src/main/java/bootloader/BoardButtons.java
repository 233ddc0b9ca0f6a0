package bootloader;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The buttons that switch the LEDs / LCD during boot on a known board.
 */
public class BoardButtons extends JPanel
{
	final JButton ledsOn = new JButton("LEDs on during boot");
	final JButton ledsOff = new JButton("LEDs off during boot");
	
	public BoardButtons()
	{
		add(ledsOn);
		add(ledsOff);
		ledsOn.addActionListener(e -> AppContext.bootloader.setLedsDuringBoot(true));
		ledsOff.addActionListener(e -> AppContext.bootloader.setLedsDuringBoot(false));
		setAvailable(false);
	}
	
	/** The buttons are available once a known board was connected. */
	public void setAvailable(boolean available)
	{
		ledsOn.setEnabled(available);
		ledsOff.setEnabled(available);
	}
}
