/*
 * A serializable holder for a single int exit status code.
 */
package cn.lanrabex.social.library.bean;

import java.io.Serializable;

public class EightMinActivityExitStat implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = -1391652903835201571L;
	
	private int exitStat;	//退出情况

	public int getExitStat() {
		return exitStat;
	}

	public void setExitStat(int exitStat) {
		this.exitStat = exitStat;
	}
}
