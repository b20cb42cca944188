/*
 * Immutable outcome of a contact operation for one user: a success flag, the user id and an
 * optional message, which the two-argument constructor leaves null.
 */
package cn.evvinix.run.app.contact.e;

public class ContactResult {
    public final boolean success;
    public final long userId;
    public final String message;

    public ContactResult(boolean success, long userId) {
        this.success = success;
        this.userId = userId;
        this.message = null;
    }

    public ContactResult(boolean success, long userId, String message) {
        this.success = success;
        this.userId = userId;
        this.message = message;
    }
}
