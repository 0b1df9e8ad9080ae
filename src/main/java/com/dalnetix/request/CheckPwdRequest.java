/*
 * Builds the password-check URL and hands the fields of a successful response to a
 * CheckPwdCallback. The account name, hashed password, device id, nickname and optional device
 * fields are each encoded with StringCodec before being placed in the query.
 */
package com.dalnetix.request;

import com.dalnetix.cache.StringCodec;
import com.dalnetix.cintransaction.cinmessage.CinMessage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CheckPwdRequest extends BaseRequest {
	
	public CheckPwdRequest() {}
	
	public void buildUrl(String base, String version, String askName, 
			int status, String randomCode, String pwd, String deviceId, String nick, 
			String imei, String model, String osv) throws NoSuchAlgorithmException {
		// MD5 applied twice to password followed by the random code
		MessageDigest digester = MessageDigest.getInstance("MD5");
		digester.update((pwd+randomCode).getBytes());
		// digest() also resets the digester, so the outer call hashes only the 16-byte result of
		// the first.
		byte[] p = digester.digest(digester.digest());
		String b64Ask = StringCodec.encode(askName.getBytes());
		String b64Device = StringCodec.encode(deviceId.getBytes());
		String b64Nick;
		// A null nickname is sent as an empty na parameter.
		if (nick == null)
			b64Nick = "";
		else
			b64Nick = StringCodec.encode(nick.getBytes());
		String b64Pwd = StringCodec.encode(p);
		this.url = String.format("http://%s/checkpwd?cver=android_%s&id=%s&rd=%s&dev=%s&na=%s&lv=%d"
				, base, version, b64Ask, b64Pwd, b64Device, b64Nick, status);
		// imei and model are appended only when longer than one character, while osv needs just
		// one; for example, a model of "X" is left out.
		if(imei != null && imei.length() > 1) {
			url += "&imei=";
			url += StringCodec.encode(imei.getBytes());
		}
		if(model != null && model.length() > 1) {
			url += "&dm=";
			url += StringCodec.encode(model.getBytes());
		}
		if(osv != null && osv.length() > 0) {
			url += "&osv=";
			url += StringCodec.encode(osv.getBytes());
		}
	}
	
	public interface CheckPwdCallback extends Callback {
		public void onCheckPwdResult(long status, String nick, String deviceName);
	}

	@Override
	public void handleResponse(CinMessage resp) {
		// The status comes from the from field, and headers 8 and 7 give the nickname and device
		// name; the callback must be a CheckPwdCallback, or the cast throws ClassCastException.
		long status = resp.from.getLong();
		String nick = resp.getHeader((byte)8).getText();
		String deviceName = resp.getHeader((byte)7).getText();
		((CheckPwdCallback)callback).onCheckPwdResult(status, nick, deviceName);
	}

}
