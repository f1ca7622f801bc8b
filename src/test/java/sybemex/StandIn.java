package sybemex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the reader stand-in of stubs/ on 127.0.0.1, ports 4000 and 4001, for the length of a test. */
class StandIn implements AutoCloseable {
	private final Process mProcess;

	StandIn(String... options) throws Exception {
		// Runs the source file with the test's own JDK as a single-file program.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/ReaderStandIn.java"));
		command.addAll(Arrays.asList(options));
		mProcess = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the first line, which comes only once both ports are open, so no test
		// connects too early.
		String line = new BufferedReader(new InputStreamReader(mProcess.getInputStream())).readLine();
		if (line == null || !line.startsWith("listening"))
			throw new IllegalStateException("the reader stand-in did not start");
	}

	/** Connects a manager to the stand-in's command port, as a caller would. */
	static MprManager connect() {
		MprManager manager = new MprManager("127.0.0.1");
		if (!manager.connect())
			throw new IllegalStateException("no reader", manager.getCommand().getIoException());
		return manager;
	}

	@Override
	public void close() throws InterruptedException {
		mProcess.destroy();
		// Waiting for the process to end frees both ports before the next test starts.
		mProcess.waitFor();
	}
}
