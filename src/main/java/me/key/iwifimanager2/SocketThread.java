/*
 * Keeps one TCP connection on a thread with its own looper and reports its state to the caller's
 * handler. run() creates the static socketHandler, connects, then loops, so writes and the
 * DISCONNECT teardown both happen on this thread. RxThread polls the input, and MonitorThread
 * queues a periodic send through socketHandler. The key flag is shared by all three threads, and
 * both helper loops stop at their next check once it is cleared. Outcomes reach mainHandler as the
 * Global codes: success, failure, reconnect requests and received frames.
 */
package me.key.iwifimanager2;

import static me.key.iwifimanager2.util.Global.DISCONNECT;
import static me.key.iwifimanager2.util.Global.MY_CONNECT_FAILED;
import static me.key.iwifimanager2.util.Global.MY_CONNECT_SUCCESS;
import static me.key.iwifimanager2.util.Global.MY_RECEIVE_MESSAGE;
import static me.key.iwifimanager2.util.Global.MY_RECONNECT;
import static me.key.iwifimanager2.util.Global.SEND_MESSAGE;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

@SuppressLint("HandlerLeak")
public class SocketThread extends Thread {
    private Socket socket = null;

    private RxThread rxThread;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;

    private String ip;
    private int port;
    private SocketAddress socketAddress;
    /**
     * True while the connection should be kept; cleared by DISCONNECT or by a failed read in
     * RxThread.
     */
    private boolean key = true;

    private Handler mainHandler = null;
    /**
     * Static, so a second SocketThread replaces it, and MonitorThread and outside callers then
     * post to the newest instance's looper.
     */
    public static Handler socketHandler = null;

    public SocketThread(Handler mainHandler, String ip, int port) {
        this.mainHandler = mainHandler;
        this.ip = ip;
        this.port = port;
    }

