/*
 * Builds the main window from the shared parts that AppContext holds, so AppContext.logger, its
 * session and the AppContext parts must exist before this frame is created. The port field takes
 * its first text from the session. The side panel and split pane place the board buttons, status
 * view, progress bar, log pane and terminal. Each button forwards to the shared port, the
 * bootloader or the settings dialog. Uploads go through a file chooser and MemoryImage.load before
 * the bootloader gets the image.
 */
package bootloader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The main window: the port, the bootloader's operations, the status view,
 * the progress bar, the log panel and the terminal.
 */
public class MainFrame extends JFrame
{
	final JTextField portField = new JTextField(AppContext.logger.getState().session.port, 14);
	final JButton openButton = new JButton("Open");
	final JButton closeButton = new JButton("Close");
	final JButton connectButton = new JButton("Connect");
	final JButton uploadButton = new JButton("Upload");
	final JButton eraseButton = new JButton("Erase");
	final JButton settingsButton = new JButton("Settings");
	/**
	 * Holds the top-row controls in the order they are shown, so that setControlsEnabled can
	 * switch all of them at once; the Port label is not in the array and is never disabled.
	 */
	private final JComponent[] controls = {portField, openButton, closeButton, connectButton, uploadButton, eraseButton, settingsButton};
	
	public MainFrame()
	{
		super("RP6 Loader");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel top = new JPanel();
		top.add(new JLabel("Port:"));
		for(JComponent c : controls) top.add(c);
		
		JPanel side = new JPanel(new BorderLayout());
		side.add(AppContext.boardButtons, BorderLayout.NORTH);
		side.add(AppContext.statusView, BorderLayout.CENTER);
		side.add(AppContext.progress, BorderLayout.SOUTH);
		
		// The log sits above the terminal, and a resize weight of 0.6 gives the log 60% of any
		// extra height when the window grows.
		JSplitPane texts = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(AppContext.logPanel.textPane), new JScrollPane(AppContext.terminal));
		texts.setResizeWeight(0.6);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(side, BorderLayout.WEST);
		getContentPane().add(texts, BorderLayout.CENTER);
		
		openButton.addActionListener(e -> openPort());
		// Closing goes straight to the shared port, whose listeners, the terminal among them, get
		// onClose.
		closeButton.addActionListener(e -> AppContext.port.close());
		connectButton.addActionListener(e -> AppContext.bootloader.connect());
		uploadButton.addActionListener(e -> chooseAndUpload());
		eraseButton.addActionListener(e -> AppContext.bootloader.eraseFlash());
		settingsButton.addActionListener(e -> AppContext.logger.getState().session.open());
		
		setSize(900, 600);
		setLocationRelativeTo(null);
	}
	
	private void openPort()
	{
		String name = portField.getText().trim();
		// SerialPort.open closes any open port first, so this also switches from one port to
		// another; the name is trimmed so that stray spaces in the field do not become part of the
		// device name.
		if(AppContext.port.open(name)) AppContext.logger.print("Port " + name + " open.", Color.GREEN);
		else AppContext.logger.print("Cannot open port " + name + "!", Color.RED);
	}
	
	private void chooseAndUpload()
	{
		if(!AppContext.port.isOpen())
		{
			AppContext.bootloader.uploadImage(null); // tells that the port is not open
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Intel HEX", "hex"));
		// Only an approved choice uploads, and cancelling changes nothing; the filter only narrows
		// the list, and load still rejects a file that is no Intel HEX.
		if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) upload(chooser.getSelectedFile());
	}
	
	/** Loads the Intel HEX file and uploads it. */
	void upload(File f)
	{
		try
		{
			MemoryImage img = MemoryImage.load(f);
			// Every upload from this window marks the status view for autostart, and only after
			// the file has loaded without error.
			AppContext.statusView.autostart = true;
			AppContext.bootloader.uploadImage(img);
		}
		catch (IOException e)
		{
			AppContext.showError(f.getName() + ": " + e.getMessage(), AppContext.messages.getString("error.msgTitle"), 5);
		}
	}
	
	/** Enables or disables the controls; they are disabled while an upload or erase runs. */
	void setControlsEnabled(boolean enabled)
	{
		for(JComponent c : controls) c.setEnabled(enabled);
	}
}
