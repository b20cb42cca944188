/*
 * Mutable holder for one int, read and written through its public field.
 */
package cn.evvinix.run.app.main.data;

/**
 * 包装一个 int 值.
 */
public class IntBox  {
    public int value;

    public IntBox(int value) {
        this.value = value;
    }
}
