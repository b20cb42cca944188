// Stand-in for the QQ SDK's IUiListener (QQ SDK not available): answer of a login, share or user-info call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
