/*
 * Checks that the ICustomTabsService proxy from Stub.asInterface turns warmup and newSession into
 * transactions on the Binder it wraps: a fake Binder records each transaction code and its one
 * argument, then replies with no exception and an int.
 */
package customtabs.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ICustomTabsServiceTest {

    @Test
    public void proxyCallsReachBinderWithTheirCodesAndArguments() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        final List<Object> arguments = new ArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("android.support.customtabs.ICustomTabsService");
                codes.add(code);
                arguments.add(code == 2 ? (Object) data.readLong() : data.readStrongBinder());
                reply.writeNoException();
                // The proxy turns this int into its boolean result, so 1 makes both assertTrue
                // calls pass.
                reply.writeInt(1);
                return true;
            }
        };
        // Its asBinder returns itself, so the binder newSession writes is the very object the
        // service reads back, which assertSame checks.
        class Callback extends Binder implements ICustomTabsCallback {
            @Override
            public IBinder asBinder() {
                return this;
            }
        }
        ICustomTabsCallback callback = new Callback();

        ICustomTabsService proxy = ICustomTabsService.Stub.asInterface(service);
        assertTrue(proxy.warmup(7L));
        assertTrue(proxy.newSession(callback));

        assertEquals(Arrays.asList(2, 3), codes);
        assertEquals(7L, arguments.get(0));
        assertSame(callback, arguments.get(1));
    }
}
