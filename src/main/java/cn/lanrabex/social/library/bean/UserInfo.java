/*
 * An ORMLite table entity for a user profile, combining identity, host user id, demographics,
 * location, relation data and a serialized video card. Each row carries a generated _id, but
 * collections identify a user by userId alone: equals and hashCode ignore _id and hostUserId, so
 * two rows for the same user saved under different hosts compare equal. The natural order sorts by
 * locationTime with the most recent first. Because the class is Serializable, a whole UserInfo can
 * also be embedded in another row, as VideoAndUser does.
 */
package cn.lanrabex.social.library.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class UserInfo implements Serializable,Comparable<UserInfo> {

	private static final long serialVersionUID = 4779128602730162868L;

	/**
	 * This local row key is separate from userId, and ORMLite fills it on insert.
	 */
	@DatabaseField(generatedId = true)
	private int _id;

	/**用户ID*/
	@DatabaseField(index = true)
	private long userId;


	/**当前登录用户ID*/
	@DatabaseField
	private long hostUserId;

	
	//数据库状态
	@DatabaseField
	private int databaseState;
	//用户身份类型
	@DatabaseField
	private int userType;
	//性别
	@DatabaseField
	private int sex;	
	@DatabaseField
	private int age;
	@DatabaseField
	private int likeTotalNum;
	@DatabaseField
	private String nickName;//昵称
	@DatabaseField
	private String headUrl;//头像
	@DatabaseField
	private String birthday;//生日
	@DatabaseField
	private String constellation; //星座
	@DatabaseField
	private String userDescript;
	/**
	 * This holds the distance as a string, while distanceDetail holds a separate double, and
	 * nothing in this class keeps the two in step.
	 */
	@DatabaseField
	private String locationDistance;	//与我当前位置的距离
	@DatabaseField
	private long locationTime;	//位置更新时间
	/**
	 * DataType.SERIALIZABLE writes the whole Video as a Java-serialized blob, so Video must be
	 * Serializable, and changing its class can make stored rows unreadable.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Video videoCard;	//名片视频
	
	/**用户关系类型*/
	@DatabaseField
	private int userRelationType;
	
	
	@DatabaseField
	private long localSaveTime;								//本地时间
	
	
	
	@DatabaseField
	private boolean hasLike;		//用户是否被我点过喜欢
	
	@DatabaseField
	private double distanceDetail;	//距离
	
	/**
	 * The like time is stored apart from hasLike, and setting one never changes the other.
	 */
	@DatabaseField
	private long likeTime;	//点赞时间
	
	
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public long getHostUserId() {
		return hostUserId;
	}
	public void setHostUserId(long hostUserId) {
		this.hostUserId = hostUserId;
	}
	public int getDatabaseState() {
		return databaseState;
	}
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public void setDatabaseState(int databaseState) {
		this.databaseState = databaseState;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public int getLikeTotalNum() {
		return likeTotalNum;
	}
	public void setLikeTotalNum(int likeTotalNum) {
		this.likeTotalNum = likeTotalNum;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getHeadUrl() {
		return headUrl;
	}
	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getConstellation() {
		return constellation;
	}
	public void setConstellation(String constellation) {
		this.constellation = constellation;
	}
	public String getUserDescript() {
		return userDescript;
	}
	public void setUserDescript(String userDescript) {
		this.userDescript = userDescript;
	}
	public String getLocationDistance() {
		return locationDistance;
	}
	public void setLocationDistance(String locationDistance) {
		this.locationDistance = locationDistance;
	}
	public long getLocationTime() {
		return locationTime;
	}
	public void setLocationTime(long locationTime) {
		this.locationTime = locationTime;
	}
	public Video getVideoCard() {
		return videoCard;
	}
	public void setVideoCard(Video videoCard) {
		this.videoCard = videoCard;
	}
	public int getUserRelationType() {
		return userRelationType;
	}
	public void setUserRelationType(int userRelationType) {
		this.userRelationType = userRelationType;
	}
	
	public long getLocalSaveTime() {
		return localSaveTime;
	}
	public void setLocalSaveTime(long localSaveTime) {
		this.localSaveTime = localSaveTime;
	}

	public boolean isHasLike()
	{
		return hasLike;
	}

	public void setHasLike( boolean hasLike )
	{
		this.hasLike = hasLike;
	}
	
	public double getDistanceDetail()
	{
		return distanceDetail;
	}

	public void setDistanceDetail( double distanceDetail )
	{
		this.distanceDetail = distanceDetail;
	}

	@Override
	public int hashCode() {
		
		// The cast keeps only the low 32 bits of userId, so ids that differ only in their high
		// bits share a hash; equals still compares the full id, so the hash contract holds.
		return  (int) userId;
	}
	
	public boolean equals(Object o) {
		UserInfo info=(UserInfo)o;
		return userId==info.getUserId();
	}
	@Override
	public int compareTo(UserInfo info) {
		// 位置更新时间较新的排在前面
		return getLocationTime()<info.getLocationTime()?2:(getLocationTime()==info.getLocationTime()?0:-1);
	}
	
	public long getLikeTime() {
		return likeTime;
	}
	public void setLikeTime(long likeTime) {
		this.likeTime = likeTime;
	}

	
	
}
