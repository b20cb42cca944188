package cn.evvinix.run.app.moments.presenter;

/**
 * Asks the friends feed to reload from the newest moment (posted after the user published one).
 */
public class RefreshEvent {
}
