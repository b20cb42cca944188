/*
 * Maps the byte state code carried by each waypoint to normal, pause or resume.
 */
package cn.evvinix.run.app.run.model;

public enum LocationState {

    LocationStateNormal((byte) 0),

    LocationStatePause((byte) 1),

    LocationStateResume((byte) 2);


    public final byte code;

    LocationState(byte code) {
        this.code = code;
    }

    public static LocationState fromCode(byte code) {
        switch (code) {
            case 0:
                return LocationStateNormal;
            case 1:
                return LocationStatePause;
            case 2:
                return LocationStateResume;
        }
        // An unknown code returns null instead of throwing, so callers must check the result.
        return null;
    }

}
