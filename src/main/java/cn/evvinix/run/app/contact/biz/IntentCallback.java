/*
 * Single-method callback that hands an Android Intent to its receiver.
 */
package cn.evvinix.run.app.contact.biz;

import android.content.Intent;

public interface IntentCallback {

  void onIntent(Intent intent);

}
