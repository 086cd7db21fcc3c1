/*
 * Robolectric tests that drive MainActivity and the splash and help screens as a user would,
 * against a relay board played by Board, a child process listening on a free loopback port. Clicks
 * and touches go straight to views, while Board.until and waitFor idle the main looper as they
 * wait, so messages the app's socket threads post reach the UI. Packets the board prints are
 * matched as hex lines, and the status it sends back is checked on button texts and colors.
 * newProcess and disconnect bracket each test so no thread, static handler or open connection
 * carries over. connect and settle hand a test a connected screen whose first answers have already
 * been read.
 */
package me.key.iwifimanager2;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static me.key.iwifimanager2.Board.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	// Each test starts as a new app process would: no MonitorThread, socket handler or packet left
	// from the one before.
	@Before
	public void newProcess() throws InterruptedException {
		// join has no timeout, so setup waits until each interrupted thread has really ended; the
		// $ suffix matches a nested class named MonitorThread whatever class encloses it.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("$MonitorThread")) {
				thread.interrupt();
				thread.join();
			}
		}
		// Static fields outlive a test within one class loader, so these are put back to what a
		// fresh process would hold before the next test touches them.
		SocketThread.socketHandler = null;
		MainActivity.voltageSend = new byte[8];
		MainActivity.receivedata = 0;
	}

	/**
	 * JUnit makes a new AppTest for each test, so this is null unless the test went through
	 * connect() or set it itself; disconnect() closes only the screen it points at.
	 */
	private MainActivity connected;

	// Closes what a test left connected, as Disconnect does.
	@After
	public void disconnect() throws Exception {
		// Waits up to waitFor's 10 s for the button to read Connect again, so the socket is closed
		// before the next test's @Before runs.
		if (connected != null && text(connected, R.id.btn_connect).equals("Disconnect")) {
			connected.findViewById(R.id.btn_connect).performClick();
			waitFor(() -> text(connected, R.id.btn_connect).equals("Connect"));
		}
	}

	// Job 1: the README's start command runs this test alone.
	@Test
	public void launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		StartSplashActivity splash = Robolectric.buildActivity(StartSplashActivity.class, launcher).setup().get();
		assertTrue(splash.findViewById(R.id.tv).isShown());
		splash.findViewById(R.id.relativeLogo).performClick();
		assertEquals(splash.getString(R.string.str_copy), ShadowToast.getTextOfLatestToast());
		// With no duration, idleMainLooper runs only what is due now, so nothing has started yet;
		// advancing 3000 ms does start MainActivity, which bounds the splash delay to more than
		// zero and at most 3 s.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		ShadowLooper.idleMainLooper(3000, MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		// MainActivity is built from the exact intent the splash started, so the whole launch path
		// is checked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("Connect", text(main, R.id.btn_connect));
		assertEquals("10.10.100.254", text(main, R.id.et_ip));
		// Back before the delay ends: the main page does not open.
		ActivityController<StartSplashActivity> left = Robolectric.buildActivity(StartSplashActivity.class, launcher).setup();
		left.get().onBackPressed();
		// The splash is destroyed before the clock moves, so the 3000 ms idle below shows its
		// pending start is dropped once it is gone.
		left.pause().stop().destroy();
		ShadowLooper.idleMainLooper(3000, MILLISECONDS);
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	@Test
	public void ssid() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Board");
		shadowOf(wifi).setConnectionInfo(info);
		MainActivity main = start().get();
		assertEquals("SSID:Board", text(main, R.id.ssid));
		wifi.setWifiEnabled(false);
		// The test sends the connectivity broadcast itself; the label is expected to refresh on it
		// and lose the SSID once Wi-Fi is off.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals("SSID:", text(main, R.id.ssid));
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		try (Board board = new Board(Board.freePort())) {
			ActivityController<MainActivity> controller = start();
			MainActivity main = controller.get();
			setText(main, R.id.et_ip, "127.0.0.1");
			setText(main, R.id.et_port, "" + board.port);
			main.findViewById(R.id.btn_connect).performClick();
			// Message 110's alarm-voltage packet and MonitorThread's first round, in either order.
			if (board.until("A9 AA 00 00 00 00 00 00").size() < 2) {
				board.until("");
			}
			waitFor(() -> text(main, R.id.btn_connect).equals("Disconnect"));
			assertEquals(Color.GREEN, color(main, R.id.btn_connect));
			assertFalse(main.findViewById(R.id.et_ip).isEnabled());
			main.findViewById(R.id.btn_connect).performClick();
			board.until("connection closed");
			waitFor(() -> text(main, R.id.btn_connect).equals("Connect"));
			assertTrue(main.findViewById(R.id.et_port).isEnabled());
			assertEquals(Color.GRAY, color(main, R.id.btn_connect));
			// Closing the screen while connected closes the connection.
			main.findViewById(R.id.btn_connect).performClick();
			waitFor(() -> text(main, R.id.btn_connect).equals("Disconnect"));
			// This connection was made without connect(), so connected is null and @After would
			// leave it open; destroying the activity is what has to close it.
			controller.pause().stop().destroy();
			board.until("connection closed");
		}
		// Each closed connection's 30 s sender ends at its next round.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("$MonitorThread")) {
				// 35 s covers a full 30 s round plus margin, so a thread still alive after it
				// would outlive its connection.
				thread.join(35000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void noBoardAtTheAddress() throws Exception {
		MainActivity main = start().get();
		// All off sends nothing while not connected.
		main.findViewById(R.id.btn_alloff).performClick();
		setText(main, R.id.et_ip, "127.0.0.1");
		setText(main, R.id.et_port, "");
		main.findViewById(R.id.btn_connect).performClick();
		assertEquals("Please ensure the input correct", ShadowToast.getTextOfLatestToast());
		// freePort closed its socket, so nothing listens on this port and the connection attempt
		// fails.
		setText(main, R.id.et_port, "" + Board.freePort());
		main.findViewById(R.id.btn_connect).performClick();
		// color() would throw on a background that is not yet a ColorDrawable, so the test first
		// waits for the failure path to set one.
		waitFor(() -> main.findViewById(R.id.btn_connect).getBackground() instanceof ColorDrawable);
		assertEquals(Color.GRAY, color(main, R.id.btn_connect));
		assertEquals("Connect", text(main, R.id.btn_connect));
		assertTrue(main.findViewById(R.id.et_ip).isEnabled());
	}

	@Test
	public void liveStatus() throws Exception {
		try (Board board = new Board(Board.freePort())) {
			MainActivity main = connect(board);
			// Board starts the stub at 12.00 V and 230.0 V; no alarm voltage has been set here, so
			// the board reports level 0 and the battery button stays gray.
			waitFor(() -> text(main, R.id.btn_allon).equals("BATTERY VOLTS 12.00"));
			assertEquals("AC VOLTS 230.0", text(main, R.id.btn_ac));
			assertEquals(Color.GRAY, color(main, R.id.btn_allon));
			// The stub sends a fresh status frame as soon as it applies the new AC value.
			board.send("ac 229.5");
			waitFor(() -> text(main, R.id.btn_ac).equals("AC VOLTS 229.5"));
			// Closed here because connected is pointed at the next activity below, and @After
			// closes only that one.
			disconnect();
		}
		// A frame that arrives in two pieces, the first of one byte, is read whole.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A plain ServerSocket rather than Board lets the test choose how the frame's bytes
			// are split; port 0 takes any free port, and the socket listens on loopback with a
			// backlog of 1.
			MainActivity main = connected = start().get();
			setText(main, R.id.et_ip, "127.0.0.1");
			setText(main, R.id.et_port, "" + server.getLocalPort());
			main.findViewById(R.id.btn_connect).performClick();
			try (Socket socket = server.accept()) {
				OutputStream out = socket.getOutputStream();
				out.write(0xA9);
				out.flush();
				// Gives the app time to read the lone 0xA9 before the rest is written.
				Thread.sleep(300);
				// The rest of the 7-byte frame in the stub's sendStatus layout: relays 0x01, AC
				// 0x08FC = 2300 tenths = 230.0 V, battery 0x04B0 = 1200 hundredths = 12.00 V,
				// level 0.
				out.write(new byte[] {0x01, 0x08, (byte) 0xFC, 0x04, (byte) 0xB0, 0});
				waitFor(() -> text(main, R.id.btn_allon).equals("BATTERY VOLTS 12.00"));
			}
		}
	}

	// The 111 frame as RxThread hands it on: relay bits, AC and battery volts, alarm level.
	@Test
	public void frameDecoding() {
		MainActivity main = start().get();
		// Relay byte 0x81 sets bits 0 and 7, so btn_1 and btn_8 turn green; 0x08FC = 2300 tenths
		// gives AC 230.0, 0x04B0 = 1200 hundredths gives 12.00 V, and level 1 turns the battery
		// button red.
		frame(main, 0x81, 0x08, 0xFC, 0x04, 0xB0, 1);
		assertEquals(Color.GREEN, color(main, R.id.btn_1));
		assertEquals(Color.GREEN, color(main, R.id.btn_8));
		for (int id : new int[] {R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7}) {
			assertEquals(Color.GRAY, color(main, id));
		}
		assertEquals("BATTERY VOLTS 12.00", text(main, R.id.btn_allon));
		assertEquals("AC VOLTS 230.0", text(main, R.id.btn_ac));
		assertEquals(Color.RED, color(main, R.id.btn_allon));
		// 0x02 leaves only bit 1, for btn_2. 0x0901 = 2305 gives 230.5 V. 0xFF01 = 65281
		// hundredths gives 652.81 V, which shows both battery bytes are read as unsigned. Level 0
		// turns the battery button gray again.
		frame(main, 0x02, 0x09, 0x01, 0xFF, 0x01, 0);
		assertEquals(Color.GREEN, color(main, R.id.btn_2));
		assertEquals(Color.GRAY, color(main, R.id.btn_1));
		assertEquals("BATTERY VOLTS 652.81", text(main, R.id.btn_allon));
		assertEquals("AC VOLTS 230.5", text(main, R.id.btn_ac));
		assertEquals(Color.GRAY, color(main, R.id.btn_allon));
	}

	// Level 2 for five minutes sends the stop packet; a lower level before then cancels it.
	@Test
	public void lowBatteryStop() throws Exception {
		try (Board board = new Board(Board.freePort())) {
			MainActivity main = connect(board);
			setAlarmVoltage(main, "12.5");
			// In the stub's decoding, bytes 3-4 are the first alarm, 0x04E2 = 1250 hundredths =
			// 12.50 V, and bytes 5-6 are the second, 0x04AB = 1195 = 11.95 V; the final 00 leaves
			// the relays alone.
			board.until("A9 AA 00 04 E2 04 AB 00");
			// 12.00 V is below the first alarm voltage: level 1.
			waitFor(() -> color(main, R.id.btn_allon) == Color.RED);
			// 11.80 V is 1180 hundredths, under 1195 as well, so the board now reports level 2.
			board.send("battery 11.80");
			waitFor(() -> text(main, R.id.btn_allon).equals("BATTERY VOLTS 11.80"));
			// Only two minutes of main-looper time pass at level 2, short of the five that would
			// send the stop packet.
			ShadowLooper.idleMainLooper(2, MINUTES);
			board.send("battery 12.60");
			waitFor(() -> text(main, R.id.btn_allon).equals("BATTERY VOLTS 12.60"));
			assertEquals(Color.GRAY, color(main, R.id.btn_allon));
			// Five more minutes pass at level 0 after 12.60 V, and the timer started at 11.80 V
			// must not fire.
			ShadowLooper.idleMainLooper(5, MINUTES);
			main.findViewById(R.id.btn_alloff).performClick();
			// The all-off click gives a known last line; every packet before it is checked not to
			// end in 01, the byte the stub treats as clearing all relays.
			for (String line : board.until("A9 00 04 04 E2 04 AB 00")) {
				assertFalse(line, line.endsWith(" 01"));
			}
			// Lets the board's answer to all-off be read before the battery changes again.
			settle();
			board.send("battery 11.80");
			waitFor(() -> text(main, R.id.btn_allon).equals("BATTERY VOLTS 11.80"));
			ShadowLooper.idleMainLooper(5, MINUTES);
			// This time level 2 lasts the full five minutes of looper time, so the board receives
			// the alarm packet with final byte 01.
			board.until("A9 AA 00 04 E2 04 AB 01");
		}
	}

	@Test
	public void relayButtons() throws Exception {
		try (Board board = new Board(Board.freePort())) {
			MainActivity main = connect(board);
			// In the stub, command 01 toggles the relay's bit.
			touch(main, R.id.btn_1, MotionEvent.ACTION_DOWN);
			board.until("A9 01 01");
			waitFor(() -> color(main, R.id.btn_1) == Color.GREEN);
			// Releasing a toggle button sends nothing.
			touch(main, R.id.btn_1, MotionEvent.ACTION_UP);
			touch(main, R.id.btn_2, MotionEvent.ACTION_DOWN);
			// Exactly one line up to btn_2's press shows that btn_1's release sent nothing.
			assertEquals(1, board.until("A9 02 02").size());
			waitFor(() -> color(main, R.id.btn_2) == Color.GREEN);
			touch(main, R.id.btn_2, MotionEvent.ACTION_UP);
			// btn_2 acts as a momentary button: 02 on press sets its bit and 12 on release clears
			// it, while btn_1 stays on.
			board.until("A9 02 12");
			waitFor(() -> color(main, R.id.btn_2) == Color.GRAY);
			assertEquals(Color.GREEN, color(main, R.id.btn_1));
			// Press and release queued while the socket thread is busy each keep their own bytes.
			CountDownLatch busy = new CountDownLatch(1);
			// A Runnable blocked on the latch holds the socket thread, so both touches below queue
			// behind it before either packet is written.
			SocketThread.socketHandler.post(() -> {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
			});
			touch(main, R.id.btn_2, MotionEvent.ACTION_DOWN);
			touch(main, R.id.btn_2, MotionEvent.ACTION_UP);
			// Once released, the press's 02 has to arrive, then the release's 12 after it.
			busy.countDown();
			board.until("A9 02 02");
			board.until("A9 02 12");
		}
	}

	@Test
	public void modes() throws Exception {
		try (Board board = new Board(Board.freePort())) {
			MainActivity main = connect(board);
			// Spinner positions choose button modes. Position 2 makes btn_6 send command 03 with
			// target 0x20, which the stub takes as the whole relay byte: bit 5 alone, relay 6.
			select(main, R.id.sp_1, 2);
			select(main, R.id.sp_5, 1);
			select(main, R.id.sp_6, 2);
			touch(main, R.id.btn_6, MotionEvent.ACTION_DOWN);
			ShadowLooper.idleMainLooper();
			// Checked right after the touch, before board.until waits on anything from the board.
			assertEquals(Color.GREEN, color(main, R.id.btn_6));
			board.until("A9 20 03");
			touch(main, R.id.btn_5, MotionEvent.ACTION_DOWN);
			// Position 1 on sp_5 gives btn_5 the 02 and 12 pair for press and release.
			board.until("A9 05 02");
			touch(main, R.id.btn_5, MotionEvent.ACTION_UP);
			board.until("A9 05 12");
			// btn_1 still sends the toggle command 01 after sp_1 moved to position 2.
			touch(main, R.id.btn_1, MotionEvent.ACTION_DOWN);
			board.until("A9 01 01");
		}
	}

	// In each mode, with a delay, press sends 05 and release sends 15 once the delay has passed.
	@Test
	public void timedPress() throws Exception {
		int[][] rows = {{R.id.btn_t5, R.id.sp_5, R.id.btn_5}, {R.id.btn_t6, R.id.sp_6, R.id.btn_6},
				{R.id.btn_t7, R.id.sp_7, R.id.btn_7}};
		try (Board board = new Board(Board.freePort())) {
			MainActivity main = connect(board);
			for (int mode = 0; mode < 3; mode++) {
				// Mode 0 uses btn_5 and builds "A9 05", mode 1 "A9 06", and mode 2 "A9 07".
				String relay = "A9 0" + (5 + mode);
				setDelay(main, rows[mode][0], "1");
				select(main, rows[mode][1], mode);
				touch(main, rows[mode][2], MotionEvent.ACTION_DOWN);
				board.until(relay + " 05");
				// Taken after the press's packet arrived and before release; the release's 15 may
				// only come a full second later by the wall clock, so the wait has to pass in real
				// time.
				long released = System.currentTimeMillis();
				touch(main, rows[mode][2], MotionEvent.ACTION_UP);
				List<String> lines = board.until(relay + " 15");
				assertTrue(System.currentTimeMillis() - released >= 1000);
				// A single line means nothing else was sent between the release and its 15.
				assertEquals(lines.toString(), 1, lines.size());
			}
		}
	}

	@Test
	public void delayTime() {
		MainActivity main = start().get();
		setDelay(main, R.id.btn_t3, "3");
		assertEquals("3s", text(main, R.id.btn_t3));
		// btn_t3 is the third delay button and writes times[2].
		assertEquals(3, main.times[2]);
		setDelay(main, R.id.btn_t3, "");
		// An empty entry shows the error toast and resets the delay to 0 instead of keeping 3.
		assertEquals("Please ensure the input correct", ShadowToast.getTextOfLatestToast());
		assertEquals(0, main.times[2]);
	}

	@Test
	public void alarmVoltage() {
		MainActivity main = start().get();
		AlertDialog dialog = dialog(main, R.id.btn_allon);
		EditText first = (EditText) dialog.findViewById(R.id.first_voltage_input);
		EditText second = (EditText) dialog.findViewById(R.id.second_voltage_input);
		// The field keeps two decimals, cutting 12.345 to 12.34, and caps 30 at 24.00; the second
		// field then shows 11.95 and is disabled.
		first.setText("12.345");
		assertEquals("12.34", first.getText().toString());
		first.setText("30");
		assertEquals("24.00", first.getText().toString());
		assertEquals("11.95", second.getText().toString());
		assertFalse(second.isEnabled());
		first.setText("12.5");
		ok(dialog);
		// The same packet the board receives after setAlarmVoltage("12.5"): 1250 and 1195
		// hundredths.
		assertEquals("A9 AA 00 04 E2 04 AB 00", hex(MainActivity.voltageSend));
		// What was typed is saved in the preferences file mode under the key first, which
		// settingsKept reads back.
		assertEquals("12.5", main.getSharedPreferences("mode", 0).getString("first", null));
	}

	@Test
	public void buttonNames() {
		MainActivity main = start().get();
		AlertDialog dialog = dialog(main, R.id.btn_name_modification);
		((EditText) dialog.findViewById(R.id.change_input_name1)).setText("Pump");
		((EditText) dialog.findViewById(R.id.change_input_name2)).setText(" ");
		// name1 renames btn_5, and the blank name2 leaves btn_6 at its default ACC 2.
		ok(dialog);
		assertEquals("Pump", text(main, R.id.btn_5));
		assertEquals("ACC 2", text(main, R.id.btn_6));
	}

	@Test
	public void allOff() throws Exception {
		try (Board board = new Board(Board.freePort())) {
			MainActivity main = connect(board);
			touch(main, R.id.btn_1, MotionEvent.ACTION_DOWN);
			waitFor(() -> color(main, R.id.btn_1) == Color.GREEN);
			main.findViewById(R.id.btn_alloff).performClick();
			// All off sends command 04 with target 00, which the stub takes as every relay off.
			board.until("A9 00 04");
			waitFor(() -> color(main, R.id.btn_1) == Color.GRAY);
		}
	}

	@Test
	public void help() throws Exception {
		MainActivity main = start().get();
		main.findViewById(R.id.btn_help).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		WebView webView = (WebView) help.findViewById(R.id.webView);
		assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
		try (InputStream page = help.getAssets().open("help.html")) {
			// Also checks that the asset itself ships with the app.
			assertTrue(new String(page.readAllBytes()).contains("Connect"));
		}
	}

	@Test
	public void settingsKept() {
		ActivityController<MainActivity> controller = start();
		MainActivity main = controller.get();
		setText(main, R.id.et_ip, "127.0.0.1");
		setText(main, R.id.et_port, "9000");
		setDelay(main, R.id.btn_t2, "4");
		select(main, R.id.sp_7, 2);
		AlertDialog names = dialog(main, R.id.btn_name_modification);
		((EditText) names.findViewById(R.id.change_input_name4)).setText("Fan");
		ok(names);
		setAlarmVoltage(main, "13.1");
		// Destroying the activity and starting a fresh one shows that every setting above is
		// stored, not just held in views.
		controller.pause().stop().destroy();

		main = start().get();
		assertEquals("127.0.0.1", text(main, R.id.et_ip));
		assertEquals("9000", text(main, R.id.et_port));
		assertEquals("4s", text(main, R.id.btn_t2));
		assertEquals(2, ((Spinner) main.findViewById(R.id.sp_7)).getSelectedItemPosition());
		// name4 belongs to btn_8, just as name1 belongs to btn_5 in buttonNames.
		assertEquals("Fan", text(main, R.id.btn_8));
		AlertDialog alarm = dialog(main, R.id.btn_allon);
		assertEquals("13.1", ((EditText) alarm.findViewById(R.id.first_voltage_input)).getText().toString());
	}

	@Test
	public void reconnect() throws Exception {
		int port = Board.freePort();
		MainActivity main;
		try (Board board = new Board(port)) {
			main = connect(board);
		}
		// A new board on the same port plays the device coming back after the first board's
		// process was destroyed.
		try (Board board = new Board(port)) {
			// The first write to the closed connection draws a reset, the second fails: message 115.
			touch(main, R.id.btn_1, MotionEvent.ACTION_DOWN);
			// The pause lets the peer's reset land before the second touch writes.
			Thread.sleep(200);
			touch(main, R.id.btn_1, MotionEvent.ACTION_DOWN);
			// The app reconnects by itself: the new board receives the opening alarm packet with
			// no click on Connect, and the button still reads Disconnect.
			board.until("A9 AA 00");
			assertEquals("Disconnect", text(main, R.id.btn_connect));
		}
	}

	private static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs what onCreate and onResume posted to the main looper, so the screen is complete
		// when a test reads it.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private MainActivity connect(Board board) throws Exception {
		MainActivity main = connected = start().get();
		setText(main, R.id.et_ip, "127.0.0.1");
		setText(main, R.id.et_port, "" + board.port);
		main.findViewById(R.id.btn_connect).performClick();
		// Waits for the opening alarm packet, then for the first status frame to put the stub's
		// 12.00 V on the battery button.
		board.until("A9 AA 00");
		waitFor(() -> text(main, R.id.btn_allon).startsWith("BATTERY VOLTS 1"));
		settle();
		return main;
	}

	// RxThread reads every 100 ms and decodes only the first frame of what it read: lets the
	// board's last answers go by before the test makes it send another.
	private static void settle() throws InterruptedException {
		// 300 ms spans three of those 100 ms reads.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}

	private static void frame(MainActivity main, int... bytes) {
		// Seven bytes: 0xA9, then up to six given bytes, with any unfilled place left at 0.
		byte[] frame = new byte[7];
		frame[0] = (byte) 0xA9;
		for (int i = 0; i < bytes.length; i++) {
			frame[i + 1] = (byte) bytes[i];
		}
		// Handing the frame straight to mainHandler as message 111 tests decoding without any
		// socket.
		main.mainHandler.sendMessage(Message.obtain(main.mainHandler, 111, frame));
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog dialog(MainActivity main, int button) {
		main.findViewById(button).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void setDelay(MainActivity main, int button, String seconds) {
		AlertDialog dialog = dialog(main, button);
		((EditText) dialog.findViewById(R.id.input)).setText(seconds);
		ok(dialog);
	}

	private static void setAlarmVoltage(MainActivity main, String volts) {
		AlertDialog dialog = dialog(main, R.id.btn_allon);
		((EditText) dialog.findViewById(R.id.first_voltage_input)).setText(volts);
		ok(dialog);
	}

	private static void select(MainActivity main, int spinner, int position) {
		((Spinner) main.findViewById(spinner)).setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	private static void touch(MainActivity main, int button, int action) {
		// Dispatched as a raw touch rather than performClick, so the button sees ACTION_DOWN and
		// ACTION_UP as separate events.
		main.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	private static void setText(MainActivity main, int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static int color(MainActivity main, int id) {
		View view = main.findViewById(id);
		// Throws ClassCastException while the background is not a ColorDrawable, which is why
		// noBoardAtTheAddress waits on the type first.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF gives 0 to 255, so (byte) 0xA9 prints as A9, and bytes are joined
			// with single spaces in the form the stub prints.
			hex.append(hex.length() > 0 ? " " : "").append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}
}
