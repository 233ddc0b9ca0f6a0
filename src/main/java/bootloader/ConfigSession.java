package bootloader;

import java.awt.GridLayout;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The settings of the loader and the dialog that edits them. They are read
 * from the file that AppContext.configPath names and saved there again.
 */
public class ConfigSession extends JDialog
{
	public boolean forceLowSpeed = false;
	public boolean autostart = false;
	public String port = "";
	
	private final File file;
	final JCheckBox lowSpeedBox = new JCheckBox("Force low upload speed");
	final JCheckBox autostartBox = new JCheckBox("Start program after upload");
	final JTextField portField = new JTextField();
	final JButton okButton = new JButton("OK");
	
	/**
	 * Reads the settings.
	 * 
	 * @param dir folder that the config path is taken from
	 * @param name application name, shown as the dialog title
	 */
	public ConfigSession(String dir, String name)
	{
		setTitle(name + " Settings");
		file = new File(dir, AppContext.configPath);
		Properties p = new Properties();
		if(file.exists())
		{
			try(FileReader in = new FileReader(file))
			{
				p.load(in);
			}
			catch (IOException e)
			{
				AppContext.logger.error(e, "ConfigSession: cannot read " + file);
			}
		}
		forceLowSpeed = Boolean.parseBoolean(p.getProperty("forceLowSpeed"));
		autostart = Boolean.parseBoolean(p.getProperty("autostart"));
		port = p.getProperty("port", "");
		
		getContentPane().setLayout(new GridLayout(0, 1));
		getContentPane().add(lowSpeedBox);
		getContentPane().add(autostartBox);
		getContentPane().add(new JLabel("Port:"));
		getContentPane().add(portField);
		getContentPane().add(okButton);
		okButton.addActionListener(e -> save());
		pack();
	}
	
	/** Shows the dialog with the current settings. */
	public void open()
	{
		lowSpeedBox.setSelected(forceLowSpeed);
		autostartBox.setSelected(autostart);
		portField.setText(AppContext.mainFrame.portField.getText());
		setLocationRelativeTo(AppContext.mainFrame);
		setVisible(true);
	}
	
	/** Takes the settings from the dialog, applies and saves them. */
	void save()
	{
		AppContext.forceLowSpeed = forceLowSpeed = lowSpeedBox.isSelected();
		AppContext.autostart = autostart = autostartBox.isSelected();
		port = portField.getText();
		AppContext.mainFrame.portField.setText(port);
		Properties p = new Properties();
		p.setProperty("forceLowSpeed", Boolean.toString(forceLowSpeed));
		p.setProperty("autostart", Boolean.toString(autostart));
		p.setProperty("port", port);
		file.getParentFile().mkdirs();
		try(FileWriter out = new FileWriter(file))
		{
			p.store(out, "RP6 Loader settings");
			AppContext.logger.info("Settings saved to " + file);
		}
		catch (IOException e)
		{
			AppContext.logger.error(e, "ConfigSession: cannot write " + file);
		}
		setVisible(false);
	}
}
