/*
 * Keeps at most one worker thread at a time, and each one owns one socket: an accept thread waits
 * on a server socket, a connect thread dials a device, and a connected thread reads the open link.
 * Every new phase first calls cancelAll, which closes the old sockets and so ends the old thread's
 * blocking call. The threads report back through connected() and failed(), which compare the
 * calling thread with the current fields, so a thread that has been replaced stays silent. State
 * changes and these callbacks synchronize on the service, and failures fall back to listening.
 */
package key.mouse.bluetooth.bluetoothmousekey.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Keeps one RFCOMM link to the computer: listens for an incoming connection, or connects to a
 * device, then carries the bytes both ways. It tells the Handler: what 1 is a state change with the
 * state in arg1, 2 is a read, 3 is a write, 4 is the device name and 5 is a toast text.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final String NAME = "BluetoothMouseKey";
    // The Serial Port Profile, for the secure and insecure sockets alike
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * These values go out as arg1 of message 1, so a Handler can compare that arg1 with these
     * constants.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * Written only under the service's lock, and getState and write read it under the same lock.
     */
    private int mState = STATE_NONE;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * The caller holds the lock, so state messages reach the Handler in the order the states were
     * set.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * The Bundle carries a single string, for example key "toast" with what 5 or key "device_name"
     * with what 4.
     */
    private void send(int what, String key, String value) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Ends any connection, then listens for one incoming connection.
     */
    public synchronized void start() {
        // Closing the old sockets ends any blocked accept, connect or read, and the callbacks of
        // those threads then find that they are no longer current.
        cancelAll();
        setState(STATE_LISTEN);
        // If the server socket cannot be opened, the state has already become listen and the
        // failure is only logged.
        try {
            mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID));
            mAcceptThread.start();
        } catch (IOException e) {
            Log.e(TAG, "listen() failed", e);
        }
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelAll();
        try {
            BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(MY_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            mConnectThread = new ConnectThread(socket, device);
        } catch (IOException e) {
            Log.e(TAG, "create() failed", e);
            // Going back to listening leaves the service in a usable state after the socket could
            // not be created.
            send(5, "toast", "Unable to connect device");
            start();
            return;
        }
        // The state turns to connecting only once a socket exists for the thread.
        setState(STATE_CONNECTING);
        mConnectThread.start();
    }

    /**
     * Takes over the socket that a listening or connecting thread opened, unless that thread was
     * ended meanwhile.
     */
    private synchronized void connected(LinkThread from, BluetoothSocket socket, BluetoothDevice device) {
        // A thread that was replaced, or ended by stop, finished its accept or connect too late.
        // Its socket is closed here because no thread will own it.
        if (from != mAcceptThread && from != mConnectThread) {
            close(socket);
            return;
        }
        // Clearing this field first keeps cancelAll from closing the socket that the connected
        // thread is about to use. An accept thread owns only the server socket, which is closed,
        // so no second link is accepted.
        if (from == mConnectThread) {
            mConnectThread = null; // its socket goes on
        }
        cancelAll();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        send(4, "device_name", device.getName());
        setState(STATE_CONNECTED);
    }

    /**
     * A connect failed or a link broke: tells the user and listens again, unless the thread was
     * ended on purpose.
     */
    private synchronized void failed(LinkThread from, String text) {
        // A thread whose socket cancelAll closed also lands here. Ignoring it keeps a deliberate
        // stop or a restart from toasting and listening again.
        if (from != mConnectThread && from != mConnectedThread) {
            return;
        }
        send(5, "toast", text);
        start();
    }

    /**
     * Writes on the caller's thread while connected.
     */
    public void write(byte[] out) {
        ConnectedThread thread;
        // The lock is held only while the state and thread are read. The write itself runs outside
        // the lock, so a blocking write does not hold up the callbacks or state changes.
        synchronized (this) {
            // Outside the connected state, the bytes are dropped without any message.
            if (mState != STATE_CONNECTED) {
                return;
            }
            thread = mConnectedThread;
        }
        thread.write(out);
    }

    public synchronized void stop() {
        cancelAll();
        setState(STATE_NONE);
    }

    private void cancelAll() {
        // Closing a thread's socket is the only way to end that thread: its blocked call throws,
        // and its callback sees that it is no longer current.
        for (LinkThread thread : new LinkThread[]{mAcceptThread, mConnectThread, mConnectedThread}) {
            if (thread != null) {
                close(thread.mCloseable);
            }
        }
        mAcceptThread = null;
        mConnectThread = null;
        mConnectedThread = null;
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "close() failed", e);
        }
    }

    /**
     * A thread that works on one socket, and is ended by closing it.
     */
    private abstract static class LinkThread extends Thread {
        final Closeable mCloseable;

        LinkThread(Closeable closeable) {
            mCloseable = closeable;
        }
    }

    private class AcceptThread extends LinkThread {
        AcceptThread(BluetoothServerSocket serverSocket) {
            super(serverSocket);
        }

        @Override
        public void run() {
            try {
                // Accepts a single incoming link and then ends. connected() decides whether the
                // socket is kept.
                BluetoothSocket socket = ((BluetoothServerSocket) mCloseable).accept();
                connected(this, socket, socket.getRemoteDevice());
            } catch (IOException e) {
                // This is also how the thread normally ends, when cancelAll closes the server
                // socket.
                Log.d(TAG, "accept() ended", e);
            }
        }
    }

    private class ConnectThread extends LinkThread {
        private final BluetoothDevice mDevice;

        ConnectThread(BluetoothSocket socket, BluetoothDevice device) {
            super(socket);
            mDevice = device;
        }

        @Override
        public void run() {
            // Discovery slows a connection down
            mAdapter.cancelDiscovery();
            BluetoothSocket socket = (BluetoothSocket) mCloseable;
            try {
                socket.connect();
            } catch (IOException e) {
                failed(this, "Unable to connect device");
                return;
            }
            // Reached only after connect() returned without an exception.
            connected(this, socket, mDevice);
        }
    }

    private class ConnectedThread extends LinkThread {
        ConnectedThread(BluetoothSocket socket) {
            super(socket);
        }

        @Override
        public void run() {
            try {
                InputStream in = ((BluetoothSocket) mCloseable).getInputStream();
                while (true) {
                    // A fresh buffer is used for each read because the array goes to the Handler
                    // as the message object and is read there later. A shared array would be
                    // overwritten by the next read.
                    byte[] buffer = new byte[1024];
                    int bytes = in.read(buffer);
                    // -1 means the peer closed the stream, and this is treated like a read error
                    // below.
                    if (bytes == -1) {
                        break;
                    }
                    // Message 2 has the byte count in arg1 and the buffer in obj, and only the
                    // first arg1 bytes are valid. For example, "hi!" gives arg1 3.
                    mHandler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
                }
            } catch (IOException e) {
                Log.d(TAG, "read() ended", e);
            }
            // Reached at end of stream or on an error, including the error that cancelAll causes.
            // failed() ignores that case.
            failed(this, "Device connection was lost");
        }

        void write(byte[] buffer) {
            try {
                ((BluetoothSocket) mCloseable).getOutputStream().write(buffer);
                // Message 3 echoes the bytes, and it is sent only after the write succeeded.
                mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write() failed", e);
            }
        }
    }
}
