// Stand-in: the barcode scanner activity under the name that the code starts. No package serves this
// name; it hands on to zxing-android-embedded's CaptureActivity, which reads the SCAN intent's
// extras (SCAN_FORMATS, PROMPT_MESSAGE) and returns SCAN_RESULT and SCAN_RESULT_FORMAT.
package com.google.zxing.client.android;

public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
