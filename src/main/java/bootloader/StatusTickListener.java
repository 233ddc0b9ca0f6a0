package bootloader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Switches the terminal on again for a status view that waits for it.
 */
public class StatusTickListener implements ActionListener
{
	@Override
	public void actionPerformed(ActionEvent e)
	{
		StatusView sv = AppContext.statusView;
		if(sv.waitingForIo)
		{
			sv.ioCheckBox.setSelected(true);
			AppContext.terminal.setEnabled(true);
			sv.waitingForIo = false;
		}
	}
}
