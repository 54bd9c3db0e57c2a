/*
 * Shows the camera preview, takes the colour of the centre pixel from every preview frame and, on
 * a button press, sends that colour over Bluetooth. surfaceCreated opens the camera and installs a
 * preview callback that runs convertYuvToRgb, which stores the centre pixel through
 * setPickedColor. onClick reads that value under the same lock and sends it. Preview and overlay
 * views start only once surfaceChanged sees an open camera, and a failure to open navigates back
 * to "tag.control".
 */
package com.cyvirel.app.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvirel.app.R;
import com.cyvirel.bluetooth.playback.Command4Action;

public class CameraColorPickFragment extends BaseFragment implements
    SurfaceHolder.Callback, OnClickListener {

    private SurfaceView previewView;
    private SurfaceHolder previewHolder;
    private Camera camera;

    private Button pickColorButton;
    private ImageView targetImage;
    private RelativeLayout titleLayout;
    /**
     * Before any frame arrives, a click sends red 0, green 0, blue 1 from this starting value.
     */
    private int pickedColor = 1;
    private Object colorLock = new Object();

    @Override
    protected boolean onInterceptBack() {
        navigator.showTag("tag.control", 1, false);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.second_camera_pick_color_fragment,
            container, false);
        setupTitle(v, R.string.title_camera_pick, true, false);
        previewView = (SurfaceView) v.findViewById(R.id.CameraView);
        previewHolder = previewView.getHolder();

        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The holder reports surface creation, change and destruction, which drive opening,
        // previewing and releasing the camera.
        previewHolder.addCallback(this);

        pickColorButton = (Button) v.findViewById(R.id.pick_color_btn);
        pickColorButton.setOnClickListener(this);
        targetImage = (ImageView) v.findViewById(R.id.target);
        titleLayout = (RelativeLayout) v.findViewById(R.id.title_layout);
        return v;
    }

    // Converts one row of an NV21 frame and picks its middle pixel.
    public void convertYuvToRgb(int[] rgb, byte[] yuv, int width, int height) {
        int r, g, b, nY, nU = 0, nV = 0;
        // NV21 holds width*height luma bytes, then one interleaved V,U row per two luma rows; for
        // 640x480 the middle row is 240 and its chroma starts at 307200 + 120*640 = 384000.
        int i = height / 2;
        int uvp = width * height + (i >> 1) * width;

        int j;
        for (j = 0; j < width; j++) {
            nY = (0xff & yuv[i * width + j]) - 16;

            if (nY < 0) {
                nY = 0;
            }
            // A V,U pair is read on even columns and reused for the next odd column, since each
            // pair covers two pixels.
            if ((j & 1) == 0) {
                nV = (0xff & yuv[uvp++]) - 128;
                nU = (0xff & yuv[uvp++]) - 128;
            }

            // Integer arithmetic; each channel is clamped to 0..262143, an 18-bit range, before
            // packing.
            r = 1192 * nY + 1634 * nV;
            g = 1192 * nY - 833 * nV - 400 * nU;
            b = 1192 * nY + 2066 * nU;

            if (r < 0) {
                r = 0;
            } else if (r > 262143) {
                r = 262143;
            }
            if (g < 0) {
                g = 0;
            } else if (g > 262143) {
                g = 262143;
            }
            if (b < 0) {
                b = 0;
            } else if (b > 262143) {
                b = 262143;
            }

            // Each shift keeps bits 10 to 17 of its channel in that channel's byte, with alpha
            // forced to 0xff; r = 262143 gives (0x3FFFF << 6) & 0xff0000 = 0xff0000.
            rgb[j] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00)
                | ((b >> 10) & 0xff);

            // i is fixed at height/2, so this fires once per frame, at column width/2.
            if ((i == height / 2) && (j == width / 2)) {
                setPickedColor(rgb[j]);
            }
        }
    }

    public void setPickedColor(int color) {
        // An unchanged colour skips the lock; writes go under colorLock, matching the read in
        // onClick.
        if (pickedColor == color) {
            return;
        }
        synchronized (colorLock) {
            pickedColor = color;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.pick_color_btn:
            int color;
            synchronized (colorLock) {
                color = pickedColor;
            }
            // The channels are 0..255 and the byte casts keep the bit pattern, so 255 goes out as
            // 0xFF.
            byte r = (byte) Color.red(color);
            byte g = (byte) Color.green(color);
            byte b = (byte) Color.blue(color);
            try {
                // Nothing is sent when the manager or its sender is null; send exceptions are only
                // logged.
                if(null !=bluetoothManager && null != bluetoothManager.getSender())
                bluetoothManager.getSender().send(
                    new Command4Action((byte) 8, r,
                        g, b, false, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Only an opened camera starts previewing and reveals the button, target and title.
        if (camera != null) {
            camera.startPreview();
            pickColorButton.setVisibility(View.VISIBLE);
            targetImage.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() without an argument opens the first back-facing camera and throws when
            // it cannot, which lands in the catch block.
            camera = Camera.open();
            PreviewCallback previewCallback = new PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The preview size is read per frame so the conversion uses the buffer's
                    // actual dimensions.
                    Camera.Parameters parameters = camera.getParameters();
                    Size size = parameters.getPreviewSize();
                    Log.d("SnopShot", "len = " + data.length + " size = "
                        + size);
                    int[] rgb = new int[size.width * size.height];
                    convertYuvToRgb(rgb, data, size.width, size.height);
                }
            };
            camera.setPreviewCallback(previewCallback);
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();

            // Outside landscape, the display is turned 90 degrees and the rotation parameter is
            // set to match before the parameters are applied.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                parameters.set("orientation", Parameters.SCENE_MODE_PORTRAIT);
                camera.setDisplayOrientation(90);
                parameters.setRotation(90);
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            // 释放camera对象
            if (camera != null) {
                camera.release();
                camera = null;
            }
            e.printStackTrace();
            // 提示用户不允许应用使用相机
            Toast.makeText(
                getActivity(),
                "Your phone does not allow our application to open the camera",
                Toast.LENGTH_SHORT).show();
            // Leaves the camera screen the same way the back key does.
            navigator.showTag("tag.control", 1, false);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        // The callback is cleared before release so no frame reaches a released camera.
        camera.setPreviewCallback(null);
        camera.release();
    }

}
