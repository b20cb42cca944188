/*
 * Data holder for one scene entry: its id, a default flag, road, background and foreground names,
 * and a list of background colours. Accessors only read and write fields, and getBgColors returns
 * the stored list itself, which may be null.
 */
package cn.evvinix.run.app.living.model;

import java.util.List;

public class Scene {
    private List<BgColor> bgColors;
    private String bgName;
    private int deFault;
    private String fgName;
    private String newFgName;
    private String roadName;
    private int sceneID;

    public List<BgColor> getBgColors() {
        return bgColors;
    }

    public String getBgName() {
        return bgName;
    }

    public int getDeFault() {
        return deFault;
    }

    public String getFgName() {
        return fgName;
    }

    public String getNewFgName() {
        return newFgName;
    }

    public String getRoadName() {
        return roadName;
    }

    public int getSceneID() {
        return sceneID;
    }

    public void setBgColors(List<BgColor> bgColors) {
        this.bgColors = bgColors;
    }

    public void setBgName(String bgName) {
        this.bgName = bgName;
    }

    public void setDeFault(int deFault) {
        this.deFault = deFault;
    }

    public void setFgName(String fgName) {
        this.fgName = fgName;
    }

    public void setNewFgName(String newFgName) {
        this.newFgName = newFgName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public void setSceneID(int sceneID) {
        this.sceneID = sceneID;
    }

    @Override
    public String toString() {
        // The text labels sceneID as "senseID", shows deFault as "default" and leaves out
        // newFgName; a null bgColors prints as "null".
        return "{" +
                "senseID|" + sceneID +
                ", roadName|" + roadName +
                ", bgName|" + bgName +
                ", fgName|" + fgName +
                ", default|" + deFault +
                ", bgColors|" + bgColors +
                '}';
    }

    /**
     * One background colour entry of a scene, as the scene config holds it.
     */
    public static class BgColor {
        /**
         * The colour string has no getter or setter here, so toString is the only place this class
         * shows it.
         */
        private String color;

        @Override
        public String toString() {
            return "{color|" + color + "}";
        }
    }
}
