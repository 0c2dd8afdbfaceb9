/*
 * Picks unicast or multicast streaming and runs the matching receiver, passing its connect and
 * error events to a ConnectionListener. It also registers itself for the AMP_CHANGED broadcast
 * and, while connected, restarts the stream on it. The multicast listener recovers from trouble: a
 * timeout rebuilds the multicast receiver, and multicast being unavailable switches the mode to
 * unicast for this client. The connected flag is set and cleared only by the receiver callbacks.
 */
package net.meltetia.nscore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import net.meltetia.nscore.exception.SetupException;

public class StreamingClient extends BroadcastReceiver {

    public interface ConnectionListener {

        public void onError(Exception e);

        public void onConnected();
    }

    Context context;

    boolean multicastEnabled = false;

    boolean connected = false;

    String host;
    String group;
    String port;

    UnicastReceiver unicastClient;
    MulticastReceiver multicastClient;
    ConnectionListener listener;

    StreamingClient(Context context, String host, String group, String port) {
        this.context = context;
        // The mode is fixed here from NsUtils.isReady() and changes later only when multicast is
        // reported unavailable.
        this.multicastEnabled = NsUtils.isReady();

        this.host = host;
        this.group = group;
        this.port = port;
    }

    /**
     * setListener() must be called first, as listener has no default. With any empty or null field
     * it reports a SetupException and returns before registering the broadcast receiver.
     */
    public void start() {
        if (host == null || host.isEmpty() || group == null || group.isEmpty() || port == null || port.isEmpty()) {
            listener.onError(new SetupException("서버 접속 정보가 올바르지 않음"));
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.meltetia.nscore.AMP_CHANGED");

        // Registered on every start() and unregistered by stop(), which keeps the restart in
        // onReceive balanced.
        this.context.registerReceiver(this, intentFilter);

        if(!this.multicastEnabled){
            System.out.println("N-Sound Streaming by Unicast");

            unicastClient = new UnicastReceiver(this.context, this.host);
            unicastClient.setListener(unicastListener);
            unicastClient.start();
        }else{
            System.out.println("N-Sound Streaming by Multicast");

            multicastClient = new MulticastReceiver(this.context, this.group, this.port);
            multicastClient.setListener(multicastListener);
            multicastClient.start();
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Unregistering when not registered, as after an early return from start(), throws; it is
     * caught so the active receiver is still stopped.
     */
    public void stop(){

        try{
            this.context.unregisterReceiver(this);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(!this.multicastEnabled){ //if unicast mode, stop unicast socket receiver
            if(this.unicastClient != null){
                this.unicastClient.stop();
            }
            this.unicastClient = null;
        }else{ // if multicast mode, stop multicast socket receiver
            if(this.multicastClient != null){
                this.multicastClient.stop();
            }
            this.multicastClient = null;
        }
    }

    /**
     * Only AMP_CHANGED is registered; if a stream is up, stop() and start() build a fresh receiver
     * in the current mode.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("net.meltetia.nscore.AMP_CHANGED")){
            if(connected == true){
                this.stop();
                this.start();
            }
        }
    }

    UnicastReceiver.UnicastListener unicastListener = new UnicastReceiver.UnicastListener() {
        @Override
        public void onConnected() {
            connected = true;

            listener.onConnected();
        }

        @Override
        public void onError(Exception e) {
            connected = false;

            listener.onError(e);
        }
    };

    MulticastReceiver.MulticastListener multicastListener = new MulticastReceiver.MulticastListener() {
        @Override
        public void onConnected() {
            connected = true;

            listener.onConnected();
        }

        @Override
        public void onError(Exception e) {
            connected = false;

            listener.onError(e);

            stop();
        }

        // A MulticastReceiver runs its thread only once, so a retry makes a new instance with the
        // same group and port rather than restarting the old one.
        @Override
        public void onMulticastTimedOut() {
            if (multicastClient != null) {
                System.out.println("onMulticastTimedOut() : Retry connect to Multicast");
                multicastClient.stop();

                multicastClient = new MulticastReceiver(context, group, port);
                multicastClient.setListener(multicastListener);
                multicastClient.start();
            } else {
                System.out.println("onMulticastTimedOut() : mNSSocketMulticast is null. Try to disconnect.");
                listener.onError(new Exception("onMulticastTimedOut(), but mNSSocketMulticast is null. Try to disconnect."));

                connected = false;
                stop();
            }
        }

        // Clearing multicastEnabled makes later stop() and start() calls, including restarts from
        // onReceive, use the unicast receiver created here.
        @Override
        public void onMulticastUnavailable(String cause) {
            System.out.println("Multicast Unable. cause : " + cause);

            multicastEnabled = false;

            System.out.println("N-Sound Streaming by Unicast");

            unicastClient = new UnicastReceiver(context, host);
            unicastClient.setListener(new UnicastReceiver.UnicastListener() {
                @Override
                public void onConnected() {
                    connected = true;

                    listener.onConnected();
                }

                @Override
                public void onError(Exception e) {
                    connected = false;

                    listener.onError(e);
                }
            });
            unicastClient.start();
        }
    };
}
