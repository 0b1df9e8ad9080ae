/*
 * A serializable holder for connection details: an IP string, an int port, and two key strings,
 * vtsKey and vtsVerifyKey. The class validates nothing, so the port is not range-checked and the
 * strings are null until set.
 */
package cn.lanrabex.social.library.bean;

import java.io.Serializable;

public class VTS implements Serializable {

	private static final long serialVersionUID = 3910434793004509165L;
	
	private String vtsVerifyKey;

	private String vtsIp;
	private int vtsPort;
	private String vtsKey;


	public int getVtsPort() {
		return vtsPort;
	}
	public void setVtsPort(int vtsPort) {
		this.vtsPort = vtsPort;
	}
	public String getVtsKey() {
		return vtsKey;
	}
	public void setVtsKey(String vtsKey) {
		this.vtsKey = vtsKey;
	}
	public String getVtsIp() {
		return vtsIp;
	}
	public void setVtsIp(String vtsIp) {
		this.vtsIp = vtsIp;
	}
	public String getVtsVerifyKey() {
		return vtsVerifyKey;
	}
	public void setVtsVerifyKey(String vtsVerifyKey) {
		this.vtsVerifyKey = vtsVerifyKey;
	}
	
	
}
