/*
 * Finds servers on the local network by sending one UDP broadcast and collecting the replies on a
 * background thread. Each reply's text goes to onResponse(); the search ends when no reply arrives
 * for timeoutMillis, and then onSearchEnded() runs, after onError() if another exception ended it.
 */
package net.meltetia.nscore;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class NSSearcher {

    private Context context;

    private static String logTag = "NSSearch";

    private int searchPort = 8509;
    private String searchMessage = "UBI-NSOUND";

    private int timeoutMillis = 2000;

    public NSSearcher(Context context) {
        this.context = context;
    }

    private InetAddress getBroadcastAddress() throws UnknownHostException {

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo packs the address with the first octet in the lowest byte, so shifting by k*8
        // for k = 0..3 yields the octets in order.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

        return InetAddress.getByAddress(quads);
    }

    public void search() {
        Thread searcherThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Lifts StrictMode limits for this worker thread only.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                DatagramSocket sock = null;
                try {
                    sock = new DatagramSocket();
                    sock.setBroadcast(true);
                    sock.setSoTimeout(timeoutMillis);

                    byte[] msg = searchMessage.getBytes();
                    DatagramPacket packet = new DatagramPacket(msg, msg.length, getBroadcastAddress(), searchPort);
                    sock.send(packet);

                    byte[] buf = new byte[2048];
                    packet = new DatagramPacket(buf, buf.length);

                    // Keeps reading replies until the 2000 ms timeout throws
                    // SocketTimeoutException, the normal way a search ends.
                    while (true) {
                        sock.receive(packet);

                        listener.onResponse(new String(buf, 0, packet.getLength()));

                    }

                } catch (SocketTimeoutException e) {
                    // socket timed out
                    listener.onSearchEnded();
                } catch (Exception e) {
                    // socket error handling
                    listener.onError(e.getMessage());

                    listener.onSearchEnded();
                } finally {
                    if (sock != null)
                        sock.close();
                }

                Thread.currentThread().interrupt();
            }
        });
        searcherThread.start();
    }

    /**
     * Default no-op listener so search() can run before setListener() is called.
     */
    SearchListener listener = new SearchListener() {
        @Override
        public void onResponse(String msg) {

        }

        @Override
        public void onError(String msg) {

        }

        @Override
        public void onSearchEnded() {

        }
    };

    public interface SearchListener {
        public void onResponse(String msg);

        public void onError(String msg);

        public void onSearchEnded();
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }
}
