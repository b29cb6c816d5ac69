package key.mouse.bluetooth.bluetoothmousekey.ui.activity;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import key.mouse.bluetooth.bluetoothmousekey.R;
import key.mouse.bluetooth.bluetoothmousekey.utils.BluetoothChatService;

/**
 * Screen that drives a remote peer over BluetoothChatService. Every button sends a short text
 * command, such as "KeyAction-5" or "MouseAction-Left", and sendMessage adds the "<!MSG>"
 * terminator before writing it.
 */
public class ConnectedActivity extends AppCompatActivity {
    /**
     * Name of the connected device
     */
    private String mConnectedDeviceName = null;
    /**
     * String buffer for outgoing messages
     */
    private StringBuffer mOutStringBuffer;
    /**
     * Local Bluetooth adapter
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Member object for the chat services
     */
    private BluetoothChatService mChatService = null;
    private EditText mEditText;
    private static final String TAG = "BluetoothChatFragment";
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    private int mType;
    private String mAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }
        // A missing extra gives -1, so the delayed task below then matches neither case and does
        // not connect.
        mType = getIntent().getIntExtra("TypeOfConn", -1);
        mAddress = getIntent().getStringExtra("BlueAddress");

        Handler handler = new Handler();
        // This runs one second later, after onStart has had the chance to create mChatService
        // through setupChat; without it, connectDevice shows the not-connected toast. Type 1
        // connects with a secure socket, type 2 with an insecure one, and any other value does
        // nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (mType) {
                    case 1:
                        connectDevice(mAddress, true);
                        break;
                    case 2:
                        connectDevice(mAddress, false);
                        break;
                }
            }
        }, 1000);
        Log.d("Blut", mType + "    " + mAddress);
        initView();

        WebView wv = findViewById(R.id.bannerWeb);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setBackgroundColor(0x00000000);
        String html = "<script type=\"text/javascript\" src=\"https://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID\"></script>";
        wv.loadData(html, "text/html", "utf-8");
    }

    private void initView() {
        TextView mTitleTextView = findViewById(R.id.connected_title_text_view);
        mTitleTextView.setText(getIntent().getStringExtra("Name"));
        mEditText = findViewById(R.id.connected_edit_text);
        mEditText.setOnEditorActionListener(mWriteListener);
        findViewById(R.id.connected_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "String-" prefix separates typed text from the fixed KeyAction and
                // MouseAction commands. With "abc" in the field, the peer receives
                // "String-abc<!MSG>".
                sendMessage("String-" + mEditText.getText().toString());
            }
        });
        findViewById(R.id.connected_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("KeyAction-3");
            }
        });
        findViewById(R.id.connected_escape).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("KeyAction-4");
            }
        });
        findViewById(R.id.connected_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("KeyAction-5");
            }
        });
        findViewById(R.id.connected_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("KeyAction-6");
                // A space is appended to the local field only when it already holds text, so an
                // empty field stays empty.
                mEditText.setText(!mEditText.getText().toString().isEmpty() ? (mEditText.getText().toString() + " ") : mEditText.getText().toString());
            }
        });
        findViewById(R.id.connected_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("KeyAction-11");
            }
        });
        findViewById(R.id.connected_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("KeyAction-12");
            }
        });
        findViewById(R.id.connected_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("KeyAction-13");
            }
        });
        findViewById(R.id.connected_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("KeyAction-14");
            }
        });
        findViewById(R.id.connected_ctrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("KeyAction-17");
            }
        });
        findViewById(R.id.connected_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Shift view's pressed state is read at the moment Tab is tapped. It selects
                // KeyAction-16 while Shift is held and KeyAction-15 otherwise.
                if (findViewById(R.id.connected_shift).isPressed()) {
                    sendMessage("KeyAction-16");
                } else {
                    sendMessage("KeyAction-15");
                }
            }
        });
        findViewById(R.id.connected_left_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("MouseAction-1");
            }
        });
        findViewById(R.id.connected_right_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("MouseAction-2");
            }
        });
        findViewById(R.id.connected_mouse_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("MouseAction-Up");
            }
        });
        findViewById(R.id.connected_mouse_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("MouseAction-Right");
            }
        });
        findViewById(R.id.connected_mouse_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("MouseAction-Left");
            }
        });
        findViewById(R.id.connected_mouse_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage("MouseAction-Down");
            }
        });
        // A long press starts the repeat and sets a touch listener that stops it on release.
        // Returning true consumes the long press, so the click handler does not also send a single
        // move.
        findViewById(R.id.connected_mouse_up).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Repeat the move every 50 ms while the button is held
                final ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
                // An initial delay of 0 sends the first move at once, then another every 50 ms,
                // which is about 20 moves per second until shutdown.
                exec.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage("MouseAction-Up");
                    }
                }, 0, 50, TimeUnit.MILLISECONDS);
                // Lifting the finger (ACTION_UP), or a cancelled gesture such as closing the screen
                // mid-hold (ACTION_CANCEL), ends the repeat. Returning false leaves the press,
                // click and long-click detection to the view, which sends no click for the release
                // that ends a hold.
                ConnectedActivity.this.findViewById(R.id.connected_mouse_up).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (exec != null) {
                                exec.shutdown();// We release resources on ACTION_UP
                            }
                            return false;
                        } else {
                            return false;
                        }
                    }
                });
                return true;
            }
        });
        // Same repeat scheme as the Up button, sending MouseAction-Right.
        findViewById(R.id.connected_mouse_right).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Repeat the move every 50 ms while the button is held
                final ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
                exec.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage("MouseAction-Right");
                    }
                }, 0, 50, TimeUnit.MILLISECONDS);
                ConnectedActivity.this.findViewById(R.id.connected_mouse_right).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (exec != null) {
                                exec.shutdown();// We release resources on ACTION_UP
                            }
                            return false;
                        } else {
                            return false;
                        }
                    }
                });
                return true;
            }
        });
        // Same repeat scheme as the Up button, sending MouseAction-Left.
        findViewById(R.id.connected_mouse_left).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Repeat the move every 50 ms while the button is held
                final ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
                exec.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage("MouseAction-Left");
                    }
                }, 0, 50, TimeUnit.MILLISECONDS);
                ConnectedActivity.this.findViewById(R.id.connected_mouse_left).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (exec != null) {
                                exec.shutdown();// We release resources on ACTION_UP
                            }
                            return false;
                        } else {
                            return false;
                        }
                    }
                });
                return true;
            }
        });
        // Same repeat scheme as the Up button, sending MouseAction-Down.
        findViewById(R.id.connected_mouse_down).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Repeat the move every 50 ms while the button is held
                final ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
                exec.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage("MouseAction-Down");
                    }
                }, 0, 50, TimeUnit.MILLISECONDS);
                ConnectedActivity.this.findViewById(R.id.connected_mouse_down).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (exec != null) {
                                exec.shutdown();// We release resources on ACTION_UP
                            }
                            return false;
                        } else {
                            return false;
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * When Bluetooth is off, the chat service is not created here. It waits for the enable request
     * to return and onStart to run again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the chat session
        } else if (mChatService == null) {
            setupChat();
        }
    }

    /**
     * "-23" goes out before stop() while the link may still be open. Because it passes through
     * sendMessage, it is sent only when connected, and otherwise a not-connected toast is
     * shown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mChatService != null) {
            sendMessage("-23");
            mChatService.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity
        // returns.
        if (mChatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    /**
     * Set up the UI and background operations for chat.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);
        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }

    /**
     * Makes this device discoverable.
     */
    private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks the system to keep this device discoverable for 300 seconds.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything. There is no chat service
        // yet while Bluetooth is off.
        if (mChatService == null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = (message + "<!MSG>").getBytes();
            mChatService.write(send);
            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }

    /**
     * Receives events from BluetoothChatService on the main thread. what 1 is a state change with
     * the state in arg1, 2 is a read, 3 is a write, 4 is the device name and 5 is a toast text.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // state change
                    switch (msg.arg1) {
                        // Connected only logs here. The progress bar is hidden when the
                        // device-name message (what 4) arrives.
                        case BluetoothChatService.STATE_CONNECTED:
                            Log.d("STATE_CONNECTED", getString(R.string.title_connected_to, mConnectedDeviceName));
                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            Log.d("STATE_CONNECTING", getString(R.string.title_connecting));
                            setStatus(R.string.title_connecting);
                            break;
                        // Listening and none both show as "not connected".
                        case BluetoothChatService.STATE_LISTEN:
                        case BluetoothChatService.STATE_NONE:
                            setStatus(R.string.title_not_connected);
                            break;
                    }
                    break;
                case 3: // write
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    Log.d("writeMessage", writeMessage);
                    break;
                case 2: // read
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    Log.d("readMessage", readMessage);
                    break;
                case 4: // device name
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(ConnectedActivity.this, "Connected to "
                            + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    // Hiding the progress bar marks the end of connecting on this screen.
                    findViewById(R.id.connected_progress_bar).setVisibility(View.GONE);
                    break;
                case 5: // toast
                    Toast.makeText(ConnectedActivity.this, msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private TextView.OnEditorActionListener mWriteListener
            = new TextView.OnEditorActionListener() {
        // Sends the field text as-is, without the "String-" prefix that the Send button adds.
        // Returning true reports every editor action as handled.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message);
            }
            return true;
        }
    };

    /**
     * Updates the status on the action bar.
     *
     * @param resId a string resource ID
     */
    private void setStatus(int resId) {
        // getActionBar returns the platform action bar. When it is null the status update is
        // skipped quietly.
        final ActionBar actionBar = this.getActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(resId);
    }

    /**
     * Establish connection with other device
     *
     * @param secure Socket Security type - Secure (true) , Insecure (false)
     */
    private void connectDevice(String address, boolean secure) {
        // While the request to turn Bluetooth on is still open there is no chat service to connect
        if (mChatService == null) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mChatService.connect(device, secure);
    }
}
