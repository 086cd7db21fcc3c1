/*
 * Stand-in for the Wi-Fi relay board (a device, not here): 8 relays, two alarm voltages and live
 * battery and AC volts, reached over TCP on 127.0.0.1 only.
 *
 * Run: java stubs/RelayBoard.java [port] [battery volts] [AC volts]   (8899, 12.60, 230.0)
 * Standard input takes "battery 11.80" or "ac 229.5", each followed by a status frame.
 * Prints "listening on 127.0.0.1:PORT", then each packet it receives as upper-case hex bytes.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RelayBoard {
    private int relays; // bit 0 is relay 1
    private int firstAlarm, secondAlarm; // hundredths of a volt, 0 = unset
    private double battery, ac;
    private OutputStream out;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8899;
        RelayBoard board = new RelayBoard();
        board.battery = args.length > 1 ? Double.parseDouble(args[1]) : 12.60;
        board.ac = args.length > 2 ? Double.parseDouble(args[2]) : 230.0;
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        Thread console = new Thread(board::readConsole);
        console.setDaemon(true);
        console.start();
        while (true) {
            try (Socket socket = server.accept()) {
                board.serve(socket);
            } catch (IOException e) {
                System.out.println("connection closed");
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        synchronized (this) {
            out = socket.getOutputStream();
        }
        byte[] packet = new byte[8];
        try {
            while (true) {
                in.readFully(packet);
                StringBuilder line = new StringBuilder();
                for (byte b : packet) {
                    line.append(line.length() > 0 ? " " : "").append(String.format("%02X", b & 0xFF));
                }
                System.out.println(line);
                synchronized (this) {
                    apply(packet);
                    sendStatus();
                }
            }
        } finally {
            synchronized (this) {
                out = null;
            }
        }
    }

    private void apply(byte[] p) {
        if ((p[0] & 0xFF) != 0xA9) {
            return;
        }
        int target = p[1] & 0xFF, command = p[2] & 0xFF;
        int bit = target >= 1 && target <= 8 ? 1 << (target - 1) : 0;
        if (target == 0xAA && command == 0x00) {
            firstAlarm = (p[3] & 0xFF) << 8 | (p[4] & 0xFF);
            secondAlarm = (p[5] & 0xFF) << 8 | (p[6] & 0xFF);
            if (p[7] == 0x01) {
                relays = 0;
            }
        } else if (command == 0x01) {
            relays ^= bit;
        } else if (command == 0x02 || command == 0x05) {
            relays |= bit;
        } else if (command == 0x12 || command == 0x15) {
            relays &= ~bit;
        } else if (command == 0x03) {
            relays = target;
        } else if (command == 0x04 && (target == 0xFF || target == 0x00)) {
            relays = target;
        }
    }

    private void sendStatus() throws IOException {
        if (out == null) {
            return;
        }
        int acTenths = (int) Math.round(ac * 10), batteryHundredths = (int) Math.round(battery * 100);
        int level = secondAlarm != 0 && batteryHundredths < secondAlarm ? 2
                : firstAlarm != 0 && batteryHundredths < firstAlarm ? 1 : 0;
        out.write(new byte[] {(byte) 0xA9, (byte) relays, (byte) (acTenths >> 8), (byte) acTenths,
                (byte) (batteryHundredths >> 8), (byte) batteryHundredths, (byte) level});
        out.flush();
    }

    private void readConsole() {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = console.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words.length != 2) {
                    continue;
                }
                synchronized (this) {
                    try {
                        if (words[0].equals("battery")) {
                            battery = Double.parseDouble(words[1]);
                        } else if (words[0].equals("ac")) {
                            ac = Double.parseDouble(words[1]);
                        } else {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("not a number: " + words[1]);
                        continue;
                    }
                    sendStatus();
                }
            }
        } catch (IOException e) {
            System.out.println("console: " + e.getMessage());
        }
    }
}
