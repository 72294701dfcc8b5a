/*
 * Turns local key, touch, gesture, wheel and sensor input into small UDP packets for a remote
 * host, and pulls screenshots and an audio stream back from it. The public post methods wrap each
 * input in a Message for a looper thread that startController creates, and that thread's handler
 * encodes and sends the packet, so the network work happens off the caller's thread. A
 * screen-grabber thread fetches screenshots over TCP and draws them either on a SurfaceHolder or
 * into an ImageView; it is paused, resumed and stopped through volatile flags and the thread
 * object's monitor. Audio runs as a player thread and a receiver thread joined by a queue of byte
 * chunks, with stopAudio tearing them down in a fixed order. Every sender reads the shared
 * remoteAddress and sends nothing while it is null, and no post method returns true before the
 * control thread has created its handler.
 */
package com.lanvitia.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import com.lanvitia.download.SocketConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * receive the mouse/key event, and then send the packet to the remote machine.
 */
public final class RemoteController implements SurfaceHolder.Callback {

    // for debug
    private static final String TAG = "iControl_Controller";

    // a instance of RemoteController
    private static RemoteController instance = null;

    // singleton function getInstance() derives RemoteController instance
    public static RemoteController getInstance() {
        // The first call creates the controller and stores it in the static field; every later
        // call returns that same object, so all callers share one set of sockets, threads and
        // touch state.
        RemoteController instance2;
        if (instance != null) {
            instance2 = instance;
        } else {
            instance2 = new RemoteController();
            instance = instance2;
        }
        return instance2;
    }

    /**
     * View whose width and height the touch scales are computed from; a post method given a
     * different view replaces it and clears the matching scale, so the next event recomputes that
     * scale from the new size.
     */
    private View touchView;
    /**
     * controlLooper and controlHandler are assigned on the control thread itself once it runs, so
     * they stay null for a short time after startController returns; during that window the post
     * methods return false and checkConnection sends 1002.
     */
    private Thread controlThread;
    private Handler controlHandler;
    private Looper controlLooper;
    /**
     * Target for the numeric status messages that the control thread, the grabber and the drawing
     * code send; each of those sends except the one after authentication is skipped while it is
     * null.
     */
    private Handler uiHandler;

