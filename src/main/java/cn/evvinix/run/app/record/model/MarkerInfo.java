/*
 * Pairs a map Marker with an index, a kind code and a text label; the constructor stores all four
 * into public, mutable fields.
 */
package cn.evvinix.run.app.record.model;

import com.amap.api.maps.model.Marker;

/**
 * 地图标记信息
 */
public class MarkerInfo{

	/**
	 * 标记 图钉
	 */
	public Marker marker;

	/**
	 * 标记索引
	 */
	public int index;

	/**
	 * 标记种类
	 */
	public int kind;

	/**
	 * 标记文字
	 * */
	public String text;

	public MarkerInfo(Marker marker,int index,int kind,String text){
		this.marker = marker;
		this.index = index;
		this.text = text;
		this.kind = kind;
	}
}
