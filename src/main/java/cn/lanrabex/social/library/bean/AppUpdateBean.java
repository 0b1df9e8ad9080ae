/*
 * Carries the result of an update check: whether an update exists, the new version string, its
 * download link, a description and whether updating is forced. Each value is a plain getter and
 * setter pair with no validation, so the strings are null until set.
 */
package cn.lanrabex.social.library.bean;

public class AppUpdateBean {
	/** 是否有更新 */
	private boolean hasUpdate;
	/** 版本号 */
	private String softVer;
	/** 新版本下载链接 */
	private String softUrl;
	/** 更新内容描述 */
	private String description;
	/** 是否强制更新 */
	private boolean mustUpdate;

	
	/**
	 * The boolean getter keeps the field's own prefix, which gives isHasUpdate.
	 */
	public boolean isHasUpdate() {
		return hasUpdate;
	}
	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}
	public String getSoftVer() {
		return softVer;
	}

	public void setSoftVer(String softVer) {
		this.softVer = softVer;
	}
	public String getSoftUrl() {
		return softUrl;
	}
	public void setSoftUrl(String softUrl) {
		this.softUrl = softUrl;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isMustUpdate() {
		return mustUpdate;
	}

	public void setMustUpdate(boolean mustUpdate) {
		this.mustUpdate = mustUpdate;
	}
}
