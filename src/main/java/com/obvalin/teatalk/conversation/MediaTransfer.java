/*
 * Holds the details of a media attachment: local and remote locations, file names, sizes, caption,
 * time stamps, edit data and progress. serialize and parse map these to CinMessage tags. Most
 * fields are written every time; times, edit data and progress are written only when set. The
 * static builders join an AppConfig root with a name. The resolve methods store the built string
 * back into localPath, thumbnailUrl or remoteUrl, and resolveRemoteUrl picks the form from the
 * inherited status. The enabled field backs isLoaded and setLoaded.
 */
package com.obvalin.teatalk.conversation;

import android.text.TextUtils;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.message.Payload;
import com.android.api.io.FileUtils2;
import com.obvalin.teatalk.config.AppConfig;

import java.io.File;

/**
 * 媒体类负载
 */

public class MediaTransfer extends Payload {

	// 属性-本地路径
	private String localPath;

	// 属性-远程路径
	private String remoteUrl;

	/**
	 * Written under tag 3; on parse the long value is narrowed to int.
	 */
	private int type;

	// 属性-文件名
	private String fileName;

	// 属性-原始路径
	private String originalPath;

	// 属性-缩略地址
	private String thumbnailUrl;

	// 属性-预览文件大小
	private int thumbnailSize;
	
	/**
	 * Public and written under tag 7 with the other basic fields.
	 */
	public int quality;

  // 属性-文字说明
  private String caption;

	// 属性-分片文件的进度位置
	public int position;

	// 属性-子类型
	private int subtype;

	// 属性-下载的开关标记(0关,1开)
	private int enabled = 0;

	// 属性-主要文件名
	private String sourceName = null;

	// 属性-缩略图文件名
	private String thumbnailName = null;

	// 属性-文件大小
	private int fileSize;

	// 属性-是否已属于完成状态
	private boolean completed;

  /* 媒体资源创建和修改的时间 */
  protected long createdTime;

  /**
   * Both time stamps are written under tags 16 and 17 only when positive, so zero means unset.
   */
  protected long modifiedTime;

  /**
   * -1 means no progress; it is written under tag 21 only when zero or more, so a fresh parse
   * target keeps -1 when the tag is absent.
   */
  private int progressPercent = -1;

  protected MediaTransfer() {
	}

	@Override
	public byte[] serialize() {
		// All parameters go into one message with type byte 2, the same as BasicTransfer.
		final CinMessage root = new CinMessage((byte) 2);

		// 基本数据
		root.addParameter(new CinParameter((byte) 1, localPath));
		root.addParameter(new CinParameter((byte) 2, remoteUrl));
		root.addParameter(new CinParameter((byte) 3, type));
		root.addParameter(new CinParameter((byte) 6, fileName));
		root.addParameter(new CinParameter((byte) 7, quality));
		root.addParameter(new CinParameter((byte) 8, caption));
		root.addParameter(new CinParameter((byte) 10, subtype));
		root.addParameter(new CinParameter((byte) 11, enabled));

		root.addParameter(new CinParameter((byte) 12, sourceName));
		root.addParameter(new CinParameter((byte) 13, thumbnailName));

		// The size is held as an int, so it is compared against an int in isLocalFileComplete.
		root.addParameter(new CinParameter((byte) 14, fileSize));

		// 时间信息
		if (createdTime > 0) {
			root.addParameter(new CinParameter((byte) 16, createdTime));
		}
		
		if (modifiedTime > 0) {
			root.addParameter(new CinParameter((byte) 17, modifiedTime));
		}

		// 编辑信息
		if (originalPath != null) {
			// A non-null originalPath turns on all three edit tags (19, 22 and 20) together; the
			// order among them does not matter because parse switches on the tag.
			root.addParameter(new CinParameter((byte) 19, originalPath));
			root.addParameter(new CinParameter((byte) 22, thumbnailUrl));
			root.addParameter(new CinParameter((byte) 20, thumbnailSize));
		}

		// 进度信息
		if (progressPercent >= 0) {
			// Progress is left out for any negative value, not only -1.
			root.addParameter(new CinParameter((byte) 21, progressPercent));
		}

		return root.toBytes();

	}

	@Override
	public void parse(byte[] data) {
		// Expects non-null data, since nothing is checked before parsing. Each known tag
		// overwrites its field, unknown tags are skipped, and the later copy of a repeated tag
		// wins.
		for (CinParameter prop : CinMessageParser.parse(data).getParameters()) {
			switch (prop.getType()) {
			case 1:
				localPath = prop.getString();
				break;
			case 2:
				remoteUrl = prop.getString();
				break;
			case 3:
				// The long is narrowed to int, so a value outside the int range wraps.
				type = (int) prop.getLong();

				break;
			case 6:
				fileName = prop.getString();
				break;
			case 7:
				quality = (int) prop.getLong();
				break;

			case 8:
				caption = prop.getString();
				break;

			case 10:
				subtype = (int) prop.getLong();
				break;

			case 11:
				enabled = (int) prop.getLong();
				break;
			case 12:
				sourceName = prop.getString();
				break;
			case 13:
				thumbnailName = prop.getString();
				break;
			case 14:
				fileSize = (int) prop.getLong();
				break;

      // 时间信息
      case 16:
        createdTime = prop.getLong();
        break;
      case 17:
        modifiedTime = prop.getLong();
        break;

			// 编辑信息
			case 19:
				originalPath = prop.getString();
				break;
			case 20:
				thumbnailSize = (int) prop.getLong();
				break;
			case 21:
				// When tag 21 is absent, progressPercent keeps its current value.
				progressPercent = (int) prop.getLong();
				break;
			case 22:
				thumbnailUrl = prop.getString();
				break;
			}
		}
	}

