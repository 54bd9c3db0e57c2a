/*
 * Screen that controls a remote light over Bluetooth with a switch button and a circular slider.
 * The slider angle lives in static fields, so it outlives the fragment; onCreateView puts it back
 * on the slider and derives the on/off icon from it. The switch zeroes or restores that angle and
 * sends an on/off value. Slider moves become a brightness through table interpolation and are sent
 * along with the raw angle. When disconnected, any tap or slide opens the device list instead, and
 * only if this page is current.
 */
package com.cyvirel.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyvirel.app.R;
import com.cyvirel.bluetooth.playback.Command3Action;
import com.cyvirel.bluetooth.playback.ValueAction;
import com.cyvirel.bluetooth.view.CircularSlider;

import java.io.IOException;

/**
 * 此类描述的是：灯光控制界面
 * <p/>
 */
public class LightControlFragment extends BaseFragment implements View.OnClickListener, CircularSlider.OnAngleChangedListener {

    private Button lightSwitch;
    private boolean lightOn = false;
    private CircularSlider angleSlider;
    /**
     * Static, so shared by all instances: the last non-zero angle, restored when the switch turns
     * the light back on; it starts at 30.
     */
    private static int savedAngle = 30;
    private static int angleValue = 30;

    // 角度到亮度的对照表，取值时在相邻两项之间插值
    private final int[] brightnessTable = new int[]
            {
                    128, 134, 140, 146, 153, 160, 167, 175, 183, 192, 201, 210, 220, 230, 241, 252, 264, 276,
                    289, 303, 317, 332, 348, 364, 381, 399, 418, 438, 459, 481, 504, 528, 553, 579, 606, 634,
                    664, 695, 727, 761, 796, 833, 872, 912, 954, 998, 1044, 1092, 1142, 1194, 1248, 1304, 1362,
                    1423, 1486, 1552, 1620, 1691, 1765, 1841, 1920, 2002, 2087, 2175, 2266, 2360, 2457, 2557,
                    2660, 2767, 2877, 2990, 3106, 3225, 3348, 3474, 3603, 3735, 3870, 4008, 4096
            };

    // --------------------------------------------------------
    // UI函数
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 第二个Fragmnet
        View view = inflater.inflate(R.layout.second_light_control_fragment, container, false);

        // title
        setupTitle(view, R.string.title_light_control, false, true);

        // 光环
        Button lightRing = (Button)view.findViewById(R.id.rgb_ring);
        // The ring button shares this listener, but onClick has no case for it, so a tap only runs
        // the connection check.
        lightRing.setOnClickListener(this);

        // 灯光开关
        lightSwitch = (Button)view.findViewById(R.id.light_swtich);
        lightSwitch.setOnClickListener(this);

        // 灯光圆盘
        angleSlider = (CircularSlider)view.findViewById(R.id.light_slider);
        angleSlider.setOnAngleChangedListener(this);
        // The static angle is restored before syncLightState derives lightOn from it, so the icon
        // matches the slider.
        angleSlider.setAngleValueOut(angleValue);

        // 确定开关状态
        syncLightState();

        setTitleEnabled(true, R.string.title_light_control);

        onViewReady();

        return view;
    }

    // --------------------------------------------------------
    // 处理函数
    private void toggleLight() {
        // 变换开关状态
        if (lightOn) {
            lightOn = false;
            // The angle is kept before it is zeroed, so switching on again returns to the same
            // brightness, e.g. 120 → off (0) → on (120).
            savedAngle = angleValue;
            angleValue = 0;
            angleSlider.setAngleValueOut(angleValue);
        } else {
            lightOn = true;
            angleValue = savedAngle;
            angleSlider.setAngleValueOut(angleValue);
        }

        // 确定icon
        updateSwitchIcon();

        // 发送指令：点亮时发送0，关闭时发送1
        try {
            if (bluetoothManager != null && bluetoothManager.getSender() != null) {
                bluetoothManager.getSender().send(new ValueAction((byte) 0x0E, (byte) (lightOn ? 0x00 : 1)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void syncLightState() {
        lightOn = (angleValue > 0);
        updateSwitchIcon();
    }

    public void updateSwitchIcon() {
        // 点亮状态
        if (lightOn) {
            lightSwitch.setBackgroundResource(R.drawable.second_light_control_switch_on_selector);
        } else {
            lightSwitch.setBackgroundResource(R.drawable.second_light_control_switch_selector);
        }
    }

    // ---------------------------------------------
    // 从角度值转换为亮度值
    private int angleToBrightness(int angle) {
        // Expects an angle of 0..360; 0 or less gives 0. The 81-entry table spans 360 degrees in
        // 80 steps of 4.5 degrees, so pos is the lower entry and the fraction towards the next
        // entry is added. Example: angle 100 gives pos 22 (348) and decPos 22.22, so 348 + 0.22 ×
        // (364 − 348) ≈ 351, then 351 / 16 = 21.
        if (angle > 0) {
            int base = (brightnessTable.length - 1);
            int pos = base * angle / 360;
            int tmp = brightnessTable[pos];
            // At 360, pos is the last index, so there is no next entry and interpolation is
            // skipped.
            if (pos < brightnessTable.length - 1) {
                float decPos = (float)angle * (brightnessTable.length - 1) / 360;
                tmp += ((decPos - pos) * (brightnessTable[pos+1] - tmp));
            }

            // 范围限定
            tmp /= 16;
            // Only angle 360 goes past a byte here: 4096 / 16 = 256, clamped to 255.
            return (tmp > 255 ? 255 : tmp);
        }

        return 0;
    }

    // --------------------------------------------------------
    // 回调函数
    @Override
    public void onAngleChanged(int angle) {
        // A disconnected slide returns before angleValue is stored, so after reconnecting the next
        // angle is still compared with the old value.
        if (!isConnected()) {
            if (navigator.getCurrentFragment() != null && navigator.getCurrentFragment().equals(this)) {
                navigator.showTag("tag.bluetooth.device.list", 0, true);
            }

            return;
        }

        // 取角度值
        if (angleValue != angle) {
            angleValue = angle;

            // if angleValue > 0, be sure the icon is on
            if (angleValue > 0) {
                // Only a positive angle updates the switch state here; sliding to 0 leaves lightOn
                // as it was.
                syncLightState();
            }

            // send to remote
            try {
                // 转换为亮度值
                int brightness = angleToBrightness(angleValue);
                if (bluetoothManager != null && bluetoothManager.getSender() != null) {
                    // Sends the brightness, then the angle split into high and low bytes, e.g. 300
                    // becomes 1 and 44.
                    bluetoothManager.getSender().send(new Command3Action((byte) 0x0B, (byte) brightness,
                            (byte) (angleValue >> 8), (byte) angleValue));
                }
                Log.d("AngleValue", "angleHeight = " + (byte) (angleValue >> 8) + " angleLow = " + (byte) angleValue);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (!isConnected()) {
            if (navigator.getCurrentFragment() != null && navigator.getCurrentFragment().equals(this)) {
                navigator.showTag("tag.bluetooth.device.list", 0, true);
            }

            return;
        }

        switch (v.getId()) {
            case R.id.light_swtich:
                // 将指令发送给远程设备
                toggleLight();
                break;

            default:
                break;
        }
    }
}
