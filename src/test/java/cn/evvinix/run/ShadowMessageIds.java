package cn.evvinix.run;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

import cn.evvinix.run.message.Message;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.utils.TimeHelper;

/**
 * Test host only: request ids in the app's form, millis * 10000 plus a part below 10000, whose part counts
 * up instead of being random. The instrumented TimeHelper clock stands still through a burst of requests,
 * so random parts now and then gave two pending requests one id and one reply the other's listener.
 */
public final class ShadowMessageIds {
    private static final AtomicInteger part = new AtomicInteger();

    private ShadowMessageIds() {
    }

    static long next() {
        return TimeHelper.currentMillis() * 10000L + Math.floorMod(part.getAndIncrement(), 10000);
    }

    @Implements(Message.class)
    public static class OfMessage {
        @Implementation
        protected long createMessageId() {
            return next();
        }
    }

    @Implements(Message2.class)
    public static class OfMessage2 {
        @Implementation
        protected long generateId() {
            return next();
        }
    }
}
