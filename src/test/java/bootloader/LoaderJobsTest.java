/*
 * Runs the whole loader once through Init with "-2 -d", then clicks the window's buttons on the
 * event thread and checks the status text, log panel, error dialogs and progress bar. Each robot
 * is a Java program from the stubs folder, joined to a pseudo terminal by socat, with its stderr
 * appended to robot.log; count() reads that file to learn what a robot received. All tests share
 * one window, port and bootloader, so each test opens the port it needs. waitFor and takeError
 * poll every 100 ms for about 15 s.
 */
package bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.melrotec.rp6loader.Init;

/**
 * The jobs of the main window, run as the program joins them, against the robot
 * stand-in (stubs/RP6Robot.java) behind socat.
 */
public class LoaderJobsTest
{
	/**
	 * Every socat process started here, destroyed after the class; robot() also compares its size
	 * with the "started as" lines.
	 */
	static final List<Process> processes = new ArrayList<Process>();
	static final File dir = new File(System.getProperty("user.dir"));
	/**
	 * socat's link to the base robot's pseudo terminal; this robot runs for the whole class, and
	 * several tests reopen it.
	 */
	static final String base = "/tmp/ttyRP6-test-base";
	static MainFrame frame;
	
	@BeforeClass
	public static void start() throws Exception
	{
		// Clears old settings and robot output, so the config is written fresh and the counts in
		// robot.log start from zero.
		new File(dir, "config/rp6loader2.cfg").delete();
		new File(dir, "robot.log").delete();
		robot(base, "RP6Robot.java base 7.2");
		Init.main(new String[] {"-2", "-d"});
		// Init.main returns before the window is visible, because the splash timer shows it later,
		// so the test polls until it is on screen.
		waitFor("main window", () -> AppContext.mainFrame != null && AppContext.mainFrame.isShowing());
		frame = AppContext.mainFrame;
	}
	
	@AfterClass
	public static void stop()
	{
		for(Process p : processes) p.destroy();
	}
	
	@Test
	public void guiStartShowsReadyInGreenAndWritesTheLogFile() throws Exception
	{
		assertEquals("config/rp6loader2.cfg", AppContext.configPath);
		assertFalse(Init.getSplashWindow().isShowing());
		waitFor("ready", () -> AppContext.logPanel.textPane.getText().contains("RP6 Loader is ready to go."));
		int at = AppContext.logPanel.textPane.getText().indexOf("RP6 Loader is ready to go.");
		// Reads the foreground colour of the first character of the ready line in the styled
		// document.
		assertEquals(Color.green, StyleConstants.getForeground(AppContext.logPanel.textPane.getStyledDocument().getCharacterElement(at).getAttributes()));
		String log = new String(Files.readAllBytes(new File(dir, "rp6loader_logfile2.log").toPath()));
		assertTrue(log, log.contains("WARNING: DEBUG MODE") && log.contains("RP6 Loader is ready to go."));
	}
	
	@Test
	public void settingsAreSavedAndReadAgain() throws Exception
	{
		ConfigSession session = AppContext.logger.getState().session;
		click(frame.settingsButton);
		waitFor("settings dialog", session::isShowing);
		SwingUtilities.invokeAndWait(() -> {
			session.lowSpeedBox.setSelected(true);
			session.autostartBox.setSelected(true);
			session.portField.setText("/dev/ttyUSB7");
		});
		// save() runs inside this click, so the static flags and the port field are already set
		// when it returns.
		click(session.okButton);
		assertTrue(AppContext.forceLowSpeed && AppContext.autostart);
		assertEquals("/dev/ttyUSB7", frame.portField.getText());
		
		// A new session reads the file that save wrote, from the same folder and the configPath
		// checked above.
		ConfigSession read = new ConfigSession(dir.getPath(), "test");
		assertTrue(read.forceLowSpeed && read.autostart);
		assertEquals("/dev/ttyUSB7", read.port);
		// Resets the shared flags so that later uploads take the normal path; the saved file still
		// holds true.
		AppContext.forceLowSpeed = AppContext.autostart = false;
	}
	
