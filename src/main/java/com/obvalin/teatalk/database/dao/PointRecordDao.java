/*
 * Loads every row at PointRecordContract.CONTENT_URI into a list of TrafficCounter objects.
 * queryPoints runs an unfiltered, unsorted query and hands the cursor to readPoints, which builds
 * one object per row; the cursor is closed in a finally block.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.database.Cursor;

import com.obvalin.teatalk.database.contract.PointRecordContract;
import com.obvalin.teatalk.model.TrafficCounter;

import java.util.ArrayList;

/**
 * @Description 客户端资源流量查询操作类
 */
public class PointRecordDao {

	public static void addPointRecord(ContentResolver resolver,String mobileNum, long moduleId, long submoduleId, long functionId, long systemId, int pointValue, long createTime){
	}
	
	public static void removePoint(ContentResolver resolver,String mobileNum, long createTime){
	}
	
	/**
	 * <p>Description:查询所有的资源流量记录 </p>
	 * @param resolver
	 * @return
	 * @return ArrayList<TrafficCounter>
	 */
	public static ArrayList<TrafficCounter> queryPoints(ContentResolver resolver){
		ArrayList<TrafficCounter> points = new ArrayList<TrafficCounter>();
		// A null cursor yields an empty list, so callers never get null.
		Cursor cursor = resolver.query(PointRecordContract.CONTENT_URI, null, null, null, null);
		if(cursor != null){
			try {
				readPoints(points, cursor);
			} finally {
				// Runs even if reading throws, so the cursor is always released.
				cursor.close();
			}
		}
		return points;
	}
	
	/**
	 * 从游标读取记录
	 * @param points
	 * @param cursor
	 * @return void
	 */
	private static void readPoints(ArrayList<TrafficCounter> points,Cursor cursor) {
		// Indexes are resolved once, before the loop. getColumnIndex returns -1 for any name the
		// cursor lacks.
		int indexMobileNum = cursor.getColumnIndex("mobile_number");
		int indexModuleId = cursor.getColumnIndex("module_id");
		int indexSubmoduleId = cursor.getColumnIndex("submodule_id");
		int indexFunctionId = cursor.getColumnIndex("function_id");
		int indexSystemId = cursor.getColumnIndex("system_id");
		int indexPointValue = cursor.getColumnIndex("point_value");
		int indexCreateTime = cursor.getColumnIndex("create_time");
		// moveToNext starts before the first row, so each row is read once; two rows give a
		// two-element list in the order the provider returns them.
		while(cursor.moveToNext()){
			TrafficCounter trafficCounter = new TrafficCounter();
			
			// Columns pair with setters as written, for example module_id into setWifiRx. The
			// setter names do not follow the column names, so keep this list aligned with whatever
			// writes the table.
			trafficCounter.setLabel(cursor.getString(indexMobileNum));
			trafficCounter.setWifiRx(cursor.getLong(indexModuleId));
			trafficCounter.setWifiTx(cursor.getLong(indexSubmoduleId));
			trafficCounter.setGprsRx(cursor.getLong(indexFunctionId));
			trafficCounter.setGprsTx(cursor.getLong(indexSystemId));
			trafficCounter.setMobileRx(cursor.getLong(indexPointValue));
			trafficCounter.setMobileTx(cursor.getLong(indexCreateTime));
			points.add(trafficCounter);
		}
	}
}
