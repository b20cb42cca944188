/*
 * Result message tagged OPTION_RESULT, pairing an operation code with its result code; both start
 * at 0 until their setters run.
 */
package cn.evvinix.run.gear.message;

public class OptionStatusMsg extends GearMessage {
    /**
     * 对应操作码。
     */
    private int option;

    /**
     * 操作结果码。
     */
    private int status;

    public OptionStatusMsg() {
        type = GearMessageType.OPTION_RESULT;
    }

    public int getOption() {
        return option;
    }

    public int getStatus() {
        return status;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
