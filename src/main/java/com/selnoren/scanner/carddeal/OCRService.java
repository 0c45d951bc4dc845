/*
 * Runs card recognition off the main thread and broadcasts scanner.action.ocr_result when the
 * engine returns. Each start command spawns a thread that recognizes either the image file named
 * by the card_path extra or, when that extra is empty, the captured JPEG bytes held by DataTruck.
 * A null intent clears DataTruck's captured data and stops the service.
 */
package com.selnoren.scanner.carddeal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.selnoren.scanner.DataTruck;
import com.selnoren.scanner.engine.RecogEngine;
import com.selnoren.scanner.util.L;

public class OCRService extends Service {

    private final static String TAG = "OCRService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        L.d(TAG, "onStartCommand " + intent);

        if (intent == null) {
            DataTruck.get().cleanCapImgData();
            stopSelf();
        } else {
            final String picPath = intent.getStringExtra("card_path");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    recog(picPath, startId);
                }
            }).start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void recog(String picPath, int startId) {
        RecogEngine engine = RecogEngine.getInstance();

        L.d(TAG, "OCR_STATR!");

        if (TextUtils.isEmpty(picPath)) {
            engine.recogImgByJpg(DataTruck.get().getCapImgData());
        } else {
            engine.recogImgByPath(picPath);
        }

        L.d(TAG, "OCR_END!");

        // The broadcast carries no extras, only the action.
        Intent intent = new Intent("scanner.action.ocr_result");
        OCRService.this.sendBroadcast(intent);

        // Stopping by startId lets the service keep running if a later start command has arrived
        // since this one.
        this.stopSelf(startId);

    }

}