    /**
     * Connects with a 5 second timeout. Only after a successful connect are the reader and the 30
     * second sender started. Any failure is reported as MY_CONNECT_FAILED.
     */
    void connect() {
        key = true;
        socketAddress = new InetSocketAddress(ip, port);
        socket = new Socket();
        try {
            socket.connect(socketAddress, 5 * 1000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            mainHandler.sendEmptyMessage(MY_CONNECT_SUCCESS);
            rxThread = new RxThread();
            rxThread.start();

            MonitorThread monitorThread = new MonitorThread();
            monitorThread.start();
        } catch (Exception e) {
            mainHandler.sendEmptyMessage(MY_CONNECT_FAILED);
        }
    }

    /**
     * Looper.prepare() attaches a looper to the calling thread and the no-argument Handler binds
     * to it, so this must run on this thread before Looper.loop().
     */
    void initChildHandler() {
        Looper.prepare();
        socketHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SEND_MESSAGE://发送数据
                        try {
                            // msg.obj must be a byte[]. A write failure asks the main side to
                            // reconnect but leaves the looper running.
                            outputStream.write((byte[]) msg.obj);
                            outputStream.flush();
                        } catch (IOException e) {
                            mainHandler.sendEmptyMessage(MY_RECONNECT);
                        }
                        break;
                    case DISCONNECT://断开
                        try {
                            // Cleared first so that RxThread and MonitorThread leave their loops
                            // on their next check.
                            key = false;
                            inputStream.close();
                            outputStream.close();
                            socket.close();
                            // A requested disconnect is reported with the same code as a failed
                            // connect, and it is skipped if any close throws.
                            mainHandler.sendEmptyMessage(MY_CONNECT_FAILED);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Runs even when a close threw, ending Looper.loop() in run() so the
                        // thread finishes.
                        socketHandler.getLooper().quit();
                        break;
                }
            }
        };
    }

    @Override
    public void run() {
        // socketHandler exists before connect() starts MonitorThread and reports
        // MY_CONNECT_SUCCESS, and also when connect() failed.
        initChildHandler();
        connect();
        // Blocks here until the looper is quit by DISCONNECT.
        Looper.loop();
    }

    /**
     * 定时发送数据
     */
    private class MonitorThread extends Thread {
        /**
         * Every 30 seconds, queues MainActivity.voltageSend for writing on the socket thread. Any
         * exception sends DISCONNECT and ends the loop, and so does a cleared key.
         */
        @Override
        public void run() {
            boolean isMonitor = true;

            while (isMonitor && key) {
                try {

                    Message msg = SocketThread.socketHandler.obtainMessage(SEND_MESSAGE);
                    // The message carries the array that voltageSend referenced when it was
                    // queued. Its bytes are read only when the socket thread writes them.
                    msg.obj = MainActivity.voltageSend;

                    SocketThread.socketHandler.sendMessage(msg);
                } catch (Exception e) {
                    isMonitor = false;
                    if (SocketThread.socketHandler != null)
                        SocketThread.socketHandler.sendEmptyMessage(DISCONNECT);
                }
                try {
                    sleep(30 * 1000);
                } catch (Exception e) {
                    isMonitor = false;
                    if (SocketThread.socketHandler != null)
                        SocketThread.socketHandler.sendEmptyMessage(DISCONNECT);
                }
            }
            super.run();
        }
    }

    /**
     * 接受数据
     */
    public class RxThread extends Thread {
        @Override
        public void run() {

            // Polls every 100 ms. Reading only available() bytes keeps read() from blocking, so a
            // cleared key is noticed. Until a whole 7-byte frame is there, the buffer is empty and
            // nothing is posted. A failed read asks once for a reconnect and ends the loop.
            while (key) {
                try {
                    int available = inputStream.available();
                    // With 5 bytes available a zero-length array is used, so read() consumes
                    // nothing and the bytes wait for a later poll. With 12 available, a 12-byte
                    // buffer is used, so two frames can arrive as one message.
                    byte[] buffer = new byte[available < 7 ? 0 : available];
                    inputStream.read(buffer);
                    if (buffer.length > 0) {
                        StringBuffer read2 = new StringBuffer();
                        for (int i = 0; i < buffer.length; i++) {
                            read2.append(",0x");
                            // The char cast turns a negative byte into a large value: -128 becomes
                            // 0xff80 and is logged as "ff80".
                            read2.append(Integer.toHexString((char) buffer[i]));
                            // Only the second byte is kept, as 0..255; & 0xff undoes sign
                            // extension, so byte -1 gives 255. It is assigned the same value on
                            // every pass.
                            MainActivity.receivedata = buffer[1] & 0xff;
                        }
                        Log.e("tag", "read = " + read2);
                        Message msg = mainHandler.obtainMessage(MY_RECEIVE_MESSAGE);
                        // Each pass allocates a new array, so the receiver owns this one.
                        msg.obj = buffer;
                        mainHandler.sendMessage(msg);

                    }

                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt only asks for a reconnect; the loop keeps polling.
                        mainHandler.sendEmptyMessage(MY_RECONNECT);
                    }


                } catch (IOException e) {
                    mainHandler.sendEmptyMessage(MY_RECONNECT);
                    // Clearing key ends this loop, and MonitorThread's loop at its next check.
                    key = false;
                }
            }

            try {
                // isConnected() reports whether the socket was ever connected, so this also runs
                // after DISCONNECT has already closed it. Closing an already closed Socket has no
                // effect.
                if (socket.isConnected()) {
                    socket.close();
                }
            } catch (IOException e) {
                mainHandler.sendEmptyMessage(MY_RECONNECT);
            }

        }
    }

    /**
     * Each hex digit becomes four bits. Padding with "0000" and keeping the last four keeps the
     * leading zeros, so "a3" gives "10100011". Null or odd-length input returns null, and a
     * non-hex character throws NumberFormatException.
     */
    public String hexString2binaryString(String hexString) {
        if (hexString == null || hexString.length() % 2 != 0)
            return null;
        String bString = "", tmp;
        for (int i = 0; i < hexString.length(); i++) {
            tmp = "0000"
                    + Integer.toBinaryString(Integer.parseInt(hexString
                    .substring(i, i + 1), 16));
            bString += tmp.substring(tmp.length() - 4);
        }
        return bString;
    }

}
