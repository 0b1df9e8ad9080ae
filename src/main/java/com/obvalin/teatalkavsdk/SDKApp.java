/*
 * Gives the host app a single entry point to set up the messaging core, log on and off, and
 * forward foreground invites. Each of the two initialise methods builds its RCSApplication once
 * and refuses repeat calls. logon() connects on a background thread; the result arrives through
 * m_reg_listener, which saves the user and binds the service on m_front's thread, or broadcasts
 * the error.
 */
package com.obvalin.teatalkavsdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.application.RCSApplication;
import com.obvalin.teatalk.database.dao.UserDao;
import com.obvalin.teatalk.model.ActiveUser;
import com.obvalin.teatalk.sync.ConnectionManager;

public class SDKApp{
	 
	private SDKApp(){
				
	}
	
	/**
	 * Creates the single instance on the first call and returns it afterwards.
	 */
	public static SDKApp app(){
		if ( g_app == null){
			g_app = new SDKApp();
		}
		return g_app;
	}

	private static SDKApp g_app = null;
	private RCSApplication m_app ;
	private RCSApplication m_servie;
	/**
	 * Returns false without reinitialising on a second call; ctx must be an Application or the
	 * cast throws.
	 */
	public boolean initialize_sdk(Context ctx){
		if (m_app != null){
			Trace.T("cancel repeat sdk init");			
			return false;
		}
		Trace.T();
		m_app = new RCSApplication();
		m_app.initialize_by_sdk((Application) ctx);
		AVControl.initialize();
		return true;
	}
	
	
	/**
	 * Returns true at once if an account is loaded; otherwise true only means the connection
	 * thread was started, and success or failure is reported through m_reg_listener.
	 */
	public boolean logon(Context ctx ,final String account,final String password){
		Trace.T("number:"+account);
		if (RCSAppContext.getInstance().mAccount != null){
			return true;
		}
		m_resp_context = ctx;
		new Thread(){			
			public void run() {
				String androidId = ((TelephonyManager)m_resp_context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		        String model = Build.BRAND;
		        String sysVer = Build.VERSION.RELEASE;
				ConnectionManager manager = new ConnectionManager(m_resp_context,1);
				manager.setRequestId(RCSAppContext.getInstance().getSettingManager().getStore().getCurrentRegionVersion());
				manager.setSessionToken(account);
				manager.setListener(m_reg_listener);
				Trace.T("checkPwd:" +account+" "+androidId);
				manager.connect(password, account, manager.getLanguageFlag(RCSAppContext.getInstance().getSettingManager().getStore()), androidId, model, sysVer);
			};
		}.start();
		return true;
	}

	
	public void logoff(Context ctx) {
		Trace.T();
		AVControl.inst().onSDKLogoff();
		UserDao.logoutAll(ctx.getContentResolver());
		RCSAppContext.getInstance().logoff();
	}
	
	public boolean is_logined(){
		boolean ret;
		ret = RCSAppContext.getInstance().mAccount != null && RCSAppContext.getInstance().mAccount.userId>0; 
		Trace.T(ret?"true":"false");
		return ret;
	}
	/**
	 * Only the invite action is handled; the broadcast is posted 1000 ms later through a Handler
	 * bound to the calling thread, which therefore needs a Looper.
	 */
	public void on_forground_activation(Intent _intent){
		String act = _intent.getAction();
		final Bundle extras = _intent.getExtras();
		Trace.T(act);
		if (act.equals("com.obvalin.teatalk.invoke_foreground.avinvite")){
			new Handler().postDelayed(new Runnable(){
				
				@Override
		        public void run() {
					Trace.T();					
					RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_AV_SESSION_INVITED", 1<<20, extras);
				}
				
			}, 1000);
		}
		
	}
	
	public boolean initialize_core_service(Context ctx) {
		if (m_servie != null){
			Trace.T("cancel repeat service init");			
			return false;
		}
		Trace.T();
		m_servie = new RCSApplication();
		m_servie.initialize_by_service((Application) ctx);
		return true; 
	}
	/**
	 * Bound to the thread that constructed the singleton; successful logon work is posted here
	 * rather than run on the connection thread.
	 */
	Handler m_front = new Handler();
	Context m_resp_context;
	/**
	 * On success, stores the returned credentials as the active user with status 1 and no mobile
	 * number, then registers, binds the service and loads data. On error, broadcasts the message
	 * under "error_msg".
	 */
	ConnectionManager.ConnectionListener m_reg_listener = new ConnectionManager.ConnectionListener() {
		
		@Override
		public void onMessage(long id, String password, String token, String name) {
			Trace.T("id:"+id+" name:"+name);
			final ActiveUser u = new ActiveUser();
			u.userId = id;
			u.setPassword(password);
			u.setToken(token);
			u.mobileNum = "";
			u.name = name;
			u.status = 1;
			m_front.post(new Runnable() {
				
				@Override
				public void run() {
					Trace.T("begin logon");
					UserDao.saveUser(m_resp_context.getContentResolver(),u);
					RCSAppContext.getInstance().getAidlManager().sendRegister();
					RCSAppContext.getInstance().getAidlManager().bindService();
					RCSAppContext.getInstance().initData();
				}
			});
		}
		
		@Override
		public void onError(String error) {
			Trace.T();
			Bundle b = new Bundle();
			b.putString("error_msg", error);
			RCSAppContext.getInstance().getBroadcast().sendBroadcast("SDK_NOTIFY_UI_REGISTER", 1048580, b);
		}
	};

}
