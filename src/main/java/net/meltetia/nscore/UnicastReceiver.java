/*
 * Streams audio from one server over unicast: a TCP control connection is opened first, and once
 * it is connected a UDP socket receives the audio datagrams. The TCP thread connects, opens the
 * UDP socket, starts an AudioPlayer on a fresh queue, starts the UDP thread, then reads KEY=VALUE
 * lines until the server closes the stream. The UDP thread copies each datagram into the queue.
 * Both threads end through stop(), which closes both sockets, so either thread closing down also
 * ends the other's blocking read.
 */
package net.meltetia.nscore;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UnicastReceiver {

    private static String logTag = "Socket";

    private Context context;
    private String host;

    private Socket tcpSocket = null;
    private DatagramSocket udpSocket = null;
    private DatagramPacket packet = null;
    private BufferedReader reader = null;

    private int tcpPort;
    private int udpPort;

    private ConcurrentLinkedQueue<byte[]> queue = null;

    private AudioPlayer pump;

    private Thread tcpThread;
    private Thread udpThread;

    /**
     * Both threads are built here but only the TCP thread is started by start(); the UDP thread is
     * started by the TCP thread once its socket and queue exist.
     */
    UnicastReceiver(Context context, String host) {
        this.context = context;
        this.host = host;

        this.tcpPort = 8507;
        this.udpPort = 1234;

        this.tcpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("N-Sound tcpThread");
                tcpSocket = new Socket();

                try {
                    // Waits at most 2000 ms for the TCP connection; a timeout or refusal lands in
                    // the IOException handler.
                    tcpSocket.connect(new InetSocketAddress(host, tcpPort), 2000);
                    reader = new BufferedReader(new InputStreamReader(tcpSocket.getInputStream(), "UTF-8"));

                    if (tcpSocket.isConnected()) {
                        System.out.println(logTag + " tcpThread :: TCP Thread Connected.");
                        // Binds the fixed local UDP port; if it is already bound this throws and
                        // is handled like a connection failure.
                        udpSocket = new DatagramSocket(udpPort);
                        udpSocket.setSoTimeout(2000);

                        byte[] buf = new byte[2048];
                        packet = new DatagramPacket(buf, buf.length);

                        startPump();

                        // The UDP thread must start after udpSocket, packet and queue are set,
                        // because it uses all three without null checks.
                        udpThread.start();

                        while (true) {
                            String line = reader.readLine(); // read from server

                            if (line == null)
                                break;

                            // Each control line is split on "=": token[0] holds the key and
                            // token[1] the value.
                            String[] token = line.split("=");

                            if (token[0].contains("CONTENTS_UPDATE")) {
                                // content updates are ignored
                            } else if (token[0].contains("UPDATE_TIME")) {
                                try {
                                    Integer.parseInt(token[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (token[0].contains("ERROR")) {
                                if (token[1].equals("OVER_CLIENT_NUM")) {
                                }
                            }
                        }
                        // The server ended the stream, so the audio stops here; the UDP timeout
                        // that follows reports it.
                        stopPump();
                    }
                } catch (IOException e) {
                    // On a connect or read failure: report it, stop playback and UDP receiving,
                    // then close both sockets. A socket closed by stop() is no failure.
                    System.out.println(logTag + " tcpThread :: " + e.toString());

                    if (!"Socket closed".equals(e.getMessage()))
                        listener.onError(e);

                    stopPump();

                    if (udpThread != null)
                        udpThread.interrupt();

                    stop();
                }
            }
        });

        this.udpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("N-Sound unicastUDPThread");
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    System.out.println(logTag + " unicastUDPThread :: UDP Thread Connected.");

                    listener.onConnected();

                    // receive() blocks for at most 2000 ms; the thread normally leaves by that
                    // timeout or by stop() closing the socket.
                    while (!Thread.currentThread().isInterrupted()) {
                        udpSocket.receive(packet);

                        byte[] data = new byte[packet.getLength()];

                        // copy the received bytes out of the reused packet buffer
                        System.arraycopy(packet.getData(), 0, data, 0, packet.getLength());

                        synchronized (queue) {
                            queue.add(data);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // Two seconds without audio, including after the server has closed the TCP
                    // stream, is reported as an error.
                    System.out.println(logTag + " unicastUDPThread :: " + e.toString());

                    listener.onError(e);
                } catch (Exception e) {
                    System.out.println(logTag + " unicastUDPThread :: " + e.toString());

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
                    // Closing both sockets here also makes the TCP thread's readLine() fail with
                    // "Socket closed", which it does not report.
                    stop();
                }

                // The queue is cleared and dropped only after the sockets are closed.
                queue.clear();
                queue = null;
            }});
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
     * A Thread can be started only once, so a second call throws IllegalThreadStateException;
     * reconnecting needs a new UnicastReceiver.
     */
    public void start() {
            this.tcpThread.start();
    }

    public void setListener(UnicastListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized because both threads and the owner call it; each socket is closed once and
     * nulled, so later calls close nothing.
     */
    public synchronized void stop() {
        try {
            if (tcpSocket != null) {
                tcpSocket.close();
                tcpSocket = null;
            }

            if (udpSocket != null) {
                udpSocket.close();
                udpSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    interface UnicastListener {
        void onError(Exception e);

        void onConnected();
    }


    /**
     * Default no-op listener so the threads can report before setListener() is called.
     */
    UnicastListener listener = new UnicastListener() {

        @Override
        public void onError(Exception e) {

        }

        @Override
        public void onConnected() {

        }
    };

}
