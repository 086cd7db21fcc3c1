/*
 * Gives tests a handle on a child JVM that plays the relay board. until idles the app's main
 * looper until a printed line starts with a prefix, send writes a command to the board's standard
 * input, and close ends the process. A daemon thread copies every output line, standard error
 * included, into a queue that until drains, so lines after a match wait for the next call. The
 * constructor returns only after the listening line, so a test connects only once the server
 * socket is open.
 */
package me.key.iwifimanager2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the board's stand-in, stubs/RelayBoard.java, in its own process and reads what it prints. */
class Board implements AutoCloseable {
	final int port;
	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	Board(int port) throws Exception {
		this.port = port;
		// Started with the running JVM's own java on the source file, resolved from the working
		// directory, at the 12.00 V battery and 230.0 V AC that tests expect.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/RelayBoard.java", "" + port, "12.00", "230.0").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					lines.add(line);
				}
			} catch (Exception e) {
				lines.add(e.toString());
			}
		});
		// A daemon, so a reader blocked on the stream never keeps the test JVM from exiting.
		reader.setDaemon(true);
		reader.start();
		until("listening");
	}

	/**
	 * The probe socket is closed before returning, so the board can bind the port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Runs the app's main looper until the board prints a line that starts with prefix; returns every line read. */
	List<String> until(String prefix) throws Exception {
		List<String> read = new ArrayList<>();
		// Each pass drains what has arrived and stops at the first match; later lines stay queued
		// for the next call.
		waitFor(() -> {
			String line;
			while ((line = lines.poll()) != null) {
				read.add(line);
				if (line.startsWith(prefix)) {
					return true;
				}
			}
			return false;
		});
		return read;
	}

	/** A line on the board's standard input, such as "battery 11.80". */
	void send(String line) throws Exception {
		OutputStream in = process.getOutputStream();
		in.write((line + "\n").getBytes());
		in.flush();
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling the main looper on each pass runs what the app's socket threads posted, so UI
			// state can change while waiting.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails with "timed out" after 10 s, checking every 20 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		// Waits up to 10 s for the process to exit, which reconnect relies on before a new board
		// binds the same port.
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
