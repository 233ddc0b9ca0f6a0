/*
 * Starts Init in a new JVM that uses the test's own class path and runs in an empty temporary
 * folder, with stderr merged into stdout. The test then checks the exit code, the printed notice
 * and the log file written in that folder, whose name carries the 3 from the "-3" argument.
 */
package bootloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * "-console" logs its notice to the console and the log file and exits with 0.
 */
public class ConsoleModeTest
{
	@Test
	public void consoleModeLogsItsNoticeAndExits() throws Exception
	{
		File dir = Files.createTempDirectory("console").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"de.melrotec.rp6loader.Init", "-3", "-console").directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The output is the assertion message, so a non-zero exit shows what the process printed.
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("RP6 Loader - CONSOLE MODE"));
		String log = new String(Files.readAllBytes(new File(dir, "rp6loader_logfile3.log").toPath()));
		assertTrue(log, log.contains("RP6 Loader - CONSOLE MODE\nTHERE IS NO COMMANDLINE INTERFACE"));
	}
}
