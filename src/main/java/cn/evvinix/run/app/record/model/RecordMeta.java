/*
 * Extra details for a record (a time value, a name and a note) exposed through plain getters and
 * setters on a SerializableBase subclass; the setters store whatever they are given, null
 * included.
 */
package cn.evvinix.run.app.record.model;

import cn.evvinix.run.app.base.SerializableBase;

/**
 * 纪录附加信息
 */
public class RecordMeta extends SerializableBase {
	private long time;
	private String note;
	private String name;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setName(String name){
		this.name=name;
	}
	public String getName(){
		return name;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}
}
