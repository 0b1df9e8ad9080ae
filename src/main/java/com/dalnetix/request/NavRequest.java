/*
 * Requests navigation data for an account and passes the device, version and image strings plus a
 * NavResult to a NavCallback. NavResult picks its fields out of the response headers by type. When
 * header 27 gives a positive count, it also gathers every non-empty string from the headers of
 * each decoded body into names.
 */
package com.dalnetix.request;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cache.StringCodec;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinParameter;

import java.util.ArrayList;

public class NavRequest extends BaseRequest {

	public NavRequest() {}
	
	public void buildUrl(String base, String version, String askName, int status, long navVersion) {
		// The account name is encoded with StringCodec; status and navVersion fill the lv and rver
		// parameters.
		this.url = String.format("http://%s/nav/nav?cver=android_%s&id=%s&lv=%d&rver=%d", 
				base, version, StringCodec.encode(askName.getBytes()), status, navVersion);
	}
	
	public static interface NavCallback extends Callback {
		public void onNavResult(String device, String version, String image, NavResult result);
	}
	
	@Override
	public void handleResponse(CinMessage resp) {
		// The callback must be a NavCallback, otherwise the cast below throws ClassCastException.
		String device = resp.from.getString();
		String version = resp.getHeader((byte)7).getString();
		String image = resp.getHeader((byte)8).getString();
		NavResult result = new NavResult(resp);
		
		((NavCallback)callback).onNavResult(device, version, image, result);
	}
	
	public static class NavResult {
		public long count;
		public String title;
		public String genre;
		public String label;
		public String artist;
		public String album;
		public String year;
		public String summary;
		public String cover;
		public String link;
		public String tag;
		public ArrayList<String> names;
		
		public NavResult(CinMessage resp) {
			count = 0;
			// Unknown header types are skipped, and a type that repeats overwrites the earlier
			// value.
			for(CinParameter p : resp.getHeaders()) {
				switch(p.getType()) {
				case 9:
					title = p.getString();
					break;
				case 11:
					artist = p.getString();
					break;
				case 12:
					album = p.getString();
					break;
				case 13:
					cover = p.getString();
					break;
				case 21:
					genre = p.getString();
					break;
				case 22:
					year = p.getString();
					break;
				case 23:
					label = p.getString();
					break;
				case 24:
					tag = p.getString();
					break;
				case 25:
					summary = p.getString();
					break;
				case 26:
					link = p.getString();
					break;
				case 27:
					count = p.getLong();
					break;
				default:
				}
			}
			// With count 0 or no bodies, names stays null rather than empty; count only gates
			// collection and does not cap how many names are added.
			if(count > 0 && resp.getBodies() != null) {
				names = new ArrayList<String>();
				for(BodyMessage u : resp.getBodies()) {
					// Null bodies, undecodable messages and null headers are skipped, so one bad
					// entry does not stop the rest.
					if(u == null)
						continue;
					CinMessage tm = CinUtils.decodeMessage(u);
					if(tm == null || tm.getHeaders() == null)
						continue;
					for(CinParameter p : tm.getHeaders()) {
						if(p == null)
							continue;
						String t = p.getString();
						if(t != null && t.length() > 0) {
							names.add(t);
						}
					}
				}
			}
		}
	}
}
