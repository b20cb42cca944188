/*
 * Base shape for a run summary row: name, speed, start time, duration, distance, pace and a paused
 * flag, with two concrete variants nested inside. LapRecordSummary sets paused in its constructor,
 * so isPaused and isSummary both return true for it, and it keeps a single count behind two pairs
 * of accessors. DetailedRecordSummary adds fields for a single run (pause flags, heart rate,
 * steps, level, label, laps, status, sync state and run type) and leaves paused at its default
 * false.
 */
package cn.evvinix.run.app.record.model;

/**
 *
 * 跑步数据摘要 数据结构
 *
 * */

public abstract class RecordSummary {

    /**
     * 跑步名称
     * */
    protected String name;

    /**
     * 速度
     * */
    protected float speed;

    /**
     * 起始时间
     * */
    protected long startTime;

    /**
     * 持续时间
     * */
    protected long duration;

    /**
     * 是否处于暂停
     * */
    protected boolean paused;

    public float getSpeed(){
        return speed;
    }

    public void setSpeed(float speed){
        this.speed = speed;
    }

    public void setDuration(long duration){
        this.duration = duration;
    }

    public void setName(String name){
        this.name = name;
    }

    public long getDuration(){
        return duration;
    }

    public void setStartTime(long startTime){
        this.startTime = startTime;
    }

    public boolean isPaused(){
        return paused;
    }

    /**
     * Neither setter validates or converts its value, so pace is stored exactly as the caller
     * formatted it.
     */
    protected float distance;
    protected String pace;

    public void setDistance(float distance){
        this.distance = distance;
    }

    public float getDistance(){
        return distance;
    }

    public void setPace(String pace){
        this.pace = pace;
    }

    public String getPace(){
        return pace;
    }

    /**
     * Month summary rows are the paused ones.
     */
    public boolean isSummary(){
        // Reads the same field as isPaused, so the two always agree.
        return paused;
    }

    public long getStartTime(){
        return startTime;
    }

    public static class LapRecordSummary extends RecordSummary{

        /**
         * 单圈数量
         * */
        private int lapCount;

        public LapRecordSummary(){
            // Setting paused here makes isSummary and isPaused return true for every lap summary
            // from the moment it is built.
            this.paused = true;
        }

        public void setLapCount(int lapCount){
            this.lapCount = lapCount;
        }

        public void setRunCount(int runCount){
            // setRunCount and setLapCount write the same field, so the last call wins and
            // getRunCount always equals getLapCount; e.g. setLapCount(3) followed by
            // setRunCount(5) leaves both getters returning 5.
            this.lapCount = runCount;
        }

        public int getRunCount(){
            return lapCount;
        }

        public int getLapCount(){
            return lapCount;
        }
    }

    /**
     * Full row for a single run; its setters only store values, with no range checks on heart
     * rate, step count or level.
     */
    public static class DetailedRecordSummary extends RecordSummary{

        /**
         * 自动暂停
         * */
        private boolean autoPaused;

        /**
         * 手动暂停
         * */
        private boolean manualPaused;

        /**
         * 暂停时间
         * */
        private long pauseTime;

        /**
         * 心率
         * */
        private int heartRate;

        /**
         * 步数
         * */
        private int stepCount;

        /**
         * 等级
         * */
        private int level;

        /**
         * 标签
         * */
        private String label;

        /**
         * 单圈数
         * */
        private int laps;

        public void setStepCount(int stepCount){
            this.stepCount=stepCount;
        }

        public void setAutoPaused(boolean autoPaused){
            this.autoPaused = autoPaused;
        }

        public void setHeartRate(int heartRate){
            this.heartRate = heartRate;
        }

        public void setLabel(String label){
            this.label = label;
        }

        public void setManualPaused(boolean manualPaused){
            this.manualPaused = manualPaused;
        }

        public void setLevel(int level){
            this.level = level;
        }

        public void setPauseTime(long pauseTime){
            this.pauseTime = pauseTime;
        }

        public void setLaps(int laps) {
            this.laps = laps;
        }

        public int getStepCount() {
            return stepCount;
        }

        public int getHeartRate() {
            return heartRate;
        }

        public boolean isAutoPaused() {
            return autoPaused;
        }

        public boolean isManualPaused() {
            return manualPaused;
        }

        private int status;
        private boolean synced;
        private boolean trainRun;

        /**
         * The activity id is kept in pauseTime, which the record list reads as the id.
         */
        public void setActivityId(long activityId) {
            // Because this shares pauseTime with setPauseTime, a later setPauseTime call replaces
            // the id, and getPauseTime returns whichever value was written last.
            this.pauseTime = activityId;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        public void setSynced(boolean synced) {
            this.synced = synced;
        }

        public boolean isSynced() {
            return synced;
        }

        public void setTrainRun(boolean trainRun) {
            this.trainRun = trainRun;
        }

        public int getRunType() {
            // Turns the trainRun flag into an int run type: 1 for a training run, 0 otherwise.
            return trainRun ? 1 : 0;
        }

        public long getPauseTime() {
            return pauseTime;
        }
    }
}
