package bootloader;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * The AppContext holds the parts of the RP6 Loader that all others share.
 * <p>
 * Its constructor takes the settings from the ConfigSession and creates and
 * joins the serial port, the bootloader, the terminal, the status view,
 * the progress bar, the board buttons and the log panel.
 */
public class AppContext
{
	public static Logger logger;			// the one logger, set by Init
	public static String configPath = "config/rp6loader.cfg";
	public static MainFrame mainFrame;
	public static LogPanel logPanel;
	public static ResourceBundle messages = ResourceBundle.getBundle("bootloader.messages");
	
	public static SerialPort port;
	public static Bootloader bootloader;
	public static StatusView statusView;
	public static Terminal terminal;
	public static ProgressBar progress;
	public static BoardButtons boardButtons;
	
	public static Map<Integer, TargetBoard> boards = new HashMap<Integer, TargetBoard>();
	
	public static int timeoutMs = 8000;			// silence from the target that ends a session
	public static int normalBaudRate = 38400;
	public static int highBaudRate = 500000;
	public static int maxRetries = 3;			// retries of a block with a CRC error
	public static boolean forceLowSpeed = false;
	public static boolean autostart = false;	// start the program after upload
	public static long elapsedMs = 0;			// time of the last upload or erase
	
	static
	{
		boards.put(1, new TargetBoard("RP6 Robot Base"));
		boards.put(2, new TargetBoard("RP6 Control"));
	}
	
	/**
	 * Takes the settings from the session and joins the shared parts.
	 */
	public AppContext()
	{
		ConfigSession session = logger.getState().session;
		forceLowSpeed = session.forceLowSpeed;
		autostart = session.autostart;
		
		port = new SerialPort();
		statusView = new StatusView();
		progress = new ProgressBar();
		boardButtons = new BoardButtons();
		terminal = new Terminal(port);
		
		bootloader = new Bootloader();
		bootloader.setSerialPort(port);
		bootloader.addListener(statusView);
		
		logPanel = new LogPanel();
		logPanel.textPane = new JTextPane();
		logPanel.textPane.setEditable(false);
		logger.info("AppContext->Parts joined, port " + session.port);
	}
	
	/**
	 * Logs an error and shows it in a dialog.
	 * 
	 * @param msg the message
	 * @param title the dialog title
	 * @param code the error number, logged with the message
	 */
	public static void showError(final String msg, final String title, int code)
	{
		logger.print("Error " + code + ": " + msg, java.awt.Color.RED);
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(mainFrame, msg, title, JOptionPane.ERROR_MESSAGE));
	}
	
	/** Disables the controls of the main window while an upload or erase runs. */
	public static void lockControls()
	{
		if(mainFrame != null) mainFrame.setControlsEnabled(false);
	}
	
	/** Enables the controls of the main window again. */
	public static void unlockControls()
	{
		if(mainFrame != null) mainFrame.setControlsEnabled(true);
	}
}
