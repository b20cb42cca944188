/*
 * Holds an activity's former id in start and its replacement in end; RunDetailPresenterImpl adopts
 * end when start equals its current id.
 */
package cn.evvinix.run.app.record.model;

/**
 *
 * 活动ID变更事件：start 为原ID，end 为新ID
 * */
public class ActivityIDChangedEvent {

    public long start;
    public long end;
    public ActivityIDChangedEvent(long start,long end){
        this.start = start;
        this.end = end;
    }
}
