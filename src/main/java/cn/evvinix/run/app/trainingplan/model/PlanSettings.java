/*
 * Plain settings bean for one plan entry: name, description, label, notes, ordering values, count,
 * duration, ratio and visibility, lock and active flags. Each field has a setter and most have a
 * getter; the class does no validation, so any value set is stored unchanged.
 */
package cn.evvinix.run.app.trainingplan.model;

public class PlanSettings {

    /**
     * State codes 0, 1 and 2 for idle, running and done; no field of this class stores one of
     * them.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_RUNNING = 1;
    public static int STATE_DONE = 2;

    private int id;
    private String name;
    private String description;
    private int sequence;
    private int order;
    private int count;
    private int duration;
    private String label;
    /**
     * ratio has a setter but no getter in this class.
     */
    private float ratio;
    private boolean visible;
    private boolean locked;
    private String notes;

    /**
     * Package-private with only a setter, so code outside the model package cannot read it.
     */
    boolean active;

    public int getId() {
        return id;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getLabel() {
        return label;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getDescription() {
        return description;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getSequence() {
        return sequence;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getCount() {
        return count;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getOrder() {
        return order;
    }

    public String getNotes() {
        return notes;
    }
}
