// Stand-in for com.samsung.android.sdk.pass.SpassInvalidStateException (Samsung Pass SDK, a vendor jar not served here).
package com.samsung.android.sdk.pass;

public class SpassInvalidStateException extends IllegalStateException {
    public SpassInvalidStateException(String message) {
        super(message);
    }
}
