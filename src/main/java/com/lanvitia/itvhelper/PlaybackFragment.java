/*
 * Serves as the base for playback menu fragments. It applies the app's key locks and volume
 * routing to remote key events and wires the shared RemoteController to this activity. While
 * resumed it is registered as the app's mainController. onCreate sets itvHelper and keyController
 * and must run before onKeyEvent or onResume, which use them. Its UI handler shows a network-error
 * toast for message 1001 and, for 1002, schedules a connection check after 300 ms. onResume either
 * calls noOp after 200 ms, when the fragment's input mode differs from the app's, or checks the
 * connection at once and marks the fragment resumed.
 */
package com.lanvitia.itvhelper;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lanvitia.input.RemoteController;

import java.util.HashMap;

/**
 * 播控菜单基类
 */
public class PlaybackFragment extends BaseMenuFragment {

    /** 应用程序基类 */
    protected ITVHelper itvHelper = null;

    /** 当前输入模式 */
    protected ITVHelper.InputMode inputMode = null;
    /** 标识界面是否已恢复 */
    protected boolean resumed = false;

    /** 遥控控制器 */
    protected RemoteController keyController = null;


    /** 提示音播放器 */
    MediaPlayer mediaPlayer;
    /** 提示音池 */
    SoundPool soundPool;
    /** 提示音ID表 */
    HashMap<Integer, Integer> soundIds;

    /**结束所在界面*/
    public void finishPage() {
        // Finishes the whole host activity, not just this fragment.
        if (activity != null)
            activity.finish();
    }

    // 延迟检查连接
    protected void runDelayed(int time) {
        // The handler posts to the looper of the calling thread; after time milliseconds the
        // controller checks its connection. For example, message 1002 passes 300.
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                keyController.checkConnection();
            }
        };
        handler.postDelayed(r, time);
    }

    /**
     * 遥控器按键事件响应处理函数
     * <p/>
     * 其子类可通过实现该函数，以处理特定按键
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Only back checks the action, so that one press goes back once; both the key-down and
        // key-up of the other keys reach these rules.
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            // When back is not locked, its key-down navigates back but still returns false. When
            // locked, the key is consumed and nothing else happens.
            case KeyEvent.KEYCODE_BACK:
                if (!itvHelper.lockBack) {
                    if (activity != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        activity.goBack();
                    }
                    break;
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                // A locked menu key is consumed; when unlocked it returns false and is left to
                // others.
                if (itvHelper.lockMenu) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
                if (itvHelper.lockSearch) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // With app audio off, both volume key-down and key-up go to the remote controller
                // and are consumed, so local volume does not change.
                if (!itvHelper.audioEnabled) {
                    keyController.postKeyAction(event, false);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.activity != null) {
            this.itvHelper = ((ITVHelper) this.activity.getApplication());
        }


        // The controller is a shared singleton, pointed at this fragment's activity on each
        // creation.
        this.keyController = RemoteController.getInstance();

        this.keyController.setActivity(this.activity);
        // The vibrate setting is copied only here, so a later change takes effect after the next
        // onCreate.
        keyController.vibrateEnabled = itvHelper.vibrate;

        // MediaPlayer and SoundPool both load lock_1, and soundIds maps key 1 to the pool's ID for
        // it. The pool plays up to 4 streams on the music stream.
        mediaPlayer = MediaPlayer.create(this.activity, R.raw.lock_1);

        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap();
        soundIds.put(Integer.valueOf(1),
                soundPool.load(this.activity, R.raw.lock_1, 1));
        this.keyController.setUiHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 网络错误
                    case 1001:
                        // The toast uses the application context and is shown only while an
                        // activity is attached.
                        if (PlaybackFragment.this.activity != null) {
                            Toast.makeText(
                                    PlaybackFragment.this.activity
                                            .getApplicationContext(),
                                    R.string.err_network, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        return;
                    // 检查连接
                    case 1002:
                        PlaybackFragment.this.runDelayed(300);
                        return;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // onCreate makes them again when the fragment is shown anew. MediaPlayer.create gives null
        // when it cannot prepare the sound.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // soundPool is created in every onCreate, so it is released here without a null check.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // mainController is cleared only if it still points here, so a fragment resumed before
        // this pause keeps its registration.
        if (this == itvHelper.mainController) {
            this.itvHelper.mainController = null;
        }


        super.onPause();
    }

    @Override
    public void onStop() {
        if (resumed) {
            this.resumed = false;
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.itvHelper.mainController = this;

        // A mismatch between the fragment's input mode and the app's defers to noOp after 200 ms,
        // and resumed stays false.
        if (this.inputMode != this.itvHelper.mode) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlaybackFragment.this.itvHelper.noOp();
                }
            }, 200L);
        } else {
            // With a delay of 0 the connection check runs on the next pass of the message loop,
            // not inside onResume.
            runDelayed(0);
            this.resumed = true;
        }
    }
}
