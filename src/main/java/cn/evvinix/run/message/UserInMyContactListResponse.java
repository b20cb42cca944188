/*
 * Decodes and encodes the type 34 reply to the contact list request: an error code, a list of user
 * summaries, a list of contact entries and the server's contact list version. parseBody reads
 * these in order, each only while body bytes remain. encode writes them in the same order, with
 * each list behind an int count. An empty or absent list travels as count 0 and comes back as null
 * rather than an empty list, so callers of getUsers and getContacts must handle null.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class UserInMyContactListResponse extends Message2 {

    protected short errCode;
    protected List<SimpleUserInfoBean> users;
    protected List<ContactInfoBean> contacts;
    protected int contactListVersion;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 bb, int packetLength) throws UnsupportedEncodingException {
        // endPos excludes the trailing msgId and timestamp longs. The checks are nested, so
        // contacts are read only after a users count was present, and the version only after a
        // contacts count.
        int endPos = bb.position + packetLength - 16;
        if (bb.position < endPos) {
            errCode = bb.readShort();
        }
        if (bb.position < endPos) {
            // The count is bounded by the bytes left in the body before any list is allocated, so
            // a corrupt count cannot request a huge ArrayList. For example, a count of 1000 with
            // 40 bytes left throws IllegalArgumentException.
            int _users_size = checkedSize(bb.readInt(), endPos - bb.position);
            if (_users_size == 0) {
                users = null;
            } else {
                users = new ArrayList<SimpleUserInfoBean>(_users_size);
            }
            for (int _users_i = 0; _users_i < _users_size; _users_i++) {
                users.add(SimpleUserInfoBean.read(bb));
            }
            if (bb.position < endPos) {
                int _contacts_size = checkedSize(bb.readInt(), endPos - bb.position);
                if (_contacts_size == 0) {
                    contacts = null;
                } else {
                    contacts = new ArrayList<ContactInfoBean>(_contacts_size);
                }
                for (int _contacts_i = 0; _contacts_i < _contacts_size; _contacts_i++) {
                    contacts.add(ContactInfoBean.parse(bb));
                }
                if (bb.position < endPos) {
                    contactListVersion = bb.readInt();
                }
            }
        }
        bb.position = endPos;
        msgId = bb.readLong();
        timestamp = bb.readLong();

    }

    /**
     * Rejects negative counts and counts larger than the remaining byte count, a bound that holds
     * as long as every element takes at least one byte.
     */
    private static int checkedSize(int size, int remaining) {
        if (size < 0 || size > remaining) {
            throw new IllegalArgumentException("list size " + size + " exceeds " + remaining + " remaining bytes");
        }
        return size;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{").
                append("\"UserInMyContactListResponse\":").
                append("{").
                append("\"errCode\":").append(errCode).
                append(",\"users\":");
        Message2.appendList(users, sb);
        sb.append(",\"contacts\":");
        Message2.appendList(contacts, sb);
        sb.append(",\"contactListVersion\":").append(contactListVersion)
                .append("}").
                append("}");
    }

    public byte[] encode(boolean rawData) throws IOException {

        boolean forEncryption = !rawData && compressedTypes.containsKey(34);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // the high bit of the type marks a compressed body
        ByteBuffer2.writeInt(bo, forEncryption ? -2147483614 : 34);
        ByteBuffer2.writeInt(bo, 0);
        OutputStream os = bo;

        DeflaterOutputStream dos = null;
        if (forEncryption) {
            dos = new DeflaterOutputStream(bo);
            os = dos;
        }

        ByteBuffer2.writeShort(os, errCode);
        // A null list is written as count 0, which parseBody turns back into null.
        ByteBuffer2.writeInt(os, users == null ? 0 : users.size());
        if (users != null) {
            for (int _i = 0, _count = users.size(); _i < _count; _i++) {
                if (users.get(_i) == null) {
                    // A null element is written as a zero length in its slot, the same marker
                    // UserPreferencesBean.parse reads back as null. The count written above still
                    // includes that element.
                    ByteBuffer2.writeInt(os, 0);
                } else {
                    users.get(_i).write(os);
                }
            }
        }
        ByteBuffer2.writeInt(os, contacts == null ? 0 : contacts.size());
        if (contacts != null) {
            for (int _i = 0, _count = contacts.size(); _i < _count; _i++) {
                if (contacts.get(_i) == null) {
                    ByteBuffer2.writeInt(os, 0);
                } else {
                    contacts.get(_i).write(os);
                }
            }
        }
        ByteBuffer2.writeInt(os, contactListVersion);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (forEncryption) {
            dos.finish();
            dos.close();
        }
        byte[] result = bo.toByteArray();
        bo.close();
        // Patches the body length at offset 4 as the total bytes minus the 8-byte type and length
        // header.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 34;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public short getErrCode() {
        return errCode;
    }

    public List<SimpleUserInfoBean> getUsers() {
        return users;
    }

    public List<ContactInfoBean> getContacts() {
        return contacts;
    }

    public int getContactListVersion() {
        return contactListVersion;
    }

    @Override
    public String toString() {
        return "UserInMyContactListResponse<errCode:" + (int) errCode + ", users:" + users + ", contacts:" + contacts
                + ", contactListVersion:" + contactListVersion + ">";
    }

}
