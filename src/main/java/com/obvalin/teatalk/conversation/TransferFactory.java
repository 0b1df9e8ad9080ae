package com.obvalin.teatalk.conversation;

import com.dalnetix.message.Payload;
import com.dalnetix.cache.CinUtils;
import com.android.api.io.StringValidator;

import java.io.File;

/**
 * 
 * 转发任务
 */
public class TransferFactory {
	/**
	 * 根据类型创建待发送/待接收的载荷
	 * 
	 * @param status
	 *            状态
	 * @return 返回载荷
	 */
	public static Payload create(int status) {
		// Null url and path make buildTransfer skip both file checks and take the label-less
		// branch.
		return createWithPaths(status, null, null);
	}

	/**
	 * 根据类型和请求标识创建载荷
	 * 
	 * @param status
	 *            状态
	 * @param label
	 *            请求标识
	 * @return 返回载荷
	 */
	public static Payload createWithPath(int status, String label) {
		// Passing a label selects the branch that reuses it instead of generating a random one.
		return buildTransfer(status, 0, null, null, label);
	}

	/**
	 * 同时使用远程URL和本地路径构造
	 * 
	 * @param status
	 *            状态
	 * @param url
	 *            远程URL
	 * @param path
	 *            本地路径
	 * @return
	 */
	public static Payload createWithPaths(int status, String url, String path) {
		return buildTransfer(status, 0, url, path, null);
	}

	/**
	 * 包含URL检验的创建
	 * 
	 * @param status
	 *            状态
	 * @param type
	 *            类型
	 * @param url
	 *            URL
	 * @param path
	 *            路径
	 * @param requestLabel
	 *            请求标识
	 * @return 返回载荷
	 */
	private static Payload buildTransfer(int status, int type, String url,
			String path, String requestLabel) {

		// The status picks the payload class. 2 to 6 and 9 give MediaTransfer, 10 gives
		// TransferBundle, and everything else gives BasicTransfer. Every caller shown passes type
		// 0.
		Payload media;
		switch (status) {
		case 0:
		case 1:
		case 8:
		case 11:
		case 12:
			media = new BasicTransfer();
			break;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 9:
			media = new MediaTransfer();
			break;

		case 10:
			media = new TransferBundle();
			break;

		default:
			media = new BasicTransfer();
			break;
		}

		// Must run before isTerminal and the status switches below, which read it.
		media.setStatus(status);

		// 检验远程地址
		if (!StringValidator.isEmpty(url)) {

			// 基于本地路径的URL
			if (media.isTerminal()) {

				// 检查本地路径
				File localPath = new File(path);

				// The local path is recorded only when the file exists. The thumbnail name is
				// random hex plus a status-specific suffix, and the size is the file length
				// narrowed to int.
				if (localPath.exists()) {

					((MediaTransfer) media).setLocalPath(path);

					switch (status) {

					case 2:
					case 6:
					case 10:
						((MediaTransfer) media).setThumbnailName(CinUtils.randomUuidHex()
								+ "_THUMB");
						break;

					case 3:
					case 4:
						break;

					case 5:
						((MediaTransfer) media).setThumbnailName(CinUtils.randomUuidHex()
								+ "_THUMB");
						break;

					case 9:
						((MediaTransfer) media).setThumbnailName(CinUtils.randomUuidHex()
								+ "_LOCATION");
						break;
					default:
						((MediaTransfer) media).setThumbnailName(CinUtils.randomUuidHex()
								+ "_THUMB");
						break;

					}
					((MediaTransfer) media).setFileSize((int) localPath
							.length());

				}

			}

			// 基于正常路径的URL
			File opaquePath = new File(url);

			// For a media payload, the url is also tested as a local file. The source name gets a
			// suffix by status, and fileName is its last segment.
			if (opaquePath.exists() && media instanceof MediaTransfer) {
				
				((MediaTransfer) media).setRemoteUrl(url);

				switch (status) {
				case 2:
				case 10:
					((MediaTransfer) media).setSourceName(CinUtils.randomUuidHex()
							+ "_IMAGE");
					break;

				case 4:
					((MediaTransfer) media).setSourceName(CinUtils.randomUuidHex()
							+ "_FILE");
					break;
				case 5:
					((MediaTransfer) media).setSourceName(CinUtils.randomUuidHex()
							+ "_VIDEO");
					break;
				default:
					((MediaTransfer) media).setSourceName(CinUtils.randomUuidHex());
					break;

				}

				((MediaTransfer) media).setFileSize((int) opaquePath.length());
				((MediaTransfer) media).setFileName(opaquePath.getName());
			}
		} else {
			// 基于类型的URL
			if (type != 0) {
				((MediaTransfer) media).setType(type);
			}
		}

		// 创建交易单号
		if (!StringValidator.isEmpty(requestLabel)) {
			// A supplied label keeps its value. Length is the current time, count is 1, and offset
			// is left unset.
			media.setLabel(requestLabel);
			media.setLength(System.currentTimeMillis());
			media.setCount(1);
		} else {
			// Without a label, a random one is generated and offset and length share one
			// timestamp. Count is 1 only for status 1 or 11, and the payload is hidden.
			media.setLabel(CinUtils.randomUuidHex());
			media.setOffset(System.currentTimeMillis());
			media.setLength(media.getOffset());

			if (1 == media.getStatus()
					|| 11 == media.getStatus()) {
				media.setCount(1);
			} else {
				media.setCount(0);
			}

			media.getStatus();
			media.setHidden(true);
		}

		return media;

	}

}
