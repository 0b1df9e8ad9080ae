/*
 * Static helpers that ask Android system services about the device: whether Wi-Fi or mobile data
 * is connected, a coarse network generation code, a device id with an ANDROID_ID fallback, whether
 * the built-in WebView user agent looks mobile, and whether a camera can be opened. Each method
 * works from its own Context or camera calls. The only state kept between calls is the static
 * sdkVersion value and two public int fields. isCameraAvailable relies on the private index scans
 * to choose which camera to open.
 */
package cn.lanrabex.social.library.DataCenter.system;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

public class DeviceInfo
{
    /**
     * Starts at the LOLLIPOP_MR1 code (API 22), not the running device's level; getSdkVersion
     * returns this stored value and setSdkVersion replaces it for every caller in the process.
     */
    private static int sdkVersion = android.os.Build.VERSION_CODES.LOLLIPOP_MR1;

    public static int generalFlagA = 0;
    public static int generalFlagB = 0;

    /**
     * 是否无网络
     *
     * @param context Context
     * @return boolean
     */
    public static boolean isNoNetwork(Context context)
    {
        // Only the Wi-Fi and mobile types are checked, so a device linked only by another
        // transport, such as Ethernet, is reported as having no network; either info may be null
        // on a device without that radio, hence the null checks.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetworkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean connected = false;
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
        {
            connected = true;
        } else if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected())
        {
            connected = true;
        }
        return !connected;
    }

    /**
     * 更加精确的判断网络状况
     * 0表示无网络，1表示wifi，2表示2g网络，3表示3g网络(大于2g,小于4g.3g，4g都做这个区分),4表示4g网络
     *
     * @param context
     * @return
     */
    public static int getNetworkType2(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the active network only, so the result stays 0 when nothing is active, and also
        // when the type name is neither wifi nor mobile.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        int netType = 0;
        if (wifi != null)
        {
            String typeName = wifi.getTypeName().toLowerCase();
            if (typeName.equals("wifi"))
            {
                netType = 1;
            } else if (typeName.equals("mobile"))
            {
                TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Maps the radio type to a generation: EDGE gives 2, HSPA gives 3, LTE gives 4,
                // and UNKNOWN gives 0 even though a mobile network is active.
                int networkType = mTelephonyManager.getNetworkType();
                switch (networkType)
                {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN: //无网络
                        netType = 0;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS: // 2G
                    case TelephonyManager.NETWORK_TYPE_EDGE: // 2G
                    case TelephonyManager.NETWORK_TYPE_CDMA: // 2G
                    case TelephonyManager.NETWORK_TYPE_1xRTT: // 2G
                    case TelephonyManager.NETWORK_TYPE_IDEN: // 2G
                        netType = 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:  //3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: //3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: //3g
                    case TelephonyManager.NETWORK_TYPE_HSDPA: //3g
                    case TelephonyManager.NETWORK_TYPE_HSUPA: //3g
                    case TelephonyManager.NETWORK_TYPE_HSPA: //3g
                        netType = 3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE: //4g
                        netType = 4;
                        break;
                    // Any radio type not listed above, including newer ones, is counted as 3.
                    default:
                        netType = 3;
                        break;
                }
            }
        }
        return netType;
    }


    /**
     * 获取设备唯一标记：IMEI,ANDROID_ID（安卓id）
     *
     * @return
     */
    public static String getDeviceUniqueId(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Falls back to getAndroidId when the telephony id is null or blank after trimming.
        String deviceUniqueId = tm.getDeviceId();
        if (deviceUniqueId == null || deviceUniqueId.trim().length() == 0)
        {
            deviceUniqueId = getAndroidId(context);
        }

        return deviceUniqueId;
    }

    /**
     * 获取移动端useragenttype:1/mobile;2/pc
     *
     * @param context
     * @return
     */
    public static int getUserAgentType(Context context)
    {
        int ret = 2;
        WebView webview;
        // A throwaway WebView is created only to read the default user agent and is destroyed
        // straight away; the result is 1 only if that string contains Mobile with this exact case,
        // otherwise it stays 2.
        webview = new WebView(context);
        String ua = webview.getSettings().getUserAgentString();
        webview.destroy();
        if (ua.contains("Mobile"))
        {
            ret = 1;
        }

        return ret;
    }

    private static String getAndroidId(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        // String concatenation turns a null ANDROID_ID into the text "null", so this method never
        // returns null.
        androidId = ""
                + Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return androidId;
    }

    /**
     * 接口 Camera.open() 申请相机资源
     * 以及Camera.stopPreview() 、 Camera.release()释放相机资源。
     * 优先使用前置摄像头，没有前置摄像头时使用后置摄像头。
     *
     * @param bConsiderFrontCameraAsFirst
     * @return
     */
    public static boolean isCameraAvailable(boolean bConsiderFrontCameraAsFirst)
    {
        boolean bResult = false;
        Camera localCamera = null;
        try
        {
            // Tries the first front-facing camera and falls back to the first back-facing one when
            // there is no front camera.
            int id = getFrontCameraId();
            localCamera = Camera.open(id == -1 ? getBackCameraId() : id);

            // Any exception from opening counts as unavailable.
            bResult = true;
        } catch (Exception e)
        {
            bResult = false;
        }

        // Releases the camera right away so the check leaves it free; a failure while releasing
        // still reports true, because the open already succeeded.
        try
        {
            if (bResult)
            {
                localCamera.setPreviewCallback(null);
                localCamera.stopPreview();
                localCamera.release();
            }
        } catch (Exception e)
        {
            bResult = true;
        }

        return bResult;
    }

    private static int getFrontCameraId()
    {
        Camera.CameraInfo ci = new Camera.CameraInfo();

        // Returns the lowest index whose facing matches, or -1 when none does; getBackCameraId
        // scans the same way for the back camera.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                return i;
            }
        }
        return -1; // No front-facing camera found
    }

    private static int getBackCameraId()
    {
        Camera.CameraInfo ci = new Camera.CameraInfo();

        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                return i;
            }
        }
        return -1; // No back facing camera found
    }

    public static int getSdkVersion()
    {
        return sdkVersion;
    }

    public static void setSdkVersion(int sdkVersion)
    {
        DeviceInfo.sdkVersion = sdkVersion;
    }
}