	@Test
	public void everyOperationOnAClosedPortShowsComportNA() throws Exception
	{
		// Closes whatever port an earlier test left open; the test expects every operation to
		// report comportNA.
		click(frame.closeButton);
		String na = AppContext.messages.getString("boot.error.comportNA");
		click(frame.connectButton);
		assertEquals(na, takeError());
		click(frame.uploadButton);
		assertEquals(na, takeError());
		click(frame.eraseButton);
		assertEquals(na, takeError());
		AppContext.bootloader.setLedsDuringBoot(true);
		assertEquals(na, takeError());
	}
	
	@Test
	public void connectShowsBoardFirmwareAndBatteryOfTheBase() throws Exception
	{
		String control = "/tmp/ttyRP6-test-control";
		robot(control, "RP6Robot.java control");
		// Connects to the control robot first and then to the base; only the base status is
		// expected to carry a battery line.
		open(control);
		click(frame.connectButton);
		waitFor("session end", () -> !AppContext.bootloader.active);
		waitFor("RP6 Control", () -> status().equals("Connected to:\n\"RP6 Control\"\nFW Version: 1.4"));
		assertTrue(AppContext.boardButtons.ledsOn.isEnabled());
		
		open(base);
		click(frame.connectButton);
		waitFor("session end", () -> !AppContext.bootloader.active);
		waitFor("Base", () -> status().equals("Connected to:\n\"RP6 Robot Base\"\nFW Version: 1.4\nBattery Voltage: 7.19V"));
		assertTrue(AppContext.boardButtons.ledsOff.isEnabled());
	}
	
	@Test
	public void ledsDuringBootAreSwitchedAndALaterConnectSendsNeither() throws Exception
	{
		open(base);
		// Counts before the clicks, because robot.log keeps every line that earlier tests caused.
		int on = count("ON (147)"), off = count("OFF (145)");
		// Enabled by hand, so this test does not depend on a connect having run first.
		AppContext.boardButtons.setAvailable(true);
		click(AppContext.boardButtons.ledsOn);
		waitFor("147", () -> count("ON (147)") == on + 1);
		waitFor("session end", () -> !AppContext.bootloader.active);
		click(AppContext.boardButtons.ledsOff);
		waitFor("145", () -> count("OFF (145)") == off + 1);
		waitFor("session end", () -> !AppContext.bootloader.active);
		
		click(frame.connectButton);
		waitFor("session end", () -> !AppContext.bootloader.active);
		// Gives a stray LED command time to reach robot.log before the counts are compared.
		Thread.sleep(1000);
		assertEquals(on + 1, count("ON (147)"));
		assertEquals(off + 1, count("OFF (145)"));
	}
	
	@Test
	public void aSilentTargetEndsTheSessionWithTheTimeoutError() throws Exception
	{
		String silent = "/tmp/ttyRP6-test-silent";
		// socat joins a pseudo terminal to "sleep 600", which never answers, so only the boot
		// timer can end the erase.
		processes.add(new ProcessBuilder("socat", "pty,rawer,link=" + silent, "EXEC:sleep 600").start());
		waitFor("pty", () -> new File(silent).exists());
		open(silent);
		click(frame.eraseButton);
		// The test expects the controls to be locked during the erase and enabled again once the
		// timeout dialog appears.
		assertFalse(frame.connectButton.isEnabled());
		assertEquals(AppContext.messages.getString("boot.error.timeout"), takeError());
		assertTrue(frame.connectButton.isEnabled());
		assertFalse(AppContext.bootloader.active);
	}
	
	@Test
	public void eraseEmptiesTheFlashAndAnUploadAfterItWritesTheFile() throws Exception
	{
		open(base);
		int erased = count("flash erased");
		click(frame.eraseButton);
		waitFor("erase", () -> count("flash erased") == erased + 1);
		waitFor("erase status", () -> status().startsWith("Task completed successfully!") && status().contains("File: -"));
		assertEquals(30719, AppContext.progress.getValue());
		
		upload(0, 700, "Setup High Speed...");
	}
	
