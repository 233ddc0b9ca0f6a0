package bootloader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import de.melrotec.rp6loader.Init;

/**
 * Ends the splash screen: hides it, shows the main window and starts the
 * status timer.
 */
public class SplashTickListener implements ActionListener
{
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Init.getSplashTimer().stop();
		Init.getSplashWindow().dispose();
		AppContext.mainFrame.setVisible(true);
		Init.getStatusTimer().start();
	}
}
