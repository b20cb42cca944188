/*
 * Holds a package-visible count that only setCount writes.
 */
package cn.evvinix.run.app.run.event;

public class RunCounter {
    int count;

    public void setCount(int c) {
        count = c;
    }
}
