import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "java -cp ... Invoker CLASS ARGS" run in an install root starts CLASS from a plugin's lib/.
 */
public class InvokerTest {
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/** Writes its arguments after the first into the file named by the first. */
	public static class Recorder {
		/**
		 * Recorder runs in a child JVM, so it reports only through the file: one line per argument
		 * after the first.
		 */
		public static void main(String[] args) throws Exception {
			FileWriter w = new FileWriter(args[0]);
			for (int i = 1; i < args.length; i++)
				w.write(args[i] + "\n");
			w.close();
		}
	}

	@Test
	public void runsTheMainOfAClassFoundInAPluginJar() throws Exception {
		// The root gets its own lib folder beside plugins/recorder/lib, the install layout Invoker
		// is run in.
		root.newFolder("lib");
		File jar = new File(root.newFolder("plugins", "recorder", "lib"), "recorder.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// The entry uses the binary name with '$' at the jar root, since InvokerTest has no
		// package.
		out.putNextEntry(new JarEntry("InvokerTest$Recorder.class"));
		InputStream in = Recorder.class.getResourceAsStream("InvokerTest$Recorder.class");
		out.write(in.readAllBytes());
		in.close();
		out.close();

		// Only Invoker's own folder is on -cp, so the class can come from the plugin jar alone.
		String cp = new File(Invoker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		File record = new File(root.getRoot(), "args");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"Invoker", "InvokerTest$Recorder", record.getPath(), "one", "two words")
				.directory(root.getRoot()).inheritIO().start();
		// Exit code 0 means Recorder's main ran. "two words" arriving as one line shows each
		// argument is passed on unsplit.
		assertEquals(0, p.waitFor());
		assertEquals("one\ntwo words\n", new String(Files.readAllBytes(record.toPath())));
	}
}
