/*
 * Callbacks a medal detail presenter drives to fill one medal's screen: its date, name, texts,
 * image, strap and obtained state.
 */
package cn.evvinix.run.app.medal.callback;

import cn.evvinix.run.app.base.ViewActions;

public interface MedalDetailView extends ViewActions {
  void setDate(long items);

  void onVisibilityChanged(boolean obtained);

  void setStrap(String strap);

  void loadMedalImage(String imageUrl);

  void setObtainInfo(String s);

  void setMedalName(String medalName);

  void setDescription(String summary);

  void setSignature(String summary);
}