	@Test
	public void uploadTakesTheLowSpeedPathWhenForced() throws Exception
	{
		open(base);
		AppContext.forceLowSpeed = true;
		try
		{
			// 513 bytes from 0x100 make 32 full records of 16 bytes plus one record of 1 byte.
			upload(0x100, 513, "Force Low Upload Speed is enabled!");
		}
		finally
		{
			AppContext.forceLowSpeed = false;
		}
	}
	
	@Test
	public void aBlockThatTheTargetGotWrongIsSentAgain() throws Exception
	{
		String noisy = "/tmp/ttyRP6-test-noisy";
		robot(noisy, "RP6Robot.java base 7.2 noisy");
		open(noisy);
		upload(0, 513, "Retry OK!");
	}
	
	@Test
	public void uploadRefusesAnImagePastTheFlashAndAFileThatIsNoHex() throws Exception
	{
		open(base);
		// 121 bytes from 30600 have 30720 as their last address; the test expects the end-address
		// error.
		SwingUtilities.invokeAndWait(() -> frame.upload(hexFile(30600, 121)));
		assertEquals(AppContext.messages.getString("boot.error.endAdr"), takeError());
		File text = File.createTempFile("notes", ".hex");
		Files.write(text.toPath(), "just some notes".getBytes());
		SwingUtilities.invokeAndWait(() -> frame.upload(text));
		assertTrue(takeError().contains("no Intel HEX"));
	}
	
