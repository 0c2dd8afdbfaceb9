/*
 * Receives audio datagrams from a multicast group and queues them for playback, reporting progress
 * through a MulticastListener. start() takes a Wi-Fi multicast lock, opens and joins the socket,
 * then starts the one receive thread built in the constructor. That thread starts an AudioPlayer
 * on a fresh queue, copies each datagram into that queue and records in default SharedPreferences
 * that multicast has worked on this device. When receiving ends, it sorts the cause into a
 * listener callback, then stops the player and calls stop(), which releases the lock and closes
 * the socket.
 */
package net.meltetia.nscore;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MulticastReceiver {
    private static String logTag = "Socket";

    private Context context;
    private String group;
    private int port;

    private MulticastSocket multicastSocket = null;
    private DatagramPacket packet = null;
    private BufferedReader reader = null;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Created anew by startPump() for each run and shared between the receive thread, which adds
     * to it, and the AudioPlayer it is handed to; the thread clears and nulls it on exit.
     */
    private ConcurrentLinkedQueue<byte[]> queue = null;

    private Thread thread;

    /**
     * Acquired in start() and released and nulled in stop(), so a second stop() leaves the lock
     * alone.
     */
    WifiManager.MulticastLock multicastLock;
    private AudioPlayer pump;

    private void initPreferences(Context context) {
        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        this.editor = this.preferences.edit();
    }

    private void startPump() {
        queue = new ConcurrentLinkedQueue<byte[]>();
        this.pump = new AudioPlayer(context, queue);
        this.pump.start();
    }

    private void stopPump() {
        if (this.pump != null)
            this.pump.stop();
    }

    /**
     * The port arrives as text and is parsed here, so a non-numeric port throws
     * NumberFormatException from the constructor; the thread is only built here and runs once
     * start() succeeds.
     */
    MulticastReceiver(Context context, String group, String port) {
        this.context = context;

        initPreferences(context);
        this.group = group;
        this.port = Integer.parseInt(port);

        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("N-Sound multicastUDPThread");
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    System.out.println(logTag + " multicastUDPThread :: UDP Thread Connected.");

                    listener.onConnected();

                    startPump();

                    // The loop rarely ends through this check: receive() blocks, and the thread
                    // usually leaves by the 1 s socket timeout or by stop() closing the socket.
                    while (!Thread.currentThread().isInterrupted()) {
                        multicastSocket.receive(packet);

                        byte[] data = new byte[packet.getLength()];

                        // copy the received bytes out of the reused packet buffer
                        System.arraycopy(packet.getData(), 0, data, 0, packet.getLength());

                        synchronized (queue) {
                            queue.add(data);
                        }

                        // The flag is written only on the first packet while it is still false,
                        // and it stays in preferences across runs, so later timeouts count as a
                        // lost stream rather than missing multicast support.
                        if(preferences.getBoolean("DEVICE_SUPPORT_MULTICAST", false) == false)
                        {
                            editor.putBoolean("DEVICE_SUPPORT_MULTICAST", true);
                            editor.commit();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    System.out.println(logTag + " multicastUDPThread :: " + e.toString());

                    // Timeouts are sorted by the persisted flag and the exception text: if
                    // multicast has worked before, report a timeout so the caller can retry; if
                    // the text shows no datagram ever arrived, report multicast as unavailable;
                    // otherwise report a general error.
                    try{
                        String print = null;
                        if(e.getCause() != null) {
                            print = e.getCause().toString();
                        }
                        else{
                            print = e.toString();
                        }

                        System.out.println(print);

                        System.out.println(preferences.getBoolean("DEVICE_SUPPORT_MULTICAST", false));

                        if(preferences.getBoolean("DEVICE_SUPPORT_MULTICAST", false) == true) {
                            listener.onMulticastTimedOut();
                        }
                        else if (print != null && (print.contains("recvfrom failed: EAGAIN (Try again)")
                                || print.contains("java.net.SocketTimeoutException: Receive timed out"))) {
                            listener.onMulticastUnavailable(print);
                        } else {
                            listener.onError(e);
                        }
                    }catch(Exception ee){
                        ee.printStackTrace();
                    }
                } catch (Exception e) {
                    System.out.println(logTag + " multicastUDPThread :: " + e.toString());

                    // An exception with a null message is only printed; "Socket closed" is the
                    // expected result of stop() closing the socket under receive().
                    if (e.getMessage() != null) {
                        switch (e.getMessage()) {
                            case "Socket closed": // socket closed by stop(), nothing to report
                                break;
                            default:
                                listener.onError(e);
                                break;
                        }
                    }
                }
                finally {
                    // Runs on every exit path, so the player is stopped and the lock and socket
                    // are released even after a callback has run.
                    stopPump();

                    stop();
                }

                // The null check matters because the queue only exists once startPump() has run.
                if (queue != null) {
                    queue.clear();
                    queue = null;
                }

                Thread.currentThread().interrupt();
            }});
    }

    /**
     * The receive thread can be started only once, so each instance runs one session; a new
     * receiver is needed to reconnect. Any failure opening or joining the socket goes to onError
     * and the thread is not started.
     */
    public void start() {
        WifiManager wifi = (WifiManager) this.context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("multicastLock");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        try {
            this.multicastSocket = new MulticastSocket(this.port);
            this.multicastSocket
                    .joinGroup(InetAddress.getByName(this.group));

            // With a 1000 ms timeout, one second without a datagram ends the session through the
            // SocketTimeoutException branch.
            this.multicastSocket
                    .setSoTimeout(1000);

            byte[] buf = new byte[2048];
            this.packet = new DatagramPacket(buf, buf.length);

            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(logTag + " multicastUDPThread :: " + e.toString());

            listener.onError(e);
        }
    }

    public void setListener(MulticastListener listener) {
        this.listener = listener;
    }

    /**
     * Called from outside and from the receive thread's finally block; the null checks make a
     * repeat call release nothing twice.
     */
    public void stop() {

        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }

        try {
            thread.interrupt();

            if (multicastSocket != null) {
                // Closing the socket wakes a blocked receive() with a "Socket closed" exception,
                // which the thread ignores.
                multicastSocket.close();
                multicastSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    interface MulticastListener {
        void onError(Exception e);

        void onConnected();

        void onMulticastTimedOut();

        void onMulticastUnavailable(String cause);
    }

    /**
     * Default no-op listener, so callbacks need no null check before setListener() is called.
     */
    MulticastListener listener = new MulticastListener() {
        @Override
        public void onError(Exception e) {

        }

        @Override
        public void onMulticastUnavailable(String cause){

        }

        @Override
        public void onMulticastTimedOut() {

        }

        @Override
        public void onConnected() {

        }
    };
}
