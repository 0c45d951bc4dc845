package com.selnoren.scanner.carddeal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.selnoren.scanner.DataTruck;
import com.selnoren.scanner.engine.RecogEngine;
import com.selnoren.scanner.util.L;

/**
 * Runs recognition on a worker thread, broadcasts scanner.action.ocr_result when done, then stops
 * itself.
 */
public class OCRService extends Service implements Runnable {

    private final static String TAG = "OCRService";

    private String mPicPath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.d(TAG, "onStartCommand " + intent);

        // With a null intent there is no path to read, so it only clears captured image data and
        // stops.
        if (intent == null) {
            DataTruck.get().cleanCapImgData();
            stopSelf();
        } else {
            mPicPath = intent.getStringExtra("card_path");
            final String picPath = mPicPath;
            final int id = startId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    recog(picPath, id);
                }
            }).start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void run() {
        recog(mPicPath, -1);
    }

    private void recog(String picPath, int startId) {
        RecogEngine engine = RecogEngine.getInstance();

        L.d(TAG, "OCR_STATR!");

        // Without a path, the captured image data held in DataTruck is recognized as JPEG.
        if (TextUtils.isEmpty(picPath)) {
            engine.recogImgByJpg(DataTruck.get().getCapImgData());
        } else {
            engine.recogImgByPath(picPath);
        }

        L.d(TAG, "OCR_END!");

        // Sent once either branch returns.
        Intent intent = new Intent("scanner.action.ocr_result");
        OCRService.this.sendBroadcast(intent);

        this.stopSelf(startId);

    }

}
