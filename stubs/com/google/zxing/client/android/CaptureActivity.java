// Stand-in for the ZXing barcode scanner's CaptureActivity, a camera scanner (a device) that no
// registry serves. The app only starts it from the menu's "扫描匹配" entry and reads nothing back,
// so this plain activity just opens and closes with Back.
package com.google.zxing.client.android;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
