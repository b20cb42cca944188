package cn.evvinix.run.net;

import org.junit.Test;

import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.MessageFactory;
import cn.evvinix.run.message.VeriCodeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The wire codec: a frame parses back to the message it was built from, deflated or not. */
public class CodecTest {

    @Test
    public void framesRoundTripPlainAndDeflated() throws Exception {
        VeriCodeMessage sent = new VeriCodeMessage("13800138000", null);
        byte[] plain = sent.serialize();
        assertEquals(plain.length - 8, (plain[4] & 0xff) << 24 | (plain[5] & 0xff) << 16 | (plain[6] & 0xff) << 8 | (plain[7] & 0xff));
        Message2 back = MessageFactory.parse(plain, 0, plain.length);
        assertEquals(sent.toJson(), back.toJson());
        assertEquals(sent.getId(), back.getId());

        Message2.compressedTypes.put(5, true);
        try {
            byte[] deflated = sent.serialize();
            assertTrue((deflated[0] & 0x80) != 0);
            Message2 inflated = MessageFactory.parse(deflated, 0, deflated.length);
            assertEquals(sent.toJson(), inflated.toJson());
            assertEquals(sent.getId(), inflated.getId());
        } finally {
            Message2.compressedTypes.remove(5);
        }
    }
}