    /**
     * initialize member parameters
     * @return : return value is true on success; else return false.
     */
    public boolean startController() {
        // Opens three datagram sockets, each on an ephemeral local port: one for sensor packets,
        // one for command packets and one for the periodic audio request. If any of them fails,
        // the method returns false before the control thread is created.
        boolean ret = false;
        try {
            sensorSocket = new DatagramSocket();
            commandSocket = new DatagramSocket();
            audioSendSocket = new DatagramSocket();
            audioQueue = new ConcurrentLinkedQueue<AudioChunk>();
        } catch (Exception e) {
            Log.d(TAG, "initialize----->>return false");
            Log.d(TAG, "initialize", e);
            return ret;
        }
        // The control thread prepares its own Looper and creates the handler on it, so every
        // message below is handled one at a time, in posting order, on this one thread.
        controlThread = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                controlLooper = Looper.myLooper();
                controlHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // Both key messages build the same packet for down and up; the only
                            // difference is that WM_RCKEY allows a key-down to vibrate and
                            // WM_RCKEY_UP never does.
                            case PostMSG.WM_RCKEY:
                                RemoteController.this.sendKey((KeyEvent) msg.obj,
                                                                  true);
                                break;
                            case PostMSG.WM_RCKEY_UP:
                                RemoteController.this.sendKey((KeyEvent) msg.obj,
                                                                  false);
                                break;

                            // arg1 holds the action and arg2 the key code, in the order the
                            // posting method set them.
                            case PostMSG.WM_RCNAVKEY:
                                sendNavKey(msg.arg1, msg.arg2);
                                break;

                            case PostMSG.WM_RCHOMEKEY:
                                RemoteController.this.sendHomeKey(
                                        msg.arg1, msg.arg2);
                                break;

                            // Down events go through the per-axis scales in sendTouch, unlike move
                            // events.
                            case PostMSG.WM_RCTOUCHDOWN:
                                RemoteController.this.sendTouch(
                                        RemoteController.this.touchView,
                                        (MotionEvent) msg.obj, false);
                                break;
                            // The move message marks its event with bit 0x0100 for the packet
                            // and tells sendTouch to pick the uniform scale.
                            case PostMSG.WM_RCTOUCHMOVE:
                                ((MotionEvent) msg.obj).setAction(
                                        ((MotionEvent) msg.obj).getAction() | 0x0100);
                                RemoteController.this.sendTouch(
                                        RemoteController.this.touchView,
                                        (MotionEvent) msg.obj, true);
                                break;
                            // Sensor packet, 28 bytes: bytes 0-1 are 239 and 255, 2-5 hold a zero
                            // int, 6-17 hold the three axes as raw float bits, 18-25 hold the
                            // event timestamp, and 26-27 are 255 and 254. All numbers are
                            // little-endian through intToBytes and longToBytes.
                            case PostMSG.WM_SENSOR: {
                                SensorEvent ev = (SensorEvent) msg.obj;
                                // Without a remote address the event is dropped. Sensor types
                                // other than accelerometer and magnetic field are also dropped,
                                // after the array has been built.
                                if (remoteAddress != null) {
                                    synchronized (RemoteController.this) {
                                        byte[] pack = new byte[28];
                                        int type = ev.sensor.getType();
                                        pack[0] = (byte) 239;
                                        pack[1] = (byte) 255;

                                        pack[26] = (byte) 255;
                                        pack[27] = (byte) 254;

                                        if (type == Sensor.TYPE_ACCELEROMETER) {
                                            // get acceleration from accelerometer
                                            float x, y, z;
                                            // keep the raw axes on the
                                            // subsidiary screen
                                            if (secondDisplay) {
                                                x = ev.values[0];
                                                y = ev.values[1];
                                                z = ev.values[2];
                                            } else {
                                                // On the main screen the axes are turned a quarter
                                                // turn: raw values (1, 2, 9.8) are sent as x = -2, y
                                                // = 1, z = 9.8.
                                                x = -ev.values[1];
                                                y = ev.values[0];
                                                z = ev.values[2];
                                            }

                                            // The int at offset 2 is 0 for both sensor types, so
                                            // the receiver cannot tell accelerometer packets from
                                            // magnetic-field packets by that field.
                                            System.arraycopy(
                                                    intToBytes(0),
                                                    0, pack, 2, 4);
                                            System.arraycopy(intToBytes(Float
                                                                    .floatToRawIntBits(x)), 0, pack, 6, 4);
                                            System.arraycopy(intToBytes(Float
                                                                    .floatToRawIntBits(y)), 0, pack, 10, 4);
                                            System.arraycopy(intToBytes(Float
                                                                    .floatToRawIntBits(z)), 0, pack, 14, 4);

                                            System.arraycopy(
                                                    longToBytes(ev.timestamp),
                                                    0, pack, 18, 8);

                                            DatagramPacket packet;

                                            try {
                                                // remoteAddress is locked while the packet is built
                                                // and sent, as in every sender in this class, and
                                                // getByName resolves the address string again for
                                                // each packet.
                                                synchronized (remoteAddress) {
                                                    packet = new DatagramPacket(
                                                            pack,
                                                            pack.length,
                                                            InetAddress
                                                                    .getByName(remoteAddress),
                                                            PORT_SENSOR);
                                                    RemoteController.this.sensorSocket
                                                            .send(packet);
                                                }
                                            } catch (UnknownHostException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                                            // get magnetic field
                                            float x, y, z;
                                            // swap x and y axes, negating x
                                            x = -ev.values[1];
                                            y = ev.values[0];
                                            z = ev.values[2];

                                            // Same layout as the accelerometer packet; for the
                                            // magnetic field the axes are always turned, whatever
                                            // secondDisplay says.
                                            System.arraycopy(
                                                    intToBytes(0),
                                                    0, pack, 2, 4);
                                            System.arraycopy(intToBytes(Float
                                                                    .floatToRawIntBits(x)), 0, pack, 6, 4);
                                            System.arraycopy(intToBytes(Float
                                                                    .floatToRawIntBits(y)), 0, pack, 10, 4);
                                            System.arraycopy(intToBytes(Float
                                                                    .floatToRawIntBits(z)), 0, pack, 14, 4);

                                            System.arraycopy(
                                                    longToBytes(ev.timestamp),
                                                    0, pack, 18, 8);

                                            DatagramPacket packet;

                                            try {
                                                synchronized (remoteAddress) {
                                                    packet = new DatagramPacket(
                                                            pack,
                                                            pack.length,
                                                            InetAddress
                                                                    .getByName(remoteAddress),
                                                            PORT_SENSOR);
                                                    sensorSocket.send(packet);
                                                }
                                            } catch (UnknownHostException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }

                                }
                                break;
                            }
                            // arg1 and arg2 are passed into sendMove's float parameters and
                            // truncated back to int there, so small whole-number offsets arrive in
                            // the packet unchanged.
                            case PostMSG.WM_RCMOVE:
                                int invalid = msg.arg1;
                                int lineOffset = msg.arg2;
                                RemoteController.this.sendMove(
                                        invalid, lineOffset);
                                break;
                            // Gesture events carry the three button states together with the
                            // MotionEvent; dispatchTouch turns the event into relative motion and
                            // sendGesture packs both.
                            case PostMSG.WM_TOUCH: {
                                TouchEvent touch = (TouchEvent) msg.obj;
                                RemoteController.this.dispatchTouch(
                                        touch);
                                break;
                            }
                            case PostMSG.WM_RCCHECK:
                                boolean reachable = false;
                                try {
                                    InetAddress addr = InetAddress.getByName(remoteAddress);
                                    // Reachability is probed on the control thread with a 3000 ms
                                    // timeout. No address, a lookup or an I/O error counts as
                                    // unreachable.
                                    reachable = remoteAddress != null && addr.isReachable(3000);
                                } catch (UnknownHostException e) {

                                } catch (IOException e) {

                                }
                                // The result goes back to the UI handler rather than being used
                                // here; no message is sent when no UI handler is set.
                                if (uiHandler != null) {
                                    // 1000: reachable, 1001: not reachable
                                    uiHandler.sendEmptyMessage(reachable ? 1000 : 1001);
                                }
                                break;
                            // Scroll and wheel messages both read their two values from arg1 and
                            // arg2, reusing the locals declared for WM_RCMOVE.
                            case PostMSG.WM_TOUCHSCROLL:
                                invalid = msg.arg1;
                                lineOffset = msg.arg2;
                                sendScroll(invalid, lineOffset);
                                break;
                            case PostMSG.WM_TOUCHWHEEL:
                                invalid = msg.arg1;
                                lineOffset = msg.arg2;
                                sendWheel(invalid, lineOffset);
                                break;
                            case PostMSG.WM_RCADDR:
                                KeyValue data = (KeyValue) msg.obj;
                                if (dispatcher == null) {
                                    dispatcher = new SocketConnection();
                                }
                                // Connects to the host in data.key on port data.code, sends the
                                // text and closes. The 11001 message is sent only when the
                                // connection was made; a failed connection sends nothing to the
                                // UI.
                                if (SocketConnection.connect(data.key, data.code) != null) {
                                    SocketConnection.sendRequest(data.value);
                                    SocketConnection.close();
                                    // authentication succeeded
                                    uiHandler.sendEmptyMessage(11001);
                                }
                                break;
                            default:
                                break;
                        }

                    }
                };

                Looper.loop();
            }
        });

        // controlThread was assigned just above, so this always starts it and returns true, even
        // though its handler may not exist yet when the method returns.
        if (controlThread != null) {
            controlThread.start();
            ret = true;
        }
        return ret;
    }

    /**
     * release member parameter
     */
    public void stopController() {
        // Close errors are ignored so that the looper below is still quit.
        try {
            if (sensorSocket != null) {
                sensorSocket.close();
            }

            if (commandSocket != null) {
                commandSocket.close();
            }

            if (audioSendSocket != null) {
                audioSendSocket.close();
            }
        } catch (Exception e) {
        }

        // Quitting the looper makes Looper.loop return, which ends the control thread; messages
        // still queued at that point are not handled.
        if (controlLooper != null) {
            controlLooper.quit();
        }
    }

    /**
     * set remote activity
     */
    Activity activity = null;
    /**
     * The activity supplies the vibrator and Wi-Fi services, so it must be set before a vibrating
     * key-down or startAudio's delayed work runs.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * get remote address
     * @return : the remote address
     */
    private String remoteAddress = null;
    public String getRemoteAddress() {
        return this.remoteAddress;
    }
    /**
     * A new address clears both screenshot stream flags, so the next fetchScreenshot probes the
     * JPEG port first again instead of reusing the route found for the old host.
     */
    public void setRemoteAddress(String address) {
        remoteAddress = address;
        bmpStreamAvailable = false;
        jpegStreamAvailable = false;
    }
    /**
     * connect check
     */
    public void checkConnection() {
        // The check is handed to the control thread because isReachable can block for up to 3000
        // ms; with no control thread yet, 1002 is sent to the UI at once.
        if (controlHandler != null) {
            controlHandler.sendEmptyMessage(PostMSG.WM_RCCHECK);
        } else {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(1002);
            }
        }
    }
    /**
     * set the Main thread Handler
     */
    public void setUiHandler(Handler handler) {
        uiHandler = handler;
    }

    /**
     * Remote UDP ports for sensor and command packets, the local UDP port the audio stream arrives
     * on, the remote UDP port for audio requests, and the remote TCP port for BMP screenshots; the
     * JPEG screenshot port is PORT_IMG + 1.
     */
    private static final int PORT_SENSOR = 8555;
    private static final int PORT_CMD = 8556;
    private static final int PORT_AUDIO = 8559;
    private static final int PORT_AUDIO_SEND = 8560;
    private static final int PORT_IMG = 8557;

    /**
     * Uniform scale used by move events; 0 means not yet computed, and sendTouch computes it on
     * the next move.
     */
    private float touchScale = 0;

    /**
     * Remote screen size that the touch scales map onto, 720 wide by 1280 high unless changed;
     * resetTouchState restores only the height.
     */
    private int remoteHeight = 1280;
    private int remoteWidth = 720;
    /**
     * Static, so it keeps its value across uses of the controller. updateMatrix sets it when the
     * screenshot must be rotated to fit the view, and sendTouch then rotates touch points the same
     * way.
     */
    private static boolean swapAxes = false;
    /**
     * Per-axis scales for down events; 0 in either one makes sendTouch recompute both from the
     * current view on the next event.
     */
    private float scaleX = 0;
    private float scaleY = 0;
    private Vibrator vibrator = null;

    /**
     * Static flag set by startScreen; when true, frames are drawn through matrix and updateMatrix
     * is kept current.
     */
    private static boolean useImageView = false;
    /**
     * Which screenshot stream has already delivered a frame; fetchScreenshot picks its route from
     * these two flags and setRemoteAddress clears them.
     */
    public boolean bmpStreamAvailable = false;
    public boolean jpegStreamAvailable = false;
    /**
     * sensorSocket, commandSocket and audioSendSocket are created by startController and closed by
     * stopController; audioSocket is bound to PORT_AUDIO by startAudio and closed by stopAudio.
     */
    private DatagramSocket sensorSocket = null;
    private DatagramSocket commandSocket = null;
    private DatagramSocket audioSocket = null;
    private DatagramSocket audioSendSocket = null;

    /**
     * Global switch for key vibration, checked on every key-down together with the per-message
     * flag.
     */
    public boolean vibrateEnabled = true;

    /**
     * Last absolute touch position seen by dispatchTouch, the base from which the next relative
     * motion is measured.
     */
    private float lastTouchX = 0;
    private float lastTouchY = 0;

    /**
     * When set, touch x is shifted by 400, the accelerometer axes are sent raw, and the grabber
     * reports 1005 for a landscape screenshot instead of 1004 for a portrait one.
     */
    private boolean secondDisplay = false;
    /**
     * Zero-length array used only as a lock around creating and releasing audioTrack.
     */
    private byte[] audioLock = new byte[0];
    private AudioTrack audioTrack = null;
    private int audioBufferSize = 0;

    /**
     * Little-endian: the lowest byte goes first. For 17 the result is 17, 0, 0, 0; for -1 it is
     * four bytes of 255.
     */
    private static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((value >> 0) & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[2] = (byte) ((value >> 16) & 0xFF);
        bytes[3] = (byte) ((value >> 24) & 0xFF);
        return bytes;
    }

    /**
     * Same little-endian order over eight bytes; in this class only sensor timestamps use it.
     */
    private static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        bytes[0] = (byte) ((value >> 0) & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[2] = (byte) ((value >> 16) & 0xFF);
        bytes[3] = (byte) ((value >> 24) & 0xFF);
        bytes[4] = (byte) ((value >> 32) & 0xFF);
        bytes[5] = (byte) ((value >> 40) & 0xFF);
        bytes[6] = (byte) ((value >> 48) & 0xFF);
        bytes[7] = (byte) ((value >> 56) & 0xFF);
        return bytes;
    }

    /**
     * Type codes written at offset 2 of command packets; sendScroll writes its type, 20, as a
     * literal instead of a constant here.
     */
    private static abstract class PackType {
        static final int MOTION = 17;

        static final int KEYVALUE = 16;
        static final int NAVKEY = 21;
        static final int HOMEKEY = 18;

        static final int WHEEL = 19;
    }

    /**
     * Restores the default remote height and clears every cached touch scale so each is recomputed
     * from the view on the next event; remoteWidth and swapAxes keep their values.
     */
    public void resetTouchState() {
        secondDisplay = false;
        remoteHeight = 1280;
        scaleX = 0;
        scaleY = 0;
        touchScale = 0;
    }

    Bitmap lastBitmap = null;

    /**
     * encode key packet and send it out
     * @return : when the key is send out, return true; otherwise return false
     */
    private boolean sendKey(KeyEvent event, boolean bVibrate) {
        if (event != null) {
            if (remoteAddress != null) {
                int key = event.getKeyCode();

                int action = event.getAction();
                // Only ACTION_DOWN and ACTION_UP pass; any other action, such as ACTION_MULTIPLE,
                // returns false without sending.
                if (action != KeyEvent.ACTION_DOWN) {
                    if (KeyEvent.ACTION_UP == action) {
                    } else {
                        return false;
                    }
                }

                Log.d(TAG, "Key=" + key + " Action=" + action
                      + " bVibrate=" + bVibrate);
                // Only a key-down vibrates, for 40 ms, and only when both the caller's flag and
                // vibrateEnabled allow it; the vibrator is looked up once from the activity and
                // then cached.
                if (action == KeyEvent.ACTION_DOWN && bVibrate
                    && vibrateEnabled) {
                    // need vibrate
                    if (vibrator == null) {
                        vibrator = (Vibrator) activity
                                .getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    if (vibrator != null) {
                        vibrator.vibrate(40);
                        Log.d(TAG, "vibrating !");
                    } else {
                        Log.d(TAG, "vibrator is null!");
                    }
                }

                // Key packet, 16 bytes: 238 and 255, then the KEYVALUE type, the key code, 1 for
                // down or 0 for up, and finally 255 and 238.
                byte[] pack = new byte[16];
                pack[0] = (byte) 238;
                pack[1] = (byte) 255;

                System.arraycopy(intToBytes(PackType.KEYVALUE), 0, pack, 2, 4);
                System.arraycopy(intToBytes(key), 0, pack, 6, 4);
                System.arraycopy(intToBytes(action == KeyEvent.ACTION_DOWN
                                                ? 1 : 0), 0, pack, 10, 4);

                pack[14] = (byte) 255;
                pack[15] = (byte) 238;
                DatagramPacket packet;

                // Send failures are only printed and the method still returns true, so true means
                // a packet was built and a send attempted, not that it arrived.
                try {
                    synchronized (remoteAddress) {
                        packet = new DatagramPacket(pack, pack.length,
                                                    InetAddress.getByName(remoteAddress), PORT_CMD);
                        commandSocket.send(packet);
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * encode navigation key packet and send it out
     * @return : when the key is send out, return true; otherwise return false
     */
    private boolean sendNavKey(int action, int key) {
        // Same packet layout as sendKey but with the NAVKEY type; every key-down vibrates while
        // vibrateEnabled is set, as there is no per-call switch.
        if (remoteAddress != null) {
            if (action != KeyEvent.ACTION_DOWN) {
                if (KeyEvent.ACTION_UP == action) {
                } else {
                    return false;
                }
            }

            if (action == KeyEvent.ACTION_DOWN && vibrateEnabled) {
                // need vibrate
                if (vibrator == null) {
                    vibrator = (Vibrator) activity
                            .getSystemService(Context.VIBRATOR_SERVICE);
                }
                if (vibrator != null) {
                    vibrator.vibrate(40);
                    Log.d(TAG, "vibrating !");
                } else {
                    Log.d(TAG, "vibrator is null!");
                }
            }

            byte[] pack = new byte[16];
            pack[0] = (byte) 238;
            pack[1] = (byte) 255;

            System.arraycopy(intToBytes(PackType.NAVKEY), 0, pack, 2, 4);
            System.arraycopy(intToBytes(key), 0, pack, 6, 4);
            System.arraycopy(intToBytes(action == KeyEvent.ACTION_DOWN
                                            ? 1 : 0), 0, pack, 10, 4);

            pack[14] = (byte) 255;
            pack[15] = (byte) 238;
            DatagramPacket packet;

            try {
                synchronized (remoteAddress) {
                    packet = new DatagramPacket(pack, pack.length,
                                                InetAddress.getByName(remoteAddress), PORT_CMD);
                    commandSocket.send(packet);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Same as sendNavKey but with the HOMEKEY type, and it does not log when it vibrates.
     */
    private boolean sendHomeKey(int action, int key) {
        if (remoteAddress != null) {
            if (action != KeyEvent.ACTION_DOWN) {
                if (KeyEvent.ACTION_UP == action) {
                } else {
                    return false;
                }
            }

            if (action == KeyEvent.ACTION_DOWN && vibrateEnabled) {
                // need vibrate
                if (vibrator == null) {
                    vibrator = (Vibrator) activity
                            .getSystemService(Context.VIBRATOR_SERVICE);
                }
                if (vibrator != null) {
                    vibrator.vibrate(40);
                } else {
                    Log.d(TAG, "vibrator is null!");
                }
            }

            byte[] pack = new byte[16];
            pack[0] = (byte) 238;
            pack[1] = (byte) 255;

            System.arraycopy(intToBytes(PackType.HOMEKEY), 0, pack, 2, 4);
            System.arraycopy(intToBytes(key), 0, pack, 6, 4);
            System.arraycopy(intToBytes(action == KeyEvent.ACTION_DOWN
                                            ? 1 : 0), 0, pack, 10, 4);

            pack[14] = (byte) 255;
            pack[15] = (byte) 238;
            DatagramPacket packet;

            try {
                synchronized (remoteAddress) {
                    packet = new DatagramPacket(pack, pack.length,
                                                InetAddress.getByName(remoteAddress), PORT_CMD);
                    commandSocket.send(packet);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * encode touch motion packet and send it out
     * @return : when the touch motion is send out, return true; otherwise return false
     */
    private boolean sendTouch(View view, MotionEvent event, boolean uniformScale) {
        if (remoteAddress != null) {
            // Events of the WM_RCTOUCHMOVE handler (uniformScale) use one uniform scale; all others
            // use per-axis scales chosen by swapAxes. The bit 0x0100 that handler sets stays in
            // the action value written to the packet; a second finger's own events carry it too.

            int count = event.getPointerCount();
            float x = 0;
            float y = 0;
            // One 12-byte record per pointer, holding the action, x and y as ints, sits between
            // the 2-byte header and the 2-byte trailer, so two fingers give a 28-byte packet.
            byte[] pack = new byte[2 + count * 12 + 2];
            pack[0] = (byte) 238;
            pack[1] = (byte) 255;
            int offset = 2;
            for (int i = 0; i < count; ++i) {
                x = event.getX(i);
                y = event.getY(i);
                if (uniformScale) {
                    // Computed once per view as the smaller of the width and height ratios, so the
                    // whole view fits inside the remote screen. For a 360x800 view, 720/360 = 2.0
                    // and 1280/800 = 1.6, so 1.6 is used on both axes. The scaleY here is a local
                    // and leaves the field alone.
                    if (0 == touchScale) {
                        touchScale = ((float) remoteWidth / (float) view
                                .getWidth());
                        float scaleY = ((float) remoteHeight / (float) view
                                .getHeight());
                        // use the smaller of both scales
                        if (!(touchScale < scaleY)) {
                            touchScale = scaleY;
                        }
                    }
                    x *= touchScale;
                    y *= touchScale;
                } else if (swapAxes) {
                    // Maps view width to remoteWidth and view height to remoteHeight, then
                    // rotates. For a 360x640 view both scales are 2: a touch at (100, 200) becomes
                    // (200, 400), then x = 400 and y = 720 - 200 = 520. A negative x is clamped to
                    // 0 first.
                    if (0 == scaleX || 0 == scaleY) {
                        scaleX = ((float) remoteWidth / (float) view
                                .getWidth());
                        scaleY = ((float) remoteHeight / (float) view
                                .getHeight());
                    }
                    if (x < 0) {
                        x = 0;
                    }
                    x *= scaleX;
                    y *= scaleY;
                    // rotate 90 degrees: swap x and y, then flip the new y
                    float temp = x;
                    x = y;
                    y = remoteWidth - temp;
                } else {
                    // Without rotation the view width maps to remoteHeight and the view height to
                    // remoteWidth, so a 640x360 view gives 1280/640 = 2 and 720/360 = 2; a
                    // negative y is clamped to 0.
                    if (0 == scaleX || 0 == scaleY) {
                        scaleX = ((float) remoteHeight / (float) view
                                .getWidth());
                        scaleY = ((float) remoteWidth / (float) view
                                .getHeight());
                    }
                    if (y < 0) {
                        y = 0;
                    }
                    x *= scaleX;
                    y *= scaleY;
                }

                // Offset the coordinate in subsidiary screen.
                if (secondDisplay) {
                    x += 400;
                }
                Log.d(TAG, "transTouch: action=" + event.getAction()
                      + " x=" + x + " y=" + y);
                // The whole action value is written, pointer-index bits and the move marker
                // included, and x and y are truncated toward zero by the int cast.
                System.arraycopy(intToBytes(event.getAction()), 0, pack,
                                 offset, 4);
                offset += 4;
                System.arraycopy(intToBytes((int) x), 0, pack, offset, 4);
                offset += 4;
                System.arraycopy(intToBytes((int) y), 0, pack, offset, 4);
                offset += 4;
            }
            // The trailer follows the last pointer record, so offset ends at the last index of the
            // array.
            pack[offset++] = (byte) 255;
            pack[offset] = (byte) 238;
            DatagramPacket packet;
            try {
                synchronized (remoteAddress) {
                    packet = new DatagramPacket(pack, pack.length,
                                                InetAddress.getByName(remoteAddress), PORT_CMD);
                    commandSocket.send(packet);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    /**
     * fetch screenshot packet, decode it to bitmap and return it out
     * @return : when the screenshot is fetched, return the bitmap out
     */
    protected Bitmap fetchScreenshot() throws IOException {
        Bitmap bitmap = null;
        if (remoteAddress != null) {
            // Route choice: with neither flag set, the JPEG port is tried and the BMP port only if
            // that gave no image; once JPEG has worked, only JPEG is tried; when only BMP has
            // worked, the JPEG attempt is skipped.
            if (jpegStreamAvailable || !bmpStreamAvailable) {
                /* get image via JPEG steam */
                Socket imgSocket = new Socket();
                // Connects with a 2000 ms timeout and reads with 1000 ms; an I/O error closes the
                // socket and leaves bitmap null, so while no JPEG frame has been seen the BMP
                // route is still tried.
                try {
                    synchronized (remoteAddress) {
                        imgSocket.connect(new InetSocketAddress(remoteAddress, PORT_IMG + 1), 2000);
                    }
                    imgSocket.setSoTimeout(1000);
                    InputStream inputStream = imgSocket.getInputStream();
                    Bitmap decoded = BitmapFactory.decodeStream(inputStream);
                    imgSocket.close();
                    bitmap = decoded;
                } catch (IOException e) {
                    imgSocket.close();
                }

                // A decoded frame pins the JPEG route until setRemoteAddress clears the flag.
                if (bitmap != null) {
                    jpegStreamAvailable = true;
                }
            }

            if (!jpegStreamAvailable && bitmap == null) {
                /* get image via bmp stream */
                Socket imgSocket = new Socket();
                // The BMP read waits up to 3000 ms; errors here are not caught, and they reach the
                // caller after the finally block has closed the socket.
                try {
                    synchronized (remoteAddress) {
                        imgSocket.connect(new InetSocketAddress(remoteAddress, PORT_IMG), 2000);
                    }
                    imgSocket.setSoTimeout(3000);
                    InputStream inputStream = imgSocket.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } finally {
                    imgSocket.close();
                }

                if (bitmap != null) {
                    bmpStreamAvailable = true;
                }
            }
        }
        return bitmap;

    }

    /**
     * encode motion packet and send it out
     * @return : when the motion is send out, return true; otherwise return false
     */
    private boolean sendMove(float xOffset, float yOffset) {
        // Motion packet, 16 bytes: the MOTION type, then the x and y offsets truncated to int,
        // between the usual header and trailer.
        if (remoteAddress != null) {
            byte[] pack = new byte[16];
            pack[0] = (byte) 238;
            pack[1] = (byte) 255;

            System.arraycopy(intToBytes(PackType.MOTION), 0, pack, 2, 4);
            System.arraycopy(intToBytes((int) xOffset), 0, pack, 6, 4);
            System.arraycopy(intToBytes((int) yOffset), 0, pack, 10, 4);

            pack[14] = (byte) 255;
            pack[15] = (byte) 238;
            DatagramPacket packet;

            try {
                synchronized (remoteAddress) {
                    packet = new DatagramPacket(pack, pack.length,
                                                InetAddress.getByName(remoteAddress), PORT_CMD);
                    commandSocket.send(packet);
                }
            } catch (UnknownHostException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * encode three button states (key codes 272, 274, 273) and a motion in one packet
     */
    private boolean sendGesture(float xOffset, float yOffset,
                                int leftButton, int middleButton, int rightButton) {
        // 52 bytes: three 12-byte button records, each with the HOMEKEY type, a code and a state,
        // then a MOTION record with the offsets at 42 and 46, then the trailer at 50-51.
        if (remoteAddress != null) {
            byte[] pack = new byte[52];
            pack[0] = (byte) 238;
            pack[1] = (byte) 255;

            System.arraycopy(intToBytes(PackType.HOMEKEY), 0, pack, 2, 4);
            System.arraycopy(intToBytes(272), 0, pack, 6, 4);
            // A button argument of 0 writes 1 and any other value writes 0, and the same holds for
            // all three buttons.
            System.arraycopy(intToBytes(leftButton == 0
                                            ? 1 : 0), 0, pack, 10, 4);

            System.arraycopy(intToBytes(PackType.HOMEKEY), 0, pack, 14, 4);
            System.arraycopy(intToBytes(274), 0, pack, 18, 4);
            System.arraycopy(intToBytes(middleButton == 0
                                            ? 1 : 0), 0, pack, 22, 4);

            System.arraycopy(intToBytes(PackType.HOMEKEY), 0, pack, 26, 4);
            System.arraycopy(intToBytes(273), 0, pack, 30, 4);
            System.arraycopy(intToBytes(rightButton == 0
                                            ? 1 : 0), 0, pack, 34, 4);

            System.arraycopy(intToBytes(PackType.MOTION), 0, pack, 38, 4);
            System.arraycopy(intToBytes((int) xOffset), 0, pack, 42, 4);
            System.arraycopy(intToBytes((int) yOffset), 0, pack, 46, 4);

            pack[50] = (byte) 255;
            pack[51] = (byte) 238;
            DatagramPacket packet;

            try {
                synchronized (remoteAddress) {
                    packet = new DatagramPacket(pack, pack.length,
                                                InetAddress.getByName(remoteAddress), PORT_CMD);
                    commandSocket.send(packet);
                }
            } catch (UnknownHostException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Holds the three button arguments together with the MotionEvent, which is queued as the
     * caller passed it, not copied, until the control thread reads it.
     */
    final class TouchEvent {
        int leftButton;
        int middleButton;
        int rightButton;
        MotionEvent event;
        TouchEvent(int leftButton, int middleButton, int rightButton, MotionEvent event) {
            this.leftButton = leftButton;
            this.middleButton = middleButton;
            this.rightButton = rightButton;
            this.event = event;
        }
    }

    /**
     * Down events only record the position and return true without sending. Move and up events
     * send the distance from the last recorded position and then record the new one: a down at
     * (100, 100) followed by a move to (130, 90) sends offsets (30, -10). Any other action returns
     * false.
     */
    private boolean dispatchTouch(TouchEvent touchEvent) {
        MotionEvent event = touchEvent.event;
        float x = event.getX();
        float y = event.getY();
        if (remoteAddress != null) {
            float xOffset = 0;
            float yOffset = 0;
            // getAction keeps the pointer-index bits, so downs and ups are matched only for the
            // first three pointer indexes; x and y always come from pointer 0.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_POINTER_3_UP:
                    xOffset = x - lastTouchX;
                    yOffset = y - lastTouchY;
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_3_DOWN:
                    lastTouchX = x;
                    lastTouchY = y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    xOffset = x - lastTouchX;
                    yOffset = y - lastTouchY;
                    break;
                default:
                    return false;
            }
            lastTouchX = x;
            lastTouchY = y;

            // leftButton, middleButton and rightButton become the packet's button fields.
            return sendGesture(xOffset, yOffset, touchEvent.leftButton,
                               touchEvent.middleButton, touchEvent.rightButton);
        }
        return false;
    }

    /**
     * Scroll packet, 16 bytes: type 20 and the two int offsets, written without scaling.
     */
    private boolean sendScroll(int xOffset, int yOffset) {
        if (remoteAddress != null) {
            byte[] pack = new byte[16];
            pack[0] = (byte) 238;
            pack[1] = (byte) 255;

            System.arraycopy(intToBytes(20), 0, pack, 2, 4);
            System.arraycopy(intToBytes(xOffset), 0, pack, 6, 4);
            System.arraycopy(intToBytes(yOffset), 0, pack, 10, 4);

            pack[14] = (byte) 255;
            pack[15] = (byte) 238;
            DatagramPacket packet;

            try {
                synchronized (remoteAddress) {
                    packet = new DatagramPacket(pack, pack.length,
                                                InetAddress.getByName(remoteAddress), PORT_CMD);
                    commandSocket.send(packet);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Same layout as the key packets but with the WHEEL type and no vibration; actions other than
     * down and up return false.
     */
    private boolean sendWheel(int action, int key) {
        if (remoteAddress != null) {
            if (action != KeyEvent.ACTION_DOWN) {
                if (KeyEvent.ACTION_UP == action) {
                } else {
                    return false;
                }
            }

            byte[] pack = new byte[16];
            pack[0] = (byte) 238;
            pack[1] = (byte) 255;

            System.arraycopy(intToBytes(PackType.WHEEL), 0, pack, 2, 4);
            System.arraycopy(intToBytes(key), 0, pack, 6, 4);
            System.arraycopy(intToBytes(action == KeyEvent.ACTION_DOWN
                                            ? 1 : 0), 0, pack, 10, 4);

            pack[14] = (byte) 255;
            pack[15] = (byte) 238;
            DatagramPacket packet;

            try {
                synchronized (remoteAddress) {
                    packet = new DatagramPacket(pack, pack.length,
                                                InetAddress.getByName(remoteAddress), PORT_CMD);
                    commandSocket.send(packet);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    private SocketConnection dispatcher = null;

    /**
     * send key value to control thread
     * @return : when the key value is posted, return true; otherwise return false
     */
    public boolean postKeyPress(KeyEvent event) {
        return postKeyAction(event, true);
    }
    /**
     * The event is copied so the queued message does not share the caller's KeyEvent object.
     * bVibrate only picks the message code, and both codes send down and up alike.
     */
    public boolean postKeyAction(KeyEvent event, boolean bVibrate) {
        boolean result = false;
        if (controlHandler != null) {
            Message m = Message.obtain();
            m.what = bVibrate ? PostMSG.WM_RCKEY : PostMSG.WM_RCKEY_UP;
            KeyEvent nEvent = new KeyEvent(event);
            m.obj = nEvent;
            result = controlHandler.sendMessage(m);
        }
        return result;
    }
    /**
     * send home key value to control thread
     * @return : when the key value is posted, return true; otherwise return false
     */
    public boolean postHomeKey(int action, int key) {
        // Values are queued in arg1 and arg2 and read back in that order as sendHomeKey's action
        // and key.
        boolean result = false;
        if (controlHandler != null) {
            Message m = Message.obtain();
            m.what = PostMSG.WM_RCHOMEKEY;
            m.arg1 = action;
            m.arg2 = key;
            result = controlHandler.sendMessage(m);
        }
        return result;
    }

    /**
     * send touch down message to control thread
     * @return : when the down event is posted, return true; otherwise return false
     */
    public boolean postTouchDown(View view, MotionEvent me) {
        boolean result = false;
        if (controlHandler != null) {
            // A new view clears the per-axis scales used by down events, so they are recomputed
            // from its size.
            if (touchView != view) {
                touchView = view;
                scaleY = 0;
                scaleX = 0;
            }
            Message m = Message.obtain();
            m.what = PostMSG.WM_RCTOUCHDOWN;
            // MotionEvent.obtain makes a copy, so the queued event stays valid after the caller's
            // event is recycled at the end of dispatch.
            MotionEvent nMe = MotionEvent.obtain(me);
            m.obj = nMe;
            result = controlHandler.sendMessage(m);
        }
        return result;
    }

    /**
     * send touch move message to control thread
     * @return : when the move event is posted, return true otherwise return false
     */
    public boolean postTouchMove(View view, MotionEvent me) {
        boolean result = false;
        if (controlHandler != null) {
            // A new view clears the uniform scale used by move events.
            if (touchView != view) {
                this.touchView = view;
                this.touchScale = 0;
            }
            Message m = Message.obtain();
            m.what = PostMSG.WM_RCTOUCHMOVE;
            MotionEvent nMe = MotionEvent.obtain(me);
            m.obj = nMe;
            result = controlHandler.sendMessage(m);
        }
        return result;
    }

    /**
     * send sensor value to control thread
     */
    public void postSensor(SensorEvent event) {
        // The SensorEvent object itself is queued, not a copy of its values.
        if (controlHandler != null) {
            Message m = Message.obtain();
            m.what = PostMSG.WM_SENSOR;
            m.obj = event;
            controlHandler.sendMessage(m);
        }
    }

    /**
     * send touch gesture to control thread
     * @return : when the touch event is posted, return true; otherwise return false
     */
    public boolean postTouch(
                    View view, MotionEvent me, int leftButton, int middleButton, int rightButton) {
        boolean result = false;
        // A new view clears touchScale, even though gesture packets carry relative offsets that
        // use no scale.
        if (controlHandler != null) {
            if (touchView != view) {
                touchView = view;
                touchScale = 0;
            }
            TouchEvent touchEvent = new TouchEvent(leftButton, middleButton, rightButton, me);
            Message m = Message.obtain();
            m.what = PostMSG.WM_TOUCH;
            m.obj = touchEvent;
            result = controlHandler.sendMessage(m);
        }
        return result;
    }

    /**
     * send authentication information to control thread
     * @return : when send the information, return true; otherwise return false
     */
    public boolean postAuthentication(String address, String text) {
        // The text is sent to the host named by address on the voice port; see KeyValue for how
        // the fields are used.
        boolean result = false;
        if (controlHandler != null) {
            Message m = Message.obtain();
            m.what = PostMSG.WM_RCADDR;
            KeyValue key = new KeyValue(address, text);
            m.obj = key;
            result = controlHandler.sendMessage(m);
        }
        return result;
    }

    /**
     * send wheel key action to control thread
     * @return : when send the wheel information, return true; otherwise return false
     */
    public boolean postWheel(int action, int key) {
        // The action and key are read back by sendWheel, which drops actions other than down and
        // up.
        boolean result = false;
        if (controlHandler != null) {
            Message m = Message.obtain();
            m.what = PostMSG.WM_TOUCHWHEEL;
            m.arg1 = action;
            m.arg2 = key;
            result = controlHandler.sendMessage(m);
        }
        return result;
    }

    /**
     * Frame-rate state for drawFrame: frameTimes holds the time each of the last ten frames was
     * drawn, indexed by frame number modulo 10.
     */
    private float fps = 0;
    private int frameCount = 0;
    private long[] frameTimes = null;
    private Paint pt = null;
    /**
     * Audio speed line written by the receiver thread and drawn on every surface frame while set.
     */
    private String statusText = null;
    /**
     * draw bitmap
     * @param : frame to be drableable, bitmap image, total fetch success
     */
    private void drawFrame(SurfaceHolder holder, Bitmap image, long nSpent) {
        // loop starts at 1, so the body runs exactly once per call.
        int loop = 1;
        Canvas canvas = null;

        // In ImageView mode the bitmap is drawn through matrix; otherwise it is stretched to the
        // surface frame.
        if (useImageView) {
            updateMatrix(image);
        }

        while (loop-- > 0) {
            try {
                canvas = holder.lockCanvas();

                if (useImageView) {
                    canvas.drawBitmap(image, matrix, null);
                } else {
                    canvas.drawBitmap(image, null, holder.getSurfaceFrame(), null);
                }

                if (frameTimes == null) {
                    frameTimes = new long[10];
                }
                // Adding ts sets each slot to nCurTime, so a slot always holds the time its frame
                // was drawn. The gap to the same slot ten frames earlier gives fps = 10 * 1000 /
                // ts; ten frames in 500 ms show 20. During the first ten frames the slots are
                // still 0, so the rate shown is near zero.
                long nCurTime = System.currentTimeMillis();
                int nFrameCounter = frameCount++ % 10;
                long ts = nCurTime - frameTimes[nFrameCounter];
                if (ts > 0) {
                    fps = 10000.0f / ts;
                }
                frameTimes[nFrameCounter] += ts;

                if (pt == null) {
                    pt = new Paint();
                    pt.setTextSize(20);
                }
                // Below 10 fps the overlay text is red, otherwise blue.
                if (fps < 10) {
                    pt.setColor(Color.RED);
                } else {
                    pt.setColor(Color.BLUE);
                }
                canvas.drawText(String.format("FPS: %6.2f", fps), 10, 30, pt);
                canvas.drawText("Network: " + nSpent + "ms", 10, 60, pt);
                canvas.drawText("Count: " + frameCount, 10, 90, pt);
                if (statusText != null) {
                    canvas.drawText(statusText, 10, 120, pt);
                }
            } catch (Exception e) {
            } finally {
                // The canvas is posted only if it was locked; drawing errors are swallowed so that
                // the canvas is still unlocked.
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        Log.e(TAG, "Canvus Exception:", e);
                    }
                }
            }
            // 1006 is sent once per call, even when drawing failed.
            if (uiHandler != null) {
                // frame drawn
                uiHandler.sendEmptyMessage(1006);
            }
        }
    }

    /**
     * reset the matrix for the new surface size
     * @param : holder, format, w, h
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // In ImageView mode a new size drops the matrix, so updateMatrix rebuilds it for the new
        // view size on the next frame.
        if (useImageView) {
            matrix = null;
            this.viewWidth = w;
            this.viewHeight = h;
        }
    }

    /**
     * create thread screen thread
     * @param : holder
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Redraws the last frame so the new surface is not blank, then starts a grabber bound to
        // this holder if none is running. screenPaused stays true until resumeScreen runs, so
        // frames are fetched only after that call.
        if (lastBitmap != null) {
            drawFrame(holder, lastBitmap, 0);
        }
        if (screenThread == null) {
            screenThread = new Thread(new ScreenGrabber(holder));
            screenThread.start();
        }
    }

    /**
     * pause screen
     * @param : holder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only pauses; the grabber keeps its old holder and waits on the thread's monitor.
        screenPaused = true;
    }

    /**
     * The thread object also serves as the monitor the grabber waits on while paused.
     */
    Thread screenThread = null;
    volatile boolean screenPaused = true;
    volatile boolean screenStopped = false;
    /**
     * While matrixDirty is set, updateMatrix rebuilds the matrix for every frame and the grabber
     * skips its orientation check.
     */
    volatile boolean matrixDirty = false;

    /**
     * start screen grabber
     * @param : imageHandler for ImageView
     */
    public void startScreen(ImageView image, Handler handler) {
        // ImageView mode: frames are turned into new bitmaps by updateMatrix and posted through
        // handler, which sets them on the view. A view not yet laid out reports size 0, and the
        // grabber re-reads it before drawing.
        matrixDirty = true;
        useImageView = true;
        imageView = image;
        imageHandler = handler;
        viewWidth = imageView.getWidth();
        viewHeight = imageView.getHeight();
        screenStopped = false;
        if (screenThread == null) {
            screenThread = new Thread(new ScreenGrabber(null));
            screenThread.start();
        }
    }
    public void stopScreen() {
        // The flags are set before the notify, so a grabber that is waiting or about to wait sees
        // screenStopped; join then waits for its loop to end, which can take as long as a fetch
        // round in progress.
        screenPaused = true;
        screenStopped = true;
        matrixDirty = false;
        if (screenThread != null) {
            synchronized (screenThread) {
                screenThread.notify();
            }
            try {
                screenThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            screenThread = null;
        }
    }
    public void pauseScreen() {
        screenPaused = true;
    }
    public void resumeScreen() {
        // Clearing the flag before the notify lets a grabber that checks it under the lock skip
        // the wait.
        screenPaused = false;
        if (screenThread != null) {
            synchronized (screenThread) {
                screenThread.notify();
            }
        }
    }

    /**
     * Limits 1003 to one message per run of failed fetch rounds; any fetched frame clears it.
     */
    boolean slowdownWarned = false;

    private WifiManager.WifiLock wifiLock = null;
    private Handler audioHandler = null;

    public void startAudio(long delay) {
        // new Handler() binds to the first caller's Looper, so startAudio must be called from a
        // thread that has one. The work runs there after delay milliseconds, unless stopAudio
        // removes it first.
        if (audioHandler == null) {
            audioHandler = new Handler();
        }
        audioHandler.postDelayed(new Runnable() {
            public void run() {
                audioStopped = false;
                // The Wi-Fi lock keeps the radio in high-performance mode while audio runs; it is
                // created and acquired once and released by stopAudio.
                if (wifiLock == null) {
                    WifiManager manager =
                        (WifiManager) RemoteController.this.activity.getSystemService(Context.WIFI_SERVICE);
                    wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "iControl_Controller");
                    if (wifiLock != null) {
                        wifiLock.acquire();
                    }
                }

                try {
                    // This binds local port 8559 for the incoming stream. If binding fails, the
                    // whole runnable, including the audioStopped reset, is retried after 300 ms,
                    // and this repeats until a bind succeeds or stopAudio is called.
                    audioSocket = new DatagramSocket(PORT_AUDIO);
                    audioSocket.setSoTimeout(3000);
                } catch (SocketException e) {
                    audioSocket = null;
                    startAudio(300);
                    return;
                }
                // start audio player thread
                if (audioPlayThread == null) {
                    audioPlayThread = new AudioPlayer();
                    audioPlayThread.start();
                }
            }
        },
        delay);
    }
    public void stopAudio() {
        // Teardown order: set the stop flag, remove pending startAudio runnables, release the
        // Wi-Fi lock, close the socket so the receiver's blocking receive fails, wake the player,
        // then wait for it.
        audioStopped = true;

        if (audioHandler != null) {
            audioHandler.removeCallbacksAndMessages(null);
        }

        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }

        if (audioSocket != null) {
            audioSocket.close();
        }

        // Wakes the player if it is waiting on an empty queue, so it sees audioStopped.
        if (audioQueue != null) {
            synchronized (audioQueue) {
                audioQueue.notify();
            }
        }

        // join returns only after the player has joined the receiver and released the AudioTrack.
        if (audioPlayThread != null) {
            try {
                audioPlayThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        audioSocket = null;
        audioPlayThread = null;
    }

    Thread audioPlayThread = null;
    Timer statsTimer = null;

    final class ScreenGrabber implements Runnable {

        /**
         * holder is null in ImageView mode, where frames go to showBitmap instead of drawFrame.
         */
        public ScreenGrabber(SurfaceHolder holder) {
            surfaceHolder = holder;
        }

        private SurfaceHolder surfaceHolder;

        public void run() {
            while (!screenStopped) {
                // While paused, the grabber waits on the screenThread object. stopScreen and
                // resumeScreen set their flag before they notify that object, so the flags are
                // checked again under its lock and a notify that came first is not waited for.
                if (screenPaused) {
                    try {
                        synchronized (screenThread) {
                            if (screenPaused && !screenStopped) {
                                screenThread.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // A round tries up to ten fetches 100 ms apart and ends early on pause or stop;
                // spentTime, failed tries included, is the Network figure drawn on the frame.
                long startTime = System.currentTimeMillis();
                int totalFetch = 10;

                Bitmap image = null;
                do {
                    image = null;
                    try {
                        image = fetchScreenshot();
                    } catch (IOException e) {
                    }

                    if (image != null) {
                        break;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (!screenPaused && !screenStopped && --totalFetch > 0);
                long spentTime = System.currentTimeMillis() - startTime;

                if (image != null) {
                    int w = image.getWidth();
                    int h = image.getHeight();

                    slowdownWarned = false;

                    // the screen orientation no longer fits the display mode
                    if (!matrixDirty && ((w < h) != secondDisplay) && uiHandler != null) {
                        // Either message is followed by return, which ends this grabber's run
                        // while screenThread still refers to it.
                        if (secondDisplay) {
                            uiHandler.sendEmptyMessage(1005);
                        } else {
                            uiHandler.sendEmptyMessage(1004);
                        }
                        return;
                    }

                    // An image view's size is 0 until it is laid out. The size is re-read and
                    // this frame is dropped. A surface is drawn at its own frame's size.
                    if (imageView != null && (viewWidth == 0 || viewHeight == 0)) {
                        viewWidth = imageView.getWidth();
                        viewHeight = imageView.getHeight();
                        continue;
                    }

                    // The flags are checked again because the fetch round can take seconds; a
                    // frame fetched just before a pause or stop is discarded.
                    if (!screenPaused && !screenStopped) {
                        if (imageView != null) {
                            showBitmap(image);
                        } else {
                            drawFrame(surfaceHolder, image, spentTime);
                        }
                    }
                    // The fetched bitmap is recycled once it has been drawn or discarded.
                    image.recycle();
                    image = null;
                } else {
                    // After a failed round the grabber waits 2000 ms before starting the next one.
                    if (uiHandler != null && !slowdownWarned) {
                        // screenshot fetching is slow
                        uiHandler.sendEmptyMessage(1003);
                    }
                    slowdownWarned = true;
                    Log.w(TAG, "Slow down the frequency of screenshot!");
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * A buffer and the number of its leading bytes that hold audio.
     */
    final class AudioChunk {
        byte[] data = null;
        int length = 0;
        AudioChunk(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
    }
    /**
     * Shared by the receiver and the player; created in startController, it is also the monitor
     * for their wait and notify.
     */
    Queue<AudioChunk> audioQueue = null;
    volatile boolean audioStopped = false;
    final class AudioPlayer extends Thread {

        public void run() {
            // The track is created once and reused while it exists: 48 kHz, stereo, 16-bit PCM,
            // with a buffer twice the platform minimum.
            synchronized (audioLock) {
                if (audioTrack == null) {
                    Log.d(TAG, "Create Audio Track!");
                    audioBufferSize = 2 * AudioTrack.getMinBufferSize(
                                          48000, AudioFormat.CHANNEL_OUT_STEREO,
                                          AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000,
                                                AudioFormat.CHANNEL_OUT_STEREO,
                                                AudioFormat.ENCODING_PCM_16BIT,
                                                audioBufferSize,
                                                AudioTrack.MODE_STREAM);
                }
            }

            audioTrack.play();

            // The receiver starts only after playback has begun, and it is joined before the track
            // is released.
            AudioReceiver rcvThread = new AudioReceiver();
            rcvThread.start();

            while (!audioStopped) {
                AudioChunk block = null;

                try {
                    block = audioQueue.poll();
                } catch (Exception e) {}

                // An empty queue parks the thread on audioQueue until enqueueAudio, the receiver's
                // exit or stopAudio notifies it. The loop then rechecks audioStopped. stopAudio
                // sets it before its notify, so it is checked again under the lock.
                if (block == null) {
                    // dont' have any data.
                    synchronized (audioQueue) {
                        try {
                            if (!audioStopped) {
                                audioQueue.wait();
                            }
                        } catch (InterruptedException e) {
                            // wait interupted
                        }
                    }
                    continue;
                } else {
                    // too much queued: drop the backlog
                    if (audioQueue.size() > 3) {
                        Log.d(TAG, "[Morgan] Drop Data: " + audioQueue.size());
                        audioQueue.clear();
                    }
                }

                // In streaming mode write blocks until the track has taken the data.
                audioTrack.write(block.data, 0, block.length);
            }

            try {
                rcvThread.join(); // wait for the receiver thread to end.
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Released under the same lock as creation, then the queue is cleared so the next
            // start begins empty.
            synchronized (audioLock) {
                Log.d(TAG, "Release Audio Track!");
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }

            audioQueue.clear();
        }
    }

    final class AudioReceiver extends Thread {

        public void run() {
            // A timer sends the text audio to the remote PORT_AUDIO_SEND after 1000 ms and then
            // every 3000 ms while the receiver runs; it is cancelled when the loop ends.
            statsTimer = new Timer();
            statsTimer.schedule(new TimerTask() {
                public void run() {
                    byte[] request = "audio".getBytes();
                    try {
                        DatagramPacket packet = new DatagramPacket(request,
                                                                   request.length, InetAddress
                                                                   .getByName(remoteAddress), PORT_AUDIO_SEND);
                        audioSendSocket.send(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }, 1000, 3000);

            // Datagrams are packed back to back into one 36864-byte buffer; once less than a third
            // (12288 bytes) is left, the filled part is queued and a new buffer begun. With
            // 4096-byte datagrams, seven fill 28672 bytes and leave 8192, so the next pass queues
            // 28672 bytes.
            final int READ_BUFFER_SIZE = 36864; // byte
            int timeout = 0;
            long totalRead = 0;
            long totalSize = 0;

            byte[] buffer = null;
            int blockLeft = 0;

            long begTime = System.currentTimeMillis();
            DatagramPacket packet;

            while (!audioStopped) {
                // timeout counts loop passes plus 10 for each failed receive; past 29 the rate is
                // computed and statusText updated. Example: 96000 bytes in 500 ms give 192000 B/s,
                // shown as 187.50 KB/s.
                if (++timeout > 29) {
                    // display speed
                    long endTime = System.currentTimeMillis();
                    // totalRead and the elapsed time are longs, so the rate is already a whole
                    // number before it becomes a float.
                    float speed = 1000 * totalRead / (endTime - begTime);
                    String strSpeed = null;
                    if (speed < 1024) {
                        strSpeed = String.format("%.2f B/s", speed);
                    } else if (speed < 1024 * 1024) {
                        strSpeed = String.format("%.2f KB/s", speed / 1024);
                    } else if (speed < 1024 * 1024 * 1024) {
                        strSpeed = String.format("%.2f MB/s", speed / (1024
                                                 * 1024));
                    } else {
                        strSpeed = String.format("%.2f GB/s", speed / (1024
                                                 * 1024 * 1024));
                    }
                    totalSize += totalRead;
                    totalRead = 0;
                    begTime = endTime;
                    statusText = "Audio: " + strSpeed + " (Totle: "
                                 + totalSize + ")";

                    timeout = 0;
                }
                try {
                    // On the first pass buffer is null and blockLeft is 0, so the null enqueue is
                    // ignored and the first buffer is allocated.
                    if (blockLeft < READ_BUFFER_SIZE / 3) {
                        // enqueue the old buffer, if it have any space
                        enqueueAudio(buffer, READ_BUFFER_SIZE - blockLeft);

                        buffer = new byte[READ_BUFFER_SIZE];
                        blockLeft = READ_BUFFER_SIZE;
                    }
                    // A partly filled buffer waits only 100 ms for more data, so a gap in the
                    // stream flushes it quickly; an empty buffer waits 3000 ms.
                    if (READ_BUFFER_SIZE > blockLeft) {
                        audioSocket.setSoTimeout(100);
                    } else {
                        audioSocket.setSoTimeout(3000);
                    }

                    // read audio data
                    packet = new DatagramPacket(buffer, READ_BUFFER_SIZE
                                                - blockLeft, blockLeft);
                    // Each datagram lands at the first free offset and is cut off if it is longer
                    // than the space left.
                    audioSocket.receive(packet);

                    if (packet.getLength() > 0) {
                        blockLeft -= packet.getLength();
                        totalRead += packet.getLength();
                    }
                } catch (IOException e) {
                    // maybe: time out, socket closed
                    if (READ_BUFFER_SIZE > blockLeft) {
                        enqueueAudio(buffer, READ_BUFFER_SIZE - blockLeft);

                        buffer = new byte[READ_BUFFER_SIZE];

                        blockLeft = READ_BUFFER_SIZE;
                    }

                    timeout += 10;
                    continue;
                }
            }

            statsTimer.cancel();

            // A last notify wakes the player in case it is waiting on an empty queue.
            if (audioQueue != null) {
                synchronized (audioQueue) {
                    audioQueue.notify();
                }
            }
        }
    }

    /**
     * Null data is ignored. The chunk is offered without the lock, which the concurrent queue
     * allows, and the lock is taken only to notify the waiting player.
     */
    void enqueueAudio(byte[] data, int length) {
        if (data != null) {
            AudioChunk block = new AudioChunk(data, length);
            audioQueue.offer(block);

            synchronized (audioQueue) {
                audioQueue.notify();
            }
        }
    }

    /**
     * ImageView drawing state: matrix fits the screenshot into a view of viewWidth by viewHeight,
     * and ssBitmap is the latest transformed frame handed to the view.
     */
    Matrix matrix = null;
    int viewWidth = 0;
    int viewHeight = 0;
    ImageView imageView = null;
    Handler imageHandler = null;

    Bitmap ssBitmap = null;

    // build the matrix that fits the bitmap into the view, rotating when orientations differ
    private void updateMatrix(Bitmap image) {
        // When the image and view orientations differ, the image is turned 90 degrees about (h/2,
        // h/2) and scaled. A 1280x720 image in a 720x1280 view: the corners (0, 0) and (1280, 720)
        // land on (720, 0) and (0, 1280), and the scales are 720/720 and 1280/1280, so it fills
        // the view. Switching swapAxes clears the touch scales.
        if (matrix == null || matrixDirty) {
            int w, h;
            w = image.getWidth();
            h = image.getHeight();
            matrix = new Matrix();
            if ((w > h) != (viewWidth > viewHeight)) {
                // rotate 90 *
                matrix.setRotate(90, (float) h / 2, (float) h / 2);
                int nt = w;
                w = h;
                h = nt;
                if (!swapAxes) {
                    scaleX = scaleY = 0;
                    swapAxes = true;
                }
            } else {
                if (swapAxes) {
                    scaleX = scaleY = 0;
                    swapAxes = false;
                }
            }
            matrix.postScale((float) viewWidth / w,
                             (float) viewHeight / h);
        }
    }

    // common draw
    private void showBitmap(Bitmap image) {
        // loop starts at 1, so each call makes one transformed copy, posts it and sends 1006.
        int loop = 1;
        if (useImageView) {
            updateMatrix(image);
        }

        while (loop-- > 0) {
            ssBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                                           image.getHeight(), matrix, true);

            class MyRunnable implements Runnable {
                public void run() {
                    imageView.setImageBitmap(ssBitmap);
                }
            };

            // The runnable reads ssBitmap when it runs, so if a newer frame replaced the field
            // first, that newer frame is the one shown.
            imageHandler.post(new MyRunnable());

            if (uiHandler != null) {
                // frame drawn
                uiHandler.sendEmptyMessage(1006);
            }
        }
    }

    /**
     * Text for the TV's voice service: key is the TV's host, code the TCP port of that service and
     * value the text.
     */
    static final class KeyValue {
        /**
         * Fixed TCP port; every KeyValue gets it as code.
         */
        static final int PORT_VOICE = 8561;
        String key;
        int code;
        String value;

        KeyValue(String key, String value) {
            this.key = key;
            this.code = PORT_VOICE;
            this.value = value;
        }
    }

    /**
     * The what codes that the control thread's handler switches on; each post method sets one of
     * them.
     */
    final class PostMSG {

        final static int WM_RCKEY = 1;
        final static int WM_RCKEY_UP = 2;
        final static int WM_RCHOMEKEY = 3;
        final static int WM_RCTOUCHDOWN = 4;
        final static int WM_RCTOUCHMOVE = 5;
        final static int WM_SENSOR = 6;
        final static int WM_RCMOVE = 7;
        final static int WM_TOUCH = 8;
        final static int WM_TOUCHSCROLL = 9;
        final static int WM_TOUCHWHEEL = 10;
        final static int WM_RCCHECK = 11;
        final static int WM_RCNAVKEY = 12;
        final static int WM_RCADDR = 13;
    }
}
