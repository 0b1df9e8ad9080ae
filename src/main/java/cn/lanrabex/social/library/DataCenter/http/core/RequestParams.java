package cn.lanrabex.social.library.DataCenter.http.core;

/**
 * loopj RequestParams
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
