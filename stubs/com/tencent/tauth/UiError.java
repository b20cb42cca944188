// Stand-in for the QQ SDK's UiError (QQ SDK not available). The fields keep the short names the app
// reads: a = error code, b = error message, c = error detail.
package com.tencent.tauth;

public class UiError {
    public int a;
    public String b;
    public String c;

    public UiError(int code, String message, String detail) {
        a = code;
        b = message;
        c = detail;
    }
}
