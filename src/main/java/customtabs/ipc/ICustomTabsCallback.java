package customtabs.ipc;

import android.os.IInterface;

/**
 * Binder interface of the callback a client hands to ICustomTabsService.newSession.
 */
public interface ICustomTabsCallback extends IInterface {
}
