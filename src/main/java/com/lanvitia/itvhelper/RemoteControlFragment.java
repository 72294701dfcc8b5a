/*
 * Turns the screen into a remote control for a networked device: it shows one of three pads and
 * converts touches into key traffic through the inherited keyController. onCreateView resolves the
 * target device, either from AppUtils or from saved DevicePrefs, and points RemoteController at
 * its host. It then shows the pad for the current mode. The pads are inflated once into cached
 * views and swapped inside controlFrame; the prev and next images step through them in the order
 * navigate, number, qwerty. Number-pad and qwerty keys post raw codes with postWheel, and
 * navigation keys post Android KeyEvents with postKeyPress. Tapping the device name opens
 * DeviceListActivity, and onActivityResult re-targets the controller.
 */
package com.lanvitia.itvhelper;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.input.RemoteController;
import com.lanvitia.upnp.DeviceWrapper;

import org.teleal.cling.model.meta.Device;

/**
 * Also acts as the click listener for the header, so onClick tells the back button and the device
 * name apart by identity.
 */
public final class RemoteControlFragment extends PlaybackFragment
        implements View.OnClickListener {

    private View rootView = null;
    private LayoutInflater inflater;
    private FrameLayout controlFrame;
    /**
     * Set by the power long-click handler and cleared on each ACTION_DOWN. The long click fires
     * while the finger is still down, so at ACTION_UP this flag tells whether the hold was long
     * enough; if not, a hint toast is shown.
     */
    private boolean powerLongPressed = false;

    private Button backButton = null;
    private TextView deviceNameView = null;
    /**
     * Either the live device from AppUtils or null; when null, the name and address come from
     * DevicePrefs instead.
     */
    private Device device = null;
    private String deviceAddress = null;
    private String deviceName = null;

    /**
     * Prev and next move along Navigate, Number and Qwerty; showNavigatePad, showNumberPad and
     * showQwertyPad are the places that assign the mode.
     */
    private enum Mode {Navigate, Number, Qwerty, Symble};

    /**
     * Not reset in onCreateView, so a recreated view reopens the pad that was showing last.
     */
    private Mode mode = Mode.Navigate;
    /**
     * Both toggles share shiftListener and are kept in the same checked state.
     */
    private ToggleButton shiftButton = null;
    private ToggleButton switchButton = null;
    /**
     * Read by KeyTouchListener to decide whether shift code 42 is wrapped around a key; written
     * only by shiftListener and reset in onCreateView.
     */
    private boolean shiftOn = false;

    /**
     * Cached pad views: null means not yet inflated, and onCreateView sets all three back to null
     * so the pads are rebuilt for the new view tree.
     */
    private View numberPad = null;
    private View navigatePad = null;
    private View qwertyPad = null;

    /**
     * Ties one qwerty-pad Button to its two labels and the raw code posted for it; the static
     * table keys holds one instance per button.
     */
    private final class KeyBinding {
        int keyId; // id of the button which trigger this binding
        String label; // label of the button
        String shiftLabel; // label of the button when shift is pressed
        int keyCode; // key code of the keyboard

        /**
         * False for the space and enter bindings, which are sent the same way whatever the shift
         * state.
         */
        boolean sendsShift; // regular key use shift for key press

        /**
         * Filled in by showQwertyPad when the qwerty layout is inflated; stays null until then.
         */
        Button button; // key button which trigger this binding

        /**
         * Defaults sendsShift to true, the case for every printable key in the table.
         */
        public KeyBinding(int id, String label, String shiftLabel, int keyCode) {
            this(id, label, shiftLabel, keyCode, true);
        }

        public KeyBinding(int id, String label, String shiftLabel, int keyCode, boolean sendShift) {
            this.keyId = id;
            this.label = label;
            this.shiftLabel = shiftLabel;
            this.keyCode = keyCode;
            this.sendsShift = sendShift;
        }
    }

    // raw key codes sent through postWheel, not Android KEYCODE_ values
    private final KeyBinding[] keys = new KeyBinding[] {
        new KeyBinding(R.id.btnComma, ",", "<", 51),
        new KeyBinding(R.id.btnDot, ".", ">", 52),
        new KeyBinding(R.id.btnSlash, "/", "?", 53),

        new KeyBinding(R.id.btnSemicolon, ";", ":", 39),
        new KeyBinding(R.id.btnSingleQuotes, "'", "\"", 40),
        new KeyBinding(R.id.btnLeftBracket, "[", "{", 26),
        new KeyBinding(R.id.btnRightBracket, "]", "}", 27),
        new KeyBinding(R.id.btnBackSlash, "\\", "|", 43),

        new KeyBinding(R.id.btnMinus, "-", "_", 12),
        new KeyBinding(R.id.btnEqual, "=", "+", 13),
        new KeyBinding(R.id.btn_1, "1", "!", 2),
        new KeyBinding(R.id.btn_2, "2", "@", 3),
        new KeyBinding(R.id.btn_3, "3", "#", 4),
        new KeyBinding(R.id.btn_4, "4", "$", 5),
        new KeyBinding(R.id.btn_5, "5", "%", 6),
        new KeyBinding(R.id.btn_6, "6", "^", 7),
        new KeyBinding(R.id.btn_7, "7", "&", 8),
        new KeyBinding(R.id.btn_8, "8", "*", 9),
        new KeyBinding(R.id.btn_9, "9", "(", 10),
        new KeyBinding(R.id.btn_0, "0", ")", 11),

        new KeyBinding(R.id.btnQ, "q", "Q", 16),
        new KeyBinding(R.id.btnW, "w", "W", 17),
        new KeyBinding(R.id.btnE, "e", "E", 18),
        new KeyBinding(R.id.btnR, "r", "R", 19),
        new KeyBinding(R.id.btnT, "t", "T", 20),
        new KeyBinding(R.id.btnY, "y", "Y", 21),
        new KeyBinding(R.id.btnU, "u", "U", 22),
        new KeyBinding(R.id.btnI, "i", "I", 23),
        new KeyBinding(R.id.btnO, "o", "O", 24),
        new KeyBinding(R.id.btnP, "p", "P", 25),

        new KeyBinding(R.id.btnA, "a", "A", 30),
        new KeyBinding(R.id.btnS, "s", "S", 31),
        new KeyBinding(R.id.btnD, "d", "D", 32),
        new KeyBinding(R.id.btnF, "f", "F", 33),
        new KeyBinding(R.id.btnG, "g", "G", 34),
        new KeyBinding(R.id.btnH, "h", "H", 35),
        new KeyBinding(R.id.btnJ, "j", "J", 36),
        new KeyBinding(R.id.btnK, "k", "K", 37),
        new KeyBinding(R.id.btnL, "l", "L", 38),

        new KeyBinding(R.id.btnZ, "z", "Z", 44),
        new KeyBinding(R.id.btnX, "x", "X", 45),
        new KeyBinding(R.id.btnC, "c", "C", 46),
        new KeyBinding(R.id.btnV, "v", "V", 47),
        new KeyBinding(R.id.btnB, "b", "B", 48),
        new KeyBinding(R.id.btnN, "n", "N", 49),
        new KeyBinding(R.id.btnM, "m", "M", 50),

        new KeyBinding(R.id.btnGrave, "`", "~", 41),
        new KeyBinding(R.id.btnSpace, "空格", "空格", 57, false),
        new KeyBinding(R.id.btnEnter, "回车", "回车", 28, false),
    };

    /**
     * Shared by the shift and switch toggles. It relabels every qwerty key and then mirrors the
     * state onto both toggles. CompoundButton notifies only when the checked state actually
     * changes, so the call that hits the already-updated toggle does not fire again.
     */
    private CompoundButton.OnCheckedChangeListener shiftListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // update the labels of all keys
            for (KeyBinding key : keys) {
                // Relies on key.button being set; the toggles live only in the qwerty layout, so
                // showQwertyPad has bound the buttons before this can run.
                key.button.setText(isChecked ? key.shiftLabel : key.label);
            }
            // Updated after relabelling; later touches read it to decide whether to send shift.
            shiftOn = isChecked;
            shiftButton.setChecked(isChecked);
            switchButton.setChecked(isChecked);
        }
    };

    /**
     * Per-key touch handler for the qwerty pad; showQwertyPad creates one for each KeyBinding.
     */
    private final class KeyTouchListener implements View.OnTouchListener {
        private KeyBinding key;
        public KeyTouchListener(KeyBinding key) {
            this.key = key;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every action is forwarded as is, including moves and cancels, and not only down and
            // up.
            int action = event.getAction();
            // use shift
            if (key.sendsShift && shiftOn) {
                if (ACTION_DOWN == action) {
                    keyController.postWheel(action, 42);
                }
            }

            // post key event
            keyController.postWheel(action, key.keyCode);

            // Shift is released only after the key's own up event, which mirrors the press order
            // above.
            if (key.sendsShift && shiftOn) {
                if (ACTION_UP == action) {
                    keyController.postWheel(action, 42);
                }
            }
            // Returns false so the Button still handles the touch itself and shows its pressed
            // state.
            return false;
        }
    }

    /**
     * Shared by every ImageView key on the navigate and number pads. Each branch swaps the image
     * between its normal and focus drawables, then either sets the code to send or handles the
     * touch itself and returns early.
     */
    private View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // number pad keys send raw key codes through postWheel, the others send Android key events
            boolean isWheel = false;
            int action = event.getAction();
            // Stays -1 only for an id that no branch matches.
            int code = -1;
            switch(v.getId()) {
                // Number-pad digits use raw codes, so 0 maps to 11 and 1 to 9 map to 2 to 10, the
                // same values the qwerty digit bindings use.
                case R.id.imgRMNum0:
                    code = 11;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_0);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_0_focus);
                    break;
                case R.id.imgRMNum1:
                    code = 2;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_1);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_1_focus);
                    break;
                case R.id.imgRMNum2:
                    code = 3;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_2);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_2_focus);
                    break;
                case R.id.imgRMNum3:
                    code = 4;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_3);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_3_focus);
                    break;
                case R.id.imgRMNum4:
                    code = 5;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_4);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_4_focus);
                    break;
                case R.id.imgRMNum5:
                    code = 6;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_5);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_5_focus);
                    break;
                case R.id.imgRMNum6:
                    code = 7;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_6);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_6_focus);
                    break;
                case R.id.imgRMNum7:
                    code = 8;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_7);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_7_focus);
                    break;
                case R.id.imgRMNum8:
                    code = 9;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_8);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_8_focus);
                    break;
                case R.id.imgRMNum9:
                    code = 10;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_9);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_9_focus);
                    break;
                // Sends 28, the code the qwerty enter binding also uses.
                case R.id.imgRMNumOK:
                    code = 28;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_ok_num);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_ok_num_focus);
                    break;
                // Sends 14, the code the qwerty backspace listener also posts.
                case R.id.imgRMNumBackspace:
                    code = 14;
                    isWheel = true;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_backspace);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_backspace_focus);
                    break;
                // Navigation-pad keys use Android KEYCODE_ values and leave isWheel false.
                case R.id.imgRMMenu:
                    code = KeyEvent.KEYCODE_MENU;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_menu);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_menu_focus);
                    break;
                case R.id.imgRMHome:
                    code = KeyEvent.KEYCODE_HOME;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_home);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_home_focus);
                    break;
                case R.id.imgRMBack:
                    code = KeyEvent.KEYCODE_BACK;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_back);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_back_focus);
                    break;
                case R.id.imgRMLeft:
                    code = KeyEvent.KEYCODE_DPAD_LEFT;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_left);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_left_focus);
                    break;
                case R.id.imgRMUp:
                    code = KeyEvent.KEYCODE_DPAD_UP;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_up);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_up_focus);
                    break;
                case R.id.imgRMRight:
                    code = KeyEvent.KEYCODE_DPAD_RIGHT;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_right);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_right_focus);
                    break;
                case R.id.imgRMDown:
                    code = KeyEvent.KEYCODE_DPAD_DOWN;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_down);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_down_focus);
                    break;
                case R.id.imgRMOK:
                    code = KeyEvent.KEYCODE_DPAD_CENTER;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_ok);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_ok_focus);
                    break;
                case R.id.imgRMVUp:
                    code = KeyEvent.KEYCODE_VOLUME_UP;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_volumeup);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_volumeup_focus);
                    break;
                case R.id.imgRMVDown:
                    code = KeyEvent.KEYCODE_VOLUME_DOWN;
                    if (ACTION_UP == action)
                        ((ImageView)v).setImageResource(R.drawable.key_volumedown);
                    else if (ACTION_DOWN == action)
                        ((ImageView)v).setImageResource(R.drawable.key_volumedown_focus);
                    break;
                case R.id.imgRMPrev:
                    // Only steps back on release: Number goes to Navigate and Qwerty goes to
                    // Number. Navigate has no previous pad, so no case matches it. Nothing is sent
                    // to the device.
                    if (ACTION_UP == action) {
                        ((ImageView)v).setImageResource(R.drawable.key_prev);
                        switch (mode) {
                            case Number:
                                showNavigatePad();
                                break;
                            case Qwerty:
                                showNumberPad();
                                break;
                        }
                    }
                    else if (ACTION_DOWN == action) {
                        ((ImageView)v).setImageResource(R.drawable.key_prev_focus);
                    }
                    // Consumes the touch so it never reaches the sending code below.
                    return true;
                // On release, Navigate goes to Number and Number goes to Qwerty. Qwerty falls
                // through the switch with no change.
                case R.id.imgRMNext:
                    if (ACTION_UP == action) {
                        ((ImageView)v).setImageResource(R.drawable.key_next);
                        switch (mode) {
                            case Number:
                                showQwertyPad();
                                break;
                            case Navigate:
                                showNumberPad();
                                break;
                        }

                    }
                    else if (ACTION_DOWN == action) {
                        ((ImageView)v).setImageResource(R.drawable.key_next_focus);
                    }
                    return true;
                // Sends nothing on a tap. The power key goes out only from the long-click handler
                // set in showNavigatePad.
                case R.id.imgRMPower:
                    if (ACTION_UP == action) {
                        ((ImageView)v).setImageResource(R.drawable.key_power);
                        // Shows the hint only if no long click happened since the matching
                        // ACTION_DOWN.
                        if (!powerLongPressed) {
                            Toast.makeText(activity, R.string.hold_power, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (ACTION_DOWN == action) {
                        ((ImageView)v).setImageResource(R.drawable.key_power_focus);
                        powerLongPressed = false;
                    }
                    // Returns false so the view's own touch handling still runs and can detect the
                    // long press.
                    return false;
            }

            // Only down and up reach the device. Any other action, such as a move, is dropped and
            // reported as not handled.
            if (ACTION_DOWN == action || ACTION_UP == action) {
                if (isWheel) {
                    keyController.postWheel(action, code);
                } else {
                    // MotionEvent and KeyEvent share the values 0 for down and 1 for up, so the
                    // touch action can be passed straight in as the key action.
                    KeyEvent ke = new KeyEvent(action, code);

                    keyController.postKeyPress(ke);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Builds the screen each time the view is created: the header, the target device, the
     * controller address and the pad for the current mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the inherited inputMode field that marks this fragment as the remote-control input
        // mode.
        inputMode = ITVHelper.InputMode.REMOTE_CONTROL;
        rootView = inflater.inflate(R.layout.remotecontrol, container, false);
        // Kept so the show*Pad methods can inflate their pads later.
        this.inflater = inflater;

        controlFrame = (FrameLayout) rootView.findViewById(R.id.controlframe);
        backButton = (Button) rootView.findViewById(R.id.button1);
        backButton.setOnClickListener(this);
        deviceNameView = (TextView) rootView
                .findViewById(R.id.textView1);
        deviceNameView.setOnClickListener(this);

        // A device from AppUtils wins; otherwise the last saved name and IP from DevicePrefs are
        // used.
        device = AppUtils.getDevice();
        if (device == null) {
            DevicePrefs dp = new DevicePrefs(activity);
            deviceName = dp.getDeviceName();
            deviceAddress = dp.getDeviceIp();
        } else {
            deviceAddress = DeviceWrapper.getHost(device);
            deviceName = DeviceWrapper.getFriendlyName(device);
        }
        // With no name, from either source, the header shows the not-connected text.
        if (deviceName != null)
            deviceNameView.setText(deviceName + " ▼");
        else
            deviceNameView.setText(R.string.no_connect);
        // The controller is only pointed at a host when an address is known; otherwise
        // keyController is not assigned here.
        if (deviceAddress != null) {
        	keyController = RemoteController.getInstance();
        	keyController.setRemoteAddress(deviceAddress);
        }

        // The cached pads belong to the previous view tree, so they are dropped and rebuilt on
        // demand. The shift state goes back to off because the new qwerty pad starts unchecked
        // with lowercase labels.
        navigatePad = null;
        numberPad = null;
        qwertyPad = null;
        shiftOn = false;
        // Shows the pad the user last chose, which is Navigate on first creation.
        switch (mode) {
            case Navigate:
                showNavigatePad();
                break;
            case Number:
                showNumberPad();
                break;
            case Qwerty:
                showQwertyPad();
                break;
        }
        return rootView;
    }

    /**
     * Key events handed to this fragment: a back press shuts down the activity, and everything
     * else is left unhandled.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Acts on the down event only, so the release that follows returns false.
                if (action == KeyEvent.ACTION_DOWN && activity != null) {
                    activity.shutdown();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Handles the result of the device list started from onClick. Only a request and a result that
     * both equal 16 refresh the device.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 16 && requestCode == 16) {
            device = AppUtils.getDevice();
            // Same name and address handling as onCreateView, but only from AppUtils. DevicePrefs
            // is not consulted here.
            if (device != null) {
                deviceAddress = DeviceWrapper.getHost(device);
                deviceName = DeviceWrapper.getFriendlyName(device);
                if (deviceName != null)
                    deviceNameView.setText(deviceName + "▼");
                else
                    deviceNameView.setText(R.string.no_connect);
                if (deviceAddress != null) {
                	keyController = RemoteController.getInstance();
                	keyController.setRemoteAddress(deviceAddress);
                }
            } else {
                // With no device, only the header changes; keyController keeps whatever address it
                // already had.
                deviceNameView.setText(R.string.no_connect);
            }
        }

        // Called for every result, including ones this method ignored.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates and binds the number pad once, then reuses it until onCreateView clears the cache. It
     * binds both prev and next because it sits in the middle of the pad order.
     */
    private void showNumberPad() {
        // Mode is set before any inflation, so prev and next see the right pad even when the view
        // is cached.
        mode = Mode.Number;
        if (numberPad == null) {
            // Inflated without a parent; controlFrame becomes its parent below.
            View view = inflater.inflate(R.layout.remote_number, null);

            // bind number pad key
            ((ImageView) view.findViewById(R.id.imgRMNum0)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNum1)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNum2)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNum3)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNum4)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNum5)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNum6)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNum7)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNum8)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNum9)).setOnTouchListener(keyTouchListener);

            // bind ok & backspace key
            ((ImageView) view.findViewById(R.id.imgRMNumOK)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNumBackspace)).setOnTouchListener(keyTouchListener);

            // bind previous & next key
            ((ImageView) view.findViewById(R.id.imgRMPrev)).setOnTouchListener(keyTouchListener);
            ((ImageView) view.findViewById(R.id.imgRMNext)).setOnTouchListener(keyTouchListener);

            // Cached until onCreateView clears it, so the listeners above are bound only once per
            // view tree.
            numberPad = view;
        }

        // A view can have only one parent, so the frame is emptied before a cached pad is added
        // back.
        controlFrame.removeAllViews();
        controlFrame.addView(numberPad);
    }

    /**
     * Inflates and binds the navigation pad once, then reuses it. It binds only next, because this
     * pad is first in the order.
     */
    private void showNavigatePad() {
        mode = Mode.Navigate;
        if (navigatePad == null) {
            View view = inflater.inflate(R.layout.remote_navigate, null);
            // navigation pad
            ImageView power = (ImageView) view.findViewById(R.id.imgRMPower);
            power.setOnTouchListener(keyTouchListener);
            // Sends a full down and up pair for the power key in one go, then sets the flag that
            // suppresses the hint on release.
            power.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    keyController.postKeyPress(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
                    keyController.postKeyPress(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER));
                    powerLongPressed = true;
                    // Returning true consumes the long click.
                    return true;
                }
            });
            power.setVisibility(View.VISIBLE);
            ((ImageView)view.findViewById(R.id.imgRMHome)).setOnTouchListener(keyTouchListener);
            ((ImageView)view.findViewById(R.id.imgRMMenu)).setOnTouchListener(keyTouchListener);
            ((ImageView)view.findViewById(R.id.imgRMBack)).setOnTouchListener(keyTouchListener);

            ((ImageView)view.findViewById(R.id.imgRMUp)).setOnTouchListener(keyTouchListener);
            ((ImageView)view.findViewById(R.id.imgRMDown)).setOnTouchListener(keyTouchListener);
            ((ImageView)view.findViewById(R.id.imgRMLeft)).setOnTouchListener(keyTouchListener);
            ((ImageView)view.findViewById(R.id.imgRMRight)).setOnTouchListener(keyTouchListener);
            ((ImageView)view.findViewById(R.id.imgRMOK)).setOnTouchListener(keyTouchListener);

            ((ImageView)view.findViewById(R.id.imgRMVUp)).setOnTouchListener(keyTouchListener);
            ((ImageView)view.findViewById(R.id.imgRMVDown)).setOnTouchListener(keyTouchListener);

            // other key
            ((ImageView)view.findViewById(R.id.imgRMNext)).setOnTouchListener(keyTouchListener);
            // Stored so later switches to this pad skip inflation and binding.
            navigatePad = view;
        }

        // Same swap as the other pads: the frame holds one pad at a time.
        controlFrame.removeAllViews();
        controlFrame.addView(navigatePad);
    }

    /**
     * Inflates the qwerty pad once, wires each KeyBinding to its Button and binds the two shift
     * toggles. It binds only prev, because this pad is last in the order.
     */
    private void showQwertyPad() {
        mode = Mode.Qwerty;
        if (qwertyPad == null) {
            View view = inflater.inflate(R.layout.remote_qwerty, null);
            ((ImageView)view.findViewById(R.id.imgRMPrev)).setOnTouchListener(keyTouchListener);
            ((ImageView)view.findViewById(R.id.imgQwertyBackspace)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    keyController.postWheel(event.getAction(), 14);
                    return false;
                }
            });

            // qwerty keyboard
            for (KeyBinding key : keys) {
                Button button = (Button)view.findViewById(key.keyId);
                button.setOnTouchListener(new KeyTouchListener(key));
                key.button = button;
            }

            // Both toggles share one listener, and either one flips shift for the whole pad.
            shiftButton = (ToggleButton) view.findViewById(R.id.btnShift);
            shiftButton.setOnCheckedChangeListener(shiftListener);
            switchButton = (ToggleButton) view.findViewById(R.id.btnSwitch);
            switchButton.setOnCheckedChangeListener(shiftListener);
            qwertyPad = view;
        }

        controlFrame.removeAllViews();
        controlFrame.addView(qwertyPad);
    }

    /**
     * Handles the two header views registered in onCreateView.
     */
    @Override
    public void onClick(View v) {
        // The back button closes the activity. Tapping the device name opens the device list,
        // whose result arrives in onActivityResult.
        if (v == backButton)
            activity.shutdown();

        else if (v == deviceNameView) {
            // Opens the device list through startForResult; the chosen device arrives in
            // onActivityResult.
            Intent intent = new Intent();
            intent.setClass(activity, DeviceListActivity.class);
            startForResult(intent);
        }
    }

}
