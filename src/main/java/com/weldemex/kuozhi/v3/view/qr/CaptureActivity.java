/*
 * QR scanner screen. The camera is opened in onResume and released in onPause, while the preview
 * surface arrives separately through the SurfaceHolder callbacks; startPreview is called from both
 * sides and starts only when both the camera and the holder exist. Each preview frame goes to
 * onPreviewFrame, which decodes it with ZXing's QRCodeReader. On the first success it stops the
 * frame callback and finishes with RESULT_QR and the text in the "result" extra; frames without a
 * code are dropped and the next one is tried.
 */
package com.weldemex.kuozhi.v3.view.qr;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.CommonUtil;

import java.io.IOException;

/**
 * QR scanner: shows the camera preview and decodes each preview frame; the first QR text found is
 * returned with result code 2 in the "result" extra.
 */
public class CaptureActivity extends ActionBarBaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Used as the result code in place of RESULT_OK, so callers check for 2.
     */
    public static final int RESULT_QR = 2;

    private Camera mCamera;
    private SurfaceHolder mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
        setBackMode("返回", "扫一扫");
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A RuntimeException here, as when the camera is busy, shows a toast and closes the
            // screen.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            CommonUtil.shortToast(mContext, "无法打开摄像头");
            finish();
            return;
        }
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The frame callback is cleared before stopPreview and release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Nulled so startPreview and a later onPause see no camera.
            mCamera = null;
        }
    }

    private void startPreview() {
        // Whichever of onResume and surfaceCreated comes last is the one that actually starts the
        // preview.
        if (mCamera != null && mHolder != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                CommonUtil.shortToast(mContext, "无法打开摄像头");
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropped so a later onResume waits for surfaceCreated instead of using a destroyed
        // surface.
        mHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read for each frame to know the width and height the bytes are laid
        // out in.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            // Stops further frames so the result is set and finish is called only once.
            camera.setPreviewCallback(null);
            Intent intent = new Intent();
            intent.putExtra("result", text);
            setResult(RESULT_QR, intent);
            finish();
        }
    }

    public String decode(byte[] data, int width, int height) {
        // The frame is read as YUV luminance: the first width*height bytes form the Y plane, used
        // whole with no crop and no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // HybridBinarizer turns luminance into black and white; a frame with no readable code
            // throws a ReaderException, which gives null.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
