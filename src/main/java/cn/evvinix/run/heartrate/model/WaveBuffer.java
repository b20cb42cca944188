/*
 * List-backed container created with room for 125 entries; it reports whether it is empty and its
 * size as text.
 */
package cn.evvinix.run.heartrate.model;

import java.util.ArrayList;
import java.util.List;

public class WaveBuffer {
    private final List<Object> waves;

    public WaveBuffer() {
        waves = new ArrayList<Object>(125);
    }

    public boolean isEmpty() {
        return waves.size() == 0;
    }

    @Override
    public String toString() {
        return "waves.size = " + waves.size();
    }
}
