/*
 * Java side of a native image-effect library. Each instance loads the native libraries through a
 * process-wide flag, gets an effect handle from EffectInit and passes that handle into each native
 * call. Call InitEffect with the frame size before SetEffectOptions, EncodeEffect, CutImage,
 * RotateImage, MirrorImage or CloseEffect, since they use the stored handle; ConvertColor takes no
 * handle. CloseEffect hands the handle to native code but leaves the field as it was.
 */
package cn.lanrabex.social.library.Utils;

public class ColorfilteInterface {
    public ColorfilteInterface() {
        LoadLibary();
    }

    public void InitEffect(int nVideoWidth, int nVideoHeight) {
        // Each call overwrites the stored handle, and later calls use only the newest one.
        m_nEffctHandle = EffectInit(nVideoWidth, nVideoHeight);
    }

    public int SetEffectOptions(int nOptionName, Object pOptionValue) {
        return EffectSetOptions(m_nEffctHandle, nOptionName, pOptionValue);

    }
    public int EncodeEffect(byte[] pIn_OutBuffer, int len) {
        return EffectEncode(m_nEffctHandle, pIn_OutBuffer, len);
    }

    public void CloseEffect() {
        EffectClose(m_nEffctHandle);
    }

    public int CutImage(byte[] pInBuffer, byte[] pOutBuffer, int nInputWidth, int nInputHeight, int nOutputSize, int nBackgroundColor, int nImageModel) {
        return ImageCutting(m_nEffctHandle, pInBuffer, pOutBuffer, nInputWidth, nInputHeight, nOutputSize, nBackgroundColor, nImageModel);
    }

    public int RotateImage(byte[] pInBuffer, byte[] pOutBuffer, int nInputWidth, int nInputHeight, int nAngle) {
        return ImageRotate(m_nEffctHandle, pInBuffer, pOutBuffer, nInputWidth, nInputHeight, nAngle);
    }

    public int ConvertColor(byte[] pInBuffer, int nInfmt, byte[] pOutBuffer, int nOutPutfmt, int nWidth, int nHeight, int nLineBytes) {
        return ColorConvert(pInBuffer, nInfmt, pOutBuffer, nOutPutfmt, nWidth, nHeight, nLineBytes);
    }

    public int MirrorImage(byte[] pInBuffer, byte[] pOutBuffer, int nWidth, int nHeight) {
        return ImageMirror(m_nEffctHandle, pInBuffer, pOutBuffer, nWidth, nHeight);
    }

    // Check and load the native libraries once
    private static boolean LoadLibary() {
        boolean ret = true;

        // Loads both libraries once per process, MediaFilter before jnimediafilter; if either load
        // throws UnsatisfiedLinkError the flag stays false, so the method returns false and the
        // next construction tries again.
        if (!isLibraryLoaded) {
            boolean loadFailed = false;
            try {
                System.loadLibrary("MediaFilter");
                System.loadLibrary("jnimediafilter");
            } catch (UnsatisfiedLinkError e) {
                loadFailed = true;
            }

            if (!loadFailed) {
                isLibraryLoaded = true;
            }
            ret = isLibraryLoaded;
        }

        return ret;
    }

    public native int EffectInit(int nWidth, int nHeight);
    public native int EffectSetOptions(int nHandle, int nOption, Object pValue);
    public native int EffectEncode(int nHandle, byte[] pBuffer, int nlenght);
    public native int ImageCutting(int nHandle, byte[] pInBuffer, byte[] pOutBuffer, int nInputWidth, int nInputHeight, int nOutputSize, int nBackgroundColor, int nImageModel);
    public native int ImageRotate(int nHandle, byte[] pInBuffer, byte[] pOutBuffer, int nInputWidth, int nInputHeight, int nAngle);
    public native int ColorConvert(byte[] pInBuffer, int nInfmt, byte[] pOutBuffer, int nOutPutfmt, int nWidth, int nHeight, int nLineBytes);
    public native int ImageMirror(int nHandle, byte[] pInBuffer, byte[] pOutBuffer, int nWidth, int nHeight);
    public native void EffectClose(int nHandle);

    /**
     * Shared by all instances, so only the first successful load actually calls
     * System.loadLibrary.
     */
    private static boolean isLibraryLoaded = false; //判断库是否加载

    /**
     * Handle from EffectInit; it stays 0 until InitEffect runs.
     */
    private int m_nEffctHandle;
    private static int FILTER_TYPE_1 = 1;
    private static int FILTER_TYPE_2 = 2;
    private static int FILTER_TYPE_3 = 3;
    private static int FILTER_TYPE_4 = 4;
    private static int FILTER_TYPE_5 = 5;
    private static int FILTER_TYPE_6 = 6;
    private static int FILTER_TYPE_7 = 7;
    private static int FILTER_TYPE_8 = 8;
    private static int FILTER_TYPE_9 = 9;
    private static int FILTER_TYPE_10 = 10;
    private static int FILTER_TYPE_11 = 11;
    private static int FILTER_TYPE_12 = 12;
    private static int FILTER_TYPE_13 = 13;
    private static int FILTER_TYPE_14 = 14;
    private static int FILTER_TYPE_15 = 15;

    private static int EFFECT_OPTION_1 = 1;
    private static int EFFECT_OPTION_2 = 2;
    private static int EFFECT_OPTION_3 = 3;
    private static int EFFECT_OPTION_4 = 4;
}
