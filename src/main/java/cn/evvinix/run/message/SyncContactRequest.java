/*
 * Syncs a contact list, held as ContactInfoBean entries, to the server and parses the same message
 * back. The list constructor generates a msgId, while the no-argument one is for parseBody, which
 * reads msgId from the body. encode writes an int count followed by each entry through
 * ContactInfoBean.write, and parseBody reads the count and parses entries with
 * ContactInfoBean.parse. A caller must call setListener before submit, which registers the
 * SyncContactResponse listener under msgId and sends the message.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

/**
 * (0x1c) 同步通讯录 请求
 **/
public class SyncContactRequest extends Message2 {

    /**
     * 联系人列表
     */
    protected List<ContactInfoBean> items;

    /**
     * Stays null until setListener is called, and submit refuses to run without it.
     */
    protected TimeoutListener<SyncContactResponse> listener = null;

    public SyncContactRequest() {
    }

    /**
     * 创建一个新的实例
     *
     * @param items 联系人列表
     */
    public SyncContactRequest(List<ContactInfoBean> items) {

        msgId = super.generateId();

        this.items = items;

    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        this.appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int endPos) throws UnsupportedEncodingException {
        // 末尾的 msgId 与 timestamp 共 16 字节
        endPos = in.position + (endPos - 16);
        if (in.position < endPos) {
            int listSize = in.readInt();
            // A count of zero yields null items, so an empty list does not survive a round trip as
            // empty.
            items = listSize == 0 ? null : new ArrayList<ContactInfoBean>();
            // Parsing stops at the count or at the boundary, whichever comes first; the jump below
            // then aligns the stream on msgId.
            for (int i = 0; i < listSize && in.position < endPos; i++) {
                items.add(ContactInfoBean.parse(in));
            }
        }

        in.position = endPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }

    public void setListener(TimeoutListener<SyncContactResponse> cl) {
        listener = cl;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"SyncContactRequest\":{");
        sb.append("\"items\":");
        appendList(items, sb);
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
        boolean compress = !noCompress && compressedTypes.containsKey(MSG_TYPE);
        ByteArrayOutputStream baos;
        OutputStream os;
        DeflaterOutputStream dos = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, COMPRESS_MSG_TYPE);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, MSG_TYPE);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }

        // A null list writes count 0.
        int listSize = items != null ? items.size() : 0;
        ByteBuffer2.writeInt(os, listSize);
        for (int i = 0; i < listSize; i++) {
            if (items.get(i) == null) {
                // A zero int stands in for a null contact, so later entries keep their positions.
                ByteBuffer2.writeInt(os, 0);
            } else {
                items.get(i).write(os);
            }

        }
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (compress) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();

        // The length counts every byte after the header: the count, entries, msgId and timestamp,
        // or their deflated form.
        ByteBuffer2.writeInt(data, 4, data.length - 8);

        return data;
    }

    @Override
    public int getType() {
        return MSG_TYPE;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<SyncContactResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<SyncContactResponse> l) first !");
        }
        // Registration comes before sendMsg, so the reply listener is keyed by msgId before the
        // message leaves.
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SyncContactRequest<");
        sb.append("items:").append(items);
        sb.append(">");
        return sb.toString();
    }

    public static final int MSG_TYPE = 28;
    /**
     * Setting the top bit marks the deflated variant of type 28.
     */
    private static final int COMPRESS_MSG_TYPE = 28 | 0x80000000;

}