	public long getCreatedTime() {
		return createdTime;
	}
	
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	
	public long getModifiedTime() {
		return modifiedTime;
	}
	
	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
	
	
	public void setProgressPercent(int progressPercent) {
		this.progressPercent = progressPercent;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	public int getSubtype() {
		return this.subtype;
	}

	@Override
	public boolean isLoaded() {
		// Any nonzero enabled value counts as loaded, including values other than 1 that come from
		// parse.
		return enabled != 0;

	}

	@Override
	public void setLoaded(boolean flag) {
		enabled = flag ? 1 : 0;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setThumbnailName(String thumbnailName) {
		this.thumbnailName = thumbnailName;
	}

	public String getThumbnailName() {
		return this.thumbnailName;
	}

	public int getFileSize() {
		return this.fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String url) {
		this.remoteUrl = url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getOriginalPath() {
		return originalPath;
	}

	public void setOriginalPath(String originalPath) {
		this.originalPath = originalPath;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public int getThumbnailSize() {
		return thumbnailSize;
	}
	public void setThumbnailSize(int thumbnailSize) {
		this.thumbnailSize = thumbnailSize;
	}
	public boolean hasOriginalPath() {
		// Returns false for both null and empty paths.
		return !TextUtils.isEmpty(originalPath);
	}

	/**
	 * 取出本地路径
	 */
	public void resolveLocalPath() {
		// Only when the inherited isTerminal holds is localPath replaced; otherwise it stays as it
		// was.
		if (isTerminal()) {
			localPath = buildLocalThumbnailPath(thumbnailName);
		}
	}
	
	public static String buildLocalThumbnailPath(String name) {
        // Joins the root, the name and ".jpg". For example, the name "ab" gives IM_ROOT_REMOTE +
        // "ab.jpg", and a null name gives the text "null.jpg" after the root.
        return new StringBuilder().append(AppConfig.IM_ROOT_REMOTE).append(name).append(".jpg").toString();

	}
	
	public static String buildThumbnailUrl(String originalPath) {
		// Builds the same pattern as buildLocalThumbnailPath, so both return equal strings for
		// equal input.
		return new StringBuilder().append(AppConfig.IM_ROOT_REMOTE).append(originalPath).append(".jpg").toString();
	}

	public void resolveThumbnailUrl() {
		// A null originalPath still produces a string, ending in "null.jpg".
		thumbnailUrl = buildThumbnailUrl(originalPath);
	}
	
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/**
	 * 取出远程地址
	 * 
	 * @param type
	 *            状态
	 * @param sourceName
	 *            来源名
	 * @param fileName
	 *            附件名
	 * @param createUnique
	 *            是否创建唯一名称
	 */
	public static String buildFilePath(boolean createUnique, int type, String sourceName, String fileName) {
		// Both names are cut to their last path segment first. For example, "a/b/c.png" becomes
		// "c.png", and "." or ".." becomes empty.
		sourceName = baseName(sourceName);
		fileName = baseName(fileName);
		String url = null;
		// Type 3 uses the vCard root with sourceName. Types 4 and 5 use the attachment root with
		// fileName, which may be made unique. Every other type uses IM_ROOT_REMOTE with sourceName
		// plus ".jpg".
		switch (type) {
		case 3:
			url = new StringBuilder().append(AppConfig.IM_ROOT_VCARD_REMOTE)
					.append(sourceName).toString();
			break;
		case 4:
		case 5:
			// Only when createUnique is true is the name passed to FileUtils2.getUniqueFileName
			// with the attachment root as its directory.
			String newFileName = createUnique ? FileUtils2.getUniqueFileName(
					AppConfig.IM_ATTACHMENT_ROOT_REMOTE, fileName) : fileName;
			url = new StringBuilder()
					.append(AppConfig.IM_ATTACHMENT_ROOT_REMOTE)
					.append(newFileName).toString();
			break;
		default:
			url = new StringBuilder().append(AppConfig.IM_ROOT_REMOTE)
					.append(sourceName).append(".jpg")
					.toString();
			break;
		}
		return url;
	}

	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		// File.getName keeps only the text after the last separator.
		String base = new File(name).getName();
		if ("..".equals(base) || ".".equals(base)) {
			return "";
		}
		return base;
	}
		
	/**
	 * 取出远程地址
	 * 
	 * @param createUnique
	 *            是否创建唯一名称
	 */
	public void resolveRemoteUrl(boolean createUnique) {
		// The inherited status is passed as the type selector, not the type field.
		remoteUrl = buildFilePath(createUnique, status, sourceName, fileName);
	}

	/**
	 * 检查文件是否完整
	 */
	public boolean isLocalFileComplete() {
		if (!TextUtils.isEmpty(this.localPath)) {
			File file = new File(this.localPath);
			// The file counts as complete only if it exists and its byte length equals fileSize
			// exactly; a shorter or longer file is incomplete.
			return file.exists() && file.length() == fileSize;
		} else {
			return false;
		}
	}

	/**
	 * 设置文件的位置
	 */
	public void setPosition(int position) {
		// position is also a public field, so it can be set directly as well.
		this.position = position;
	}
	
	/**
	 * 获取进度百分比
	 * 
	 * @return -1表示没有进度
	 */
	public int getProgressPercent() {
		return progressPercent;
	}
}
