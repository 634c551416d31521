/*
 * Runs the Slow_TCPIP_Application program on its own thread, with a free port and a second
 * argument of 20, then drives it through a real socket. Each message is NUL-terminated and gets a
 * NUL-terminated reply. The tests check the five-digit rate shown in the text field, the switch to
 * red when messages come too fast and back to green, and that closing the shell stops the program.
 * They run in @Order sequence and share one client socket, the captured standard output and the
 * app instance, so each test depends on the state the earlier ones leave behind.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// One program per test JVM: its display and shell are made on the thread that loads the class.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Slow_TCPIP_ApplicationTest {
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static volatile boolean loaded;
	static Thread mainThread;
	static int port;
	static Slow_TCPIP_Application app;
	static Socket client;

	@BeforeAll
	static void startProgram() throws Exception {
		// Port 0 makes the system pick a free port; the socket is closed at once so the program
		// can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Standard output is captured before main runs so later tests can search the connection
		// and rate lines it prints.
		System.setOut(new PrintStream(out, true));
		mainThread = new Thread(() -> {
			try {
				Class.forName("Slow_TCPIP_Application");
				// Set only after class initialization finishes, so waitFor never reads the static
				// fields while they are still being set.
				loaded = true;
				Slow_TCPIP_Application.main(new String[] { "" + port, "20" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		mainThread.start();
		waitFor(() -> loaded && Slow_TCPIP_Application.instance != null);
		app = Slow_TCPIP_Application.instance;
		client = connect();
	}

	/**
	 * Polls every 50 ms and fails the calling test after 30 seconds.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * syncExec blocks until the supplier has run on the display thread; the AtomicReference
	 * carries its result back, since the lambda cannot assign a local.
	 */
	static <T> T ui(Supplier<T> supplier) {
		AtomicReference<T> result = new AtomicReference<>();
		Slow_TCPIP_Application.display.syncExec(() -> result.set(supplier.get()));
		return result.get();
	}

	static Socket connect() throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				socket.setSoTimeout(30000);
				return socket;
			} catch (java.net.ConnectException e) { // between binds of the server socket
				assertTrue(System.currentTimeMillis() < deadline, "no connection");
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Each reply byte becomes one char, so "hello" goes out as six bytes and "Success" is read
	 * back byte by byte until the NUL; a -1 means the server closed before sending the terminator.
	 */
	static String send(Socket socket, String message) throws Exception {
		socket.getOutputStream().write((message + "\0").getBytes());
		InputStream is = socket.getInputStream();
		StringBuilder reply = new StringBuilder();
		for (int b = is.read(); b != 0; b = is.read()) {
			assertNotEquals(-1, b, "connection closed");
			reply.append((char) b);
		}
		return reply.toString();
	}

	static boolean background(org.eclipse.swt.graphics.Color color) {
		return ui(() -> app.text.getBackground()).equals(color);
	}

	@Test
	@Order(1)
	void startOpensWindowAndListens() {
		assertEquals("Slow TCPIP application", ui(() -> Slow_TCPIP_Application.shell.getText()));
		assertEquals("00000", ui(() -> app.text.getText()));
		assertTrue(background(app.green));
		assertTrue(client.isConnected());
		assertThrows(NumberFormatException.class, () -> Slow_TCPIP_Application.main(new String[] { "x" }));
	}

	@Test
	@Order(2)
	void serveAnswersSuccess() throws Exception {
		assertEquals("Success", send(client, "hello"));
		assertTrue(out.toString().contains("Connection made to server port: " + port + "."));
	}

	@Test
	@Order(3)
	void rateShowsEveryWindowPadded() throws Exception {
		for (int attempt = 0; attempt < 3; attempt++) { // ten messages may fall into two windows
			for (int i = 0; i < 10; i++) {
				assertEquals("Success", send(client, "m" + i));
			}
			// Each batch gets up to 3 seconds for both the field and the printed line to show 5.
			long deadline = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < deadline) {
				if (ui(() -> app.text.getText()).equals("00005") && out.toString().contains("Message rate ok      : 5\n")) {
					return;
				}
				Thread.sleep(50);
			}
		}
		fail("rate 5 not shown");
	}

	@Test
	@Order(4)
	void rejectAboveRateThenRecover() throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		// Messages are sent back to back until any reply other than Success, for at most 30
		// seconds.
		while (send(client, "fast").equals("Success")) {
			assertTrue(System.currentTimeMillis() < deadline, "never rejected");
		}
		waitFor(() -> background(app.red));
		assertTrue(out.toString().contains("Message rate too fast: "));
		// Retries every 500 ms so the rate can fall, with up to a further 30 seconds beyond the
		// first deadline.
		while (!send(client, "slow").equals("Success")) {
			assertTrue(System.currentTimeMillis() < deadline + 30000, "never accepted again");
			Thread.sleep(500);
		}
		waitFor(() -> background(app.green));
	}

	@Test
	@Order(5)
	void nextClientAfterHalfClose() throws Exception {
		// Half-closing sends end of stream, after which the server must close its side.
		client.shutdownOutput();
		assertEquals(-1, client.getInputStream().read()); // no reply beyond its own messages
		client.close();
		client = connect();
		assertEquals("Success", send(client, "next"));
	}

	@Test
	@Order(6)
	void formattedRatePadsToFiveDigits() {
		Slow_TCPIP_Application other = ui(() -> new Slow_TCPIP_Application());
		other.messageRate = 42;
		// 42 is zero-padded to five digits, while 123456 keeps all six digits unchanged.
		assertEquals("00042", other.formattedRate());
		other.messageRate = 123456;
		assertEquals("123456", other.formattedRate());
	}

	@Test
	@Order(7)
	void closingWindowStops() throws Exception {
		// asyncExec returns without waiting, since closing the shell ends main; join then waits up
		// to 30 seconds.
		Slow_TCPIP_Application.display.asyncExec(() -> Slow_TCPIP_Application.shell.close());
		mainThread.join(30000);
		assertFalse(mainThread.isAlive());
		assertEquals(-1, client.getInputStream().read()); // closed, with no reply to an unsent message
		// With the program stopped, nothing listens on the port any more, so the connection is
		// refused.
		assertThrows(java.net.ConnectException.class, () -> new Socket("127.0.0.1", port));
	}
}
