/*
 * A Parcelable bundle for shared content: message metadata, text, sender, location, links, flags,
 * selected target ids, one ShareAttachment and a list of attachment URIs. writeToParcel and
 * CREATOR must keep the same field order, because a Parcel is read back in exactly the order it
 * was written. The nested ShareAttachment has its own Parcelable code and is written as a value.
 * The constructor sets a default appName and deviceModel, and unparceling overwrites both.
 */
package com.obvalin.teatalk.e.share;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 灌用分享的内容
 */
public class ShareContent implements Parcelable {

    /**
     * messageId and timestamp are longs and written with writeLong.
     */
    public long messageId;

    public String title;

    public long timestamp;

    // IM的消息类型
    public int type;

    /**
     * status and sourceType are ints, written right after type and content.
     */
    public int status;

    // 文本内容
    public String content;

    public int sourceType;

    public String appName;

    public String deviceModel;

    // -- 富媒体 --
    public ShareAttachment attachment;

    /**
     * 发送者
     */
    public String senderName;
    /**
     * senderNumber is written right after senderName.
     */
    public String senderNumber;

    /**
     * 地理信息元数据
     */
    public String address;

    /**
     * 所在城市元数据
     */
    public String city;

    /**
     * 所在国家元数据
     */
    public String country;

    /**
     * 当有效期元数据
     */
    public long expireTime;

    /**
     * 缩略图URL
     */
    public String thumbnailUrl;

    /**
     * 相关文章链接
     */
    public String linkUrl;

    /**
     * 相关图片链接
     */
    public String imageUrl;

    // 标记
    public int flags = 0;

    // 选中的好友列表
    public ArrayList<Integer> targetIds = new ArrayList<Integer>();

    /**
     * 创建上下文的应用名
     */
    public ShareContent() {
        // These defaults last only until unparceling, because createFromParcel reads both fields
        // from the parcel.
        appName = "TeaTalk";
        deviceModel = "\u624b\u673a";
    }

    // 内容附件
    public LinkedList<Uri> attachmentUris;

    /**
     * Describes one attached file. equals compares most fields and hashCode uses only uri and
     * name; the class has its own Parcel format.
     */
    public static class ShareAttachment implements Parcelable {
        public long fileSize;

        public Uri uri;

        public String name;

        public int kind;

        public String mimeType;

        public String path;

        public String thumbPath;

        public String hash;

        public long duration;

        public Uri thumbUri;

        /**
         * A shared instance with every field at its default.
         */
        public static ShareAttachment EMPTY = new ShareAttachment();

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The hash uses only uri and name, which equals also compares, so equal attachments
            // always have equal hashes.
            result = prime * result + ((uri == null) ? 0 : uri.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final ShareAttachment other = (ShareAttachment)obj;
            // fileSize and thumbUri are not compared, so two attachments that differ only in those
            // fields are equal.
            if (uri == null ? other.uri != null : !uri.equals(other.uri))
                return false;
            if (!TextUtils.equals(name, other.name))
                return false;
            if (kind != other.kind)
                return false;
            if (!TextUtils.equals(mimeType, other.mimeType))
                return false;
            if (!TextUtils.equals(path, other.path))
                return false;
            if (!TextUtils.equals(thumbPath, other.thumbPath))
                return false;
            if (!TextUtils.equals(hash, other.hash))
                return false;
            if (duration != other.duration)
                return false;
            return true;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(fileSize);
            // writeValue is used for the Uri so that null can be written and read back as null.
            dest.writeValue(uri);
            dest.writeString(name);
            dest.writeInt(kind);
            dest.writeString(mimeType);
            dest.writeString(path);
            dest.writeString(thumbPath);
            dest.writeString(hash);
            dest.writeLong(duration);
            dest.writeValue(thumbUri);
        }

        public final static Parcelable.Creator<ShareAttachment> CREATOR = new Parcelable.Creator<ShareAttachment>() {
            @Override
            public ShareAttachment createFromParcel(Parcel source) {

                final ShareAttachment sa = new ShareAttachment();
                sa.fileSize = source.readLong();
                // The read order matches writeToParcel field by field, and readValue needs the Uri
                // class loader to rebuild the Uri.
                sa.uri = (Uri)source.readValue(Uri.class.getClassLoader());
                sa.name = source.readString();
                sa.kind = source.readInt();
                sa.mimeType = source.readString();
                sa.path = source.readString();
                sa.thumbPath = source.readString();
                sa.hash = source.readString();
                sa.duration = source.readLong();
                sa.thumbUri = (Uri)source.readValue(Uri.class.getClassLoader());

                return sa;
            }

            @Override
            public ShareAttachment[] newArray(int size) {
                return new ShareAttachment[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order differs from the declaration order: appName comes before the sender
        // fields and deviceModel after them. The creator has to read in the same order.
        dest.writeLong(messageId);
        dest.writeString(title);
        dest.writeLong(timestamp);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeString(content);
        dest.writeInt(sourceType);
        dest.writeString(appName);
        dest.writeString(senderName);
        dest.writeString(senderNumber);
        dest.writeString(deviceModel);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeLong(expireTime);
        dest.writeString(thumbnailUrl);
        dest.writeString(linkUrl);
        dest.writeString(imageUrl);
        dest.writeInt(this.flags);

        // writeValue records the attachment's class, so reading it back needs ShareAttachment's
        // class loader.
        dest.writeValue(attachment);

        // targetIds is written before attachmentUris, and the reader follows the same order.
        dest.writeList(targetIds);
        dest.writeList(attachmentUris);

    }

    public final static Parcelable.Creator<ShareContent> CREATOR = new Parcelable.Creator<ShareContent>() {
        @Override
        public ShareContent createFromParcel(Parcel source) {
            // The new instance runs the constructor defaults, and every field is then overwritten
            // from the parcel.
            final ShareContent sr = new ShareContent();

            sr.messageId = source.readLong();
            sr.title = source.readString();
            sr.timestamp = source.readLong();

            sr.type = source.readInt();
            sr.status = source.readInt();
            sr.content = source.readString();
            sr.sourceType = source.readInt();
            sr.appName = source.readString();
            sr.senderName = source.readString();
            sr.senderNumber = source.readString();
            sr.deviceModel = source.readString();
            sr.address = source.readString();
            sr.city = source.readString();
            sr.country = source.readString();
            sr.expireTime = source.readLong();
            sr.thumbnailUrl = source.readString();
            sr.linkUrl = source.readString();
            sr.imageUrl = source.readString();
            sr.flags = source.readInt();

            sr.attachment = (ShareAttachment)source.readValue(ShareAttachment.class.getClassLoader());

            // Each list is replaced with a new empty one before readList adds to it, so
            // attachmentUris is never null after unparceling.
            sr.targetIds = new ArrayList<Integer>();
            source.readList(sr.targetIds, getClass().getClassLoader());
            sr.attachmentUris = new LinkedList<Uri>();
            source.readList(sr.attachmentUris, getClass().getClassLoader());

            return sr;
        }

        @Override
        public ShareContent[] newArray(int size) {
            // Returns an array of null entries of the requested size.
            return new ShareContent[size];
        }
    };
}