	@Test
	public void autostartRunsTheProgramAndTheTerminalTalksToIt() throws Exception
	{
		open(base);
		// Two clicks switch the terminal off and on again through the check box's action listener.
		SwingUtilities.invokeAndWait(() -> AppContext.statusView.ioCheckBox.doClick());
		assertFalse(AppContext.terminal.isEnabled());
		SwingUtilities.invokeAndWait(() -> AppContext.statusView.ioCheckBox.doClick());
		int started = count("program started");
		AppContext.autostart = true;
		try
		{
			upload(0, 300, "Upload in progress...");
			waitFor("program start", () -> count("program started") == started + 1);
		}
		finally
		{
			AppContext.autostart = false;
		}
		// StatusTickListener turns the terminal and its check box back on once the status view
		// waits for I/O.
		waitFor("terminal on again", () -> AppContext.terminal.isEnabled() && AppContext.statusView.ioCheckBox.isSelected());
		SwingUtilities.invokeAndWait(() -> {
			// Each KEY_TYPED event goes through the terminal's key listener, which writes and
			// flushes one byte; the robot's echo must then appear in the terminal.
			for(char c : "ping 42\n".toCharArray())
				AppContext.terminal.dispatchEvent(new KeyEvent(AppContext.terminal, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		});
		waitFor("echo", () -> AppContext.terminal.getText().contains("ping 42\n"));
	}
	
	/** Uploads n random bytes from address start and checks the stand-in's flash against the status view. */
	private static void upload(int start, int n, String pathLog) throws Exception
	{
		File f = hexFile(start, n);
		MemoryImage img = MemoryImage.load(f);
		// Formats the image's CRC, e.g. 0x1A2B, which both robot.log and the status text must
		// show.
		String crc = String.format("0x%04X", img.crc);
		// Counts earlier matches, because hexFile seeds with n, so two uploads of 513 bytes carry
		// the same bytes and the same CRC.
		int done = count("CRC16 of flash: " + crc);
		SwingUtilities.invokeAndWait(() -> frame.upload(f));
		waitFor("stand-in CRC", () -> count(n + " bytes, CRC16 of flash: " + crc) == done + 1);
		waitFor("upload", () -> status().startsWith("Task completed successfully!") && status().contains(f.getName()));
		assertTrue(status(), status().contains("CRC16: " + crc + "\nFile: " + f.getName() + "\nTime: " + AppContext.elapsedMs + "ms"));
		assertTrue(AppContext.elapsedMs > 0);
		assertTrue(AppContext.logPanel.textPane.getText().contains(pathLog));
		// The progress ends at n - 1, e.g. 699 after 700 bytes.
		assertEquals(n - 1, AppContext.progress.getValue());
	}
	
	private static File hexFile(int start, int n)
	{
		try
		{
			// Seeded with n, so equal lengths give equal bytes whatever the start address.
			Random r = new Random(n);
			List<String> lines = new ArrayList<String>();
			for(int a = start; a < start + n; a += 16)
			{
				// Records hold 16 bytes and the last holds the rest, e.g. 700 bytes give 43 full
				// records and one record of 12 bytes.
				int len = Math.min(16, start + n - a);
				StringBuilder sb = new StringBuilder(String.format(":%02X%04X00", len, a));
				// The checksum covers the count and both address bytes; the type byte is zero and
				// adds nothing.
				int sum = len + (a >> 8) + (a & 0xFF);
				for(int i = 0; i < len; i++)
				{
					int b = r.nextInt(255); // no 0xFF, so the stand-in's trimmed flash is the whole file
					sb.append(String.format("%02X", b));
					sum += b;
				}
				// The two's complement of the sum's low byte makes all the record's bytes add up
				// to 0 modulo 256, which load checks.
				lines.add(sb.append(String.format("%02X", -sum & 0xFF)).toString());
			}
			// load rejects a file without this end of file record.
			lines.add(":00000001FF");
			File f = File.createTempFile("prog", ".hex");
			Files.write(f.toPath(), lines);
			return f;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private static void robot(String link, String args) throws Exception
	{
		// Looks for the stubs folder under the basedir property, or else under the parent of the
		// working folder.
		String stub = System.getProperty("basedir", dir.getParent()) + "/stubs/";
		ProcessBuilder pb = new ProcessBuilder("socat", "pty,rawer,link=" + link,
				"EXEC:" + System.getProperty("java.home") + "/bin/java " + stub + args);
		pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(dir, "robot.log")));
		processes.add(pb.start());
		// Waits until robot.log holds as many "started as" lines as there are processes in the
		// list.
		waitFor("robot", () -> count("started as") == processes.size());
	}
	
	/** How often the stand-ins reported the text on standard error. */
	private static int count(String text)
	{
		try
		{
			String log = new String(Files.readAllBytes(new File(dir, "robot.log").toPath()));
			// Quoting keeps the "(" in "ON (147)" literal, and limit -1 keeps trailing empty
			// parts, so the part count minus one is the match count, e.g. "a x b x" split on "x"
			// gives 3 parts and 2 matches.
			return log.split(java.util.regex.Pattern.quote(text), -1).length - 1;
		}
		catch (Exception e)
		{
			// A missing robot.log counts as zero.
			return 0;
		}
	}
	
	private static void open(String port) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.portField.setText(port));
		click(frame.openButton);
		assertTrue(AppContext.port.isOpen());
	}
	
	private static void click(AbstractButton b) throws Exception
	{
		// invokeAndWait returns only after the button's listeners have run on the event thread.
		SwingUtilities.invokeAndWait(b::doClick);
	}
	
	private static String status()
	{
		return AppContext.statusView.text.getText();
	}
	
	/** Waits for the error dialog, closes it and returns its message. */
	private static String takeError() throws Exception
	{
		for(int i = 0; i < 150; i++)
		{
			for(Window w : Window.getWindows())
			{
				// An option pane dialog holds its JOptionPane as the first component of its
				// content pane.
				if(w.isShowing() && w instanceof JDialog && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane)
				{
					String msg = (String)((JOptionPane)((JDialog)w).getContentPane().getComponent(0)).getMessage();
					// Disposed on the event thread, so the next takeError cannot find the same
					// dialog again.
					SwingUtilities.invokeAndWait(w::dispose);
					return msg;
				}
			}
			Thread.sleep(100);
		}
		fail("no error dialog");
		return null;
	}
	
	private static void waitFor(String what, BooleanSupplier done) throws Exception
	{
		for(int i = 0; !done.getAsBoolean(); i++)
		{
			// The 150th poll fails the test after about 15 s of waiting.
			if(i == 150) fail("waited in vain for " + what);
			Thread.sleep(100);
		}
	}
}
