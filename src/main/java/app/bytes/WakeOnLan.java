/*
 * Sends Wake-on-LAN magic packets over UDP. wake normalises the MAC text, parses it into six
 * bytes, builds the packet, and picks either a subnet broadcast address or 255.255.255.255. It
 * then hands off to sendRepeatedly, which sends the packet five times at 100 ms intervals on a
 * background thread. wake returns before the sends finish, and every error is printed rather than
 * thrown.
 */
package app.bytes;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class WakeOnLan {

    private static String broadcastAddress(String orgAddress, String netmask) throws UnknownHostException {
        byte[] ip = InetAddress.getByName(orgAddress).getAddress();
        byte[] mask = InetAddress.getByName(netmask).getAddress();

        byte[] broadcastBytes = new byte[ip.length];

        for (int i = 0; i < ip.length; i++) {
            broadcastBytes[i] = (byte) (ip[i] | ~mask[i]);
        }
        InetAddress broadcast = InetAddress.getByAddress(broadcastBytes);
        return broadcast.getHostAddress();
    }

    /**
     * Six 0xFF bytes followed by sixteen copies of the MAC, so a 6-byte MAC gives a 102-byte
     * packet.
     */
    private static byte[] buildMagicPacket(byte[] mac) {

        final byte[] packetData = new byte[6 + 16 * mac.length];
        for (int i = 0; i < 6; i++) {
            packetData[i] = (byte) 0xFF;
        }
        int offset = 6;
        for (int i = 0; i < 16; i++) {
            System.arraycopy(mac, 0, packetData, offset, mac.length);
            offset += mac.length;
        }
        return packetData;
    }

    /**
     * Reads exactly the first six colon-separated hex groups and ignores any extras. Fewer than
     * six groups throw ArrayIndexOutOfBoundsException, which wake catches.
     */
    private static byte[] macToBytes(String macStr) {
        String[] hex = macStr.split(":");

        final byte[] macBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(hex[i], 16);
        }

        return macBytes;
    }

    /**
     * Uses the subnet broadcast address only when both the IP address and the netmask are given;
     * otherwise it uses the limited broadcast address.
     */
    private static InetAddress resolveBroadcastAddress(String ipAddress, String netmask) throws UnknownHostException {

        InetAddress address = null;

        if (ipAddress != null && netmask != null) {
            String subNetwork = broadcastAddress(ipAddress, netmask);
            address = InetAddress.getByName(subNetwork);
        } else {
            address = InetAddress.getByName("255.255.255.255");
        }
        return address;
    }

    /**
     * Dashes become colons. Text with no separators gets a colon after every second character, so
     * "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF".
     */
    private static String normalizeMac(String macAddress) {
        macAddress = macAddress.toUpperCase();
        macAddress = macAddress.replace("-", ":");
        if (!macAddress.contains(":")) {
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < macAddress.length(); i++) {
                builder.append(macAddress.charAt(i));
                if (i % 2 == 1 && i != macAddress.length() - 1) {
                    builder.append(":");
                }
            }
            macAddress = builder.toString();
        }
        return macAddress;
    }

    /**
     * Opens a new broadcast-enabled socket for each send and closes it afterwards. Failures are
     * printed, and later sends still run.
     */
    private static void sendPacket(byte[] patternPacket, InetAddress address, int port) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            DatagramPacket packet = new DatagramPacket(patternPacket, patternPacket.length, address, port);
            socket.send(packet);
            System.out.println("Sent WOL packet to " + address.getHostAddress());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty MAC returns silently. A port of zero or less falls back to 9.
     */
    public static void wake(String mac, String ipAddress, String netmask, int port) {
        if (mac == null || mac.isEmpty()) {
            return;
        }
        try {
            mac = normalizeMac(mac);
            byte[] patternPacket = buildMagicPacket(macToBytes(mac));

            InetAddress address = resolveBroadcastAddress(ipAddress, netmask);

            if (port <= 0) {
                port = 9;
            }

            sendRepeatedly(patternPacket, address, port);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first run executes at once, and each run schedules itself again 100 ms later. That gives
     * sends at about 0, 100, 200, 300 and 400 ms, and the sixth run shuts the executor down. The
     * executor has a single thread, so only one thread ever updates the sent counter.
     */
    private static void sendRepeatedly(byte[] patternPacket, InetAddress address, int port) {
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(new Runnable() {
            int sent = 0;

            @Override
            public void run() {
                if (sent >= 5) {
                    executor.shutdown();
                } else {
                    sent += 1;
                    sendPacket(patternPacket, address, port);
                    executor.schedule(this, 100, TimeUnit.MILLISECONDS);
                }

            }
        });
    }
}
