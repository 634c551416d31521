/*
 * Shows, in a desktop window, the rate of zero-terminated messages from one TCP client, and
 * answers each message with "Success" or "Fail" depending on whether the last measured rate
 * exceeded a limit. The server thread counts messages, and the reporter thread turns each
 * two-second count into a per-second rate and sets the shared flag. The SWT loop on the main
 * thread then repaints the text green or red. Closing the window clears running, interrupts and
 * joins both threads, then disposes the display.
 */
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Slow_TCPIP_Application {
	static Composite	pageComposite;
	static Display	display = new Display ();
	static final Shell	shell = new Shell (display);

	static int		port				= 1445; // default port to listen on
	static int		rejectRate			= 100; // default rate in messages per second above what is sent back a "Fail"
	static Slow_TCPIP_Application instance = null;
	
	Text text;
	volatile boolean	underRejectRate	= true;
	Color	red				= new Color(Display.getCurrent(), 255, 100, 100);
	Color	green			= new Color(Display.getCurrent(), 160, 255, 160);
	
	Reporter reporter = new Reporter();
	Server server = new Server();
	volatile boolean running = true;
	Thread	reporterThread;
	Thread	serverThread;
	
	long	lastTimeCheckPoint = 0;
	volatile long	countFromCheckPoint = 0;
	volatile long	countFromReject = 0;
	volatile long	messageRate = 0;
	volatile boolean	connected = false;

	public static void main(String[] args) throws InterruptedException {
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		if (args.length > 1) {
			rejectRate = Integer.parseInt(args[1]);
		}
		
		instance = new Slow_TCPIP_Application();
		instance.run();
	}
	
	/**
	 * Left-pads with zeros to five digits, e.g. 42 becomes "00042"; longer rates are returned
	 * unchanged.
	 */
	String formattedRate() {
		String formattedMessageRate = messageRate + "";
		int size = formattedMessageRate.length();
		for (int i=0; i<5-size; i++) {
			formattedMessageRate = "0" + formattedMessageRate;
		}
		return formattedMessageRate;
	}

	void run() throws InterruptedException {
		shell.setLayout(new GridLayout()); // one column
		pageComposite = new Composite(shell, SWT.NONE);
		pageComposite.setLayout(new GridLayout());
		pageComposite.setLayoutData(new GridData());
		text = new Text (pageComposite, SWT.NONE);
		text.setLayoutData(new GridData (388, 160));
		text.setBackground(green);
		text.setText(formattedRate());
		text.setEnabled(false);
		text.setSize(500, 160);
		FontData defaultFont = new FontData("", 85, SWT.BOLD);
		text.setFont(new Font(shell.getDisplay(), defaultFont));
		shell.layout(true);
		shell.pack();
		shell.setText("Slow TCPIP application");
		shell.open ();

		reporterThread = new Thread(reporter);
		reporterThread.start();
		
		serverThread = new Thread(server);
		serverThread.start();
		
		// The colour and text are refreshed only after sleep returns, which the reporter triggers
		// with display.wake() every window.
		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) {
				display.sleep ();
				if (!underRejectRate) { // above reject rate?
					text.setBackground(red);
				} else {
					text.setBackground(green);
				}
				text.setText(formattedRate());
			}
		}
		
		// Dispose of window, so shutdown
		running = false;
		// Interrupts cut short the reporter's sleeps; the server sees running only between its
		// five-second accept or read timeouts, so join can wait that long.
		reporterThread.interrupt();
		serverThread.interrupt();
		reporterThread.join();
		serverThread.join();
		display.dispose ();
	}
	
	public class Reporter implements Runnable {
		public void run() {
			try {
				while (running) {
					// Counts restart at the top of each window, so messages arriving during the
					// beeps below are dropped from any sample.
					countFromCheckPoint = 0;
					countFromReject = 0;
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					
					// Per-second rate from the two-second count, e.g. 300 messages give
					// 1000*300/2000 = 150; integer division drops fractions.
					messageRate = 1000*countFromCheckPoint/2000;
					if (messageRate > rejectRate) {
						underRejectRate = false;
						if (connected) {
							System.out.println("Message rate too fast: " + messageRate);
						}
						display.wake();
						// Pauses shrink from 200 ms to 38 ms, about 1.2 s in all; an interrupt
						// here reaches the outer catch and ends the thread.
						for (int i=0; i<10; i++) {
							Toolkit.getDefaultToolkit().beep();
							Thread.sleep(200-i*18);
						}
					} else {
						underRejectRate = true;
						if (connected) {
							System.out.println("Message rate ok      : " + messageRate);
						}
						display.wake();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public class Server implements Runnable {
		ServerSocket serverSocket;
		Socket socket;
		public void run() {
			while (running) {
				try {
					// A new listening socket is opened on each pass; after an accept timeout, the
					// catch block closes it and the loop tries again.
					serverSocket = new ServerSocket(port);
					serverSocket.setSoTimeout(5000);
					socket = serverSocket.accept();
					connected = true;
					System.out.println("Connection made to server port: " + port + ".");
					socket.setSoTimeout(5000);
					InputStream is = socket.getInputStream();
					OutputStream os = socket.getOutputStream();
					while (running) {
						int lastByte = 1;
						// read one message, terminated by a 0 byte
						while (lastByte > 0 && running) {
							try {
								lastByte = is.read();
							} catch (SocketTimeoutException e) {
								// read timed out; keep polling
							}
						}
						if (lastByte < 0) { // end of stream: the client closed its side
							throw new IOException("Connection closed by client");
						}
						if (lastByte == 0) { // a whole message, not one cut short by shutdown
							// Replies follow the flag from the last finished window, so they lag
							// the real rate; rejected messages still count toward the next rate.
							if (underRejectRate) {
								countFromCheckPoint++;
								os.write("Success".getBytes());
								os.write(new byte[1]); // send a 0 terminator byte
							} else {
								countFromCheckPoint++;
								countFromReject++;
								os.write("Fail".getBytes());
								os.write(new byte[1]); // send a 0 terminator byte
							}
						}
					}
					// the window was closed: release the client and the port
					socket.close();
					serverSocket.close();
				} catch (Exception e) {
					// Any failure, including the client closing, falls through to closing and
					// nulling both sockets, so the next pass starts from a fresh listener.
					if (e instanceof SocketTimeoutException) {
						System.out.println("No connection made to server port: " + port + ".");
					} else {
						e.printStackTrace();
					}
					if (serverSocket != null) {
						try {
							serverSocket.close();
							connected = false;
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						serverSocket = null;
					}
					if (socket != null) {
						try {
							socket.close();
							connected = false;
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						socket = null;
					}
				}
			}
		}
	}
}
