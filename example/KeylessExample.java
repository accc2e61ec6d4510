/*
 * Runs the whole stack once against a KeylessBox and prints every answer: first through the React
 * Native module, as JavaScript would call it, then through the SDK's KeylessManager directly.
 * Nothing is asserted, so the output is read by eye. Each command that waits on the link is
 * followed by KeylessBox.idle(), which runs the queued work so that callbacks print in call order.
 */
import static kotlin.Unit.INSTANCE;

import android.app.Application;

import com.dorroro.concierge.MainActivity;
import com.dorroro.concierge.KeylessPackage.KeylessManager;
import com.facebook.react.bridge.Callback;
import com.selralin.keyless.NoopLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jshost.JavaScriptHost;
import keylessbox.KeylessBox;
import unnamed.CarshareMessaging.DeviceCommandMessage.Command;

/**
 * The README's example: React Native's and the user's part around the app's own classes, with the
 * car's keyless box stand-in. Run with: mvn -q test -Dtest=KeylessExample
 */
@RunWith(RobolectricTestRunner.class)
public class KeylessExample {
    @Test
    public void run() throws Exception {
        Application app = Robolectric.buildActivity(MainActivity.class).setup().get().getApplication();
        KeylessBox.preparePhone(app);
        KeylessBox box = new KeylessBox(app);
        // Makes the box fail the driver unlock with that status data id and value, so the
        // unlockDriver call below prints a failure answer.
        box.failOperation(Command.UNLOCK_DRIVER, 3349, 0x1);
        String token = box.issueToken();

        JavaScriptHost javaScript = new JavaScriptHost(app) {
            @Override
            protected void onEvent(Object[] event) {
                System.out.println("event " + Arrays.toString(event));
            }
        };
        KeylessManager keyless = javaScript.nativeModule("KeylessManager");
        keyless.initKeylessManager(token, print("initKeylessManager"));
        keyless.connect(print("connect"));
        // Completes the link that the module's connect started, the same step KeylessModuleTest's
        // connect helper takes before any command.
        box.connect();
        keyless.isConnectedToVehicle(token, print("isConnectedToVehicle"));
        keyless.lock(print("lock"));
        KeylessBox.idle();
        keyless.unlockAndEnableIgnition(print("unlockAndEnableIgnition"));
        KeylessBox.idle();
        keyless.unlockDriver(print("unlockDriver"));
        KeylessBox.idle();
        keyless.openTrunk(print("openTrunk"));
        KeylessBox.idle();
        keyless.disconnect();
        KeylessBox.idle();
        keyless.isConnectedToVehicle(token, print("isConnectedToVehicle"));

        // A second client of the same box, called from Java with Kotlin lambdas.
        com.selralin.keyless.manager.KeylessManager manager = new com.selralin.keyless.manager.KeylessManager(app, new NoopLogger());
        manager.lock(token, error -> printError("manager.lock", error));
        KeylessBox.idle();
        // The box takes the link that lock asked for, in the same order as KeylessManagerTest's
        // first test.
        box.connect();
        manager.locate(token, error -> printError("manager.locate", error));
        KeylessBox.idle();
        manager.disconnect(error -> printError("manager.disconnect", error));
        KeylessBox.idle();
    }

    private static Callback print(String name) {
        return args -> System.out.println(name + " " + Arrays.toString(args));
    }

    /**
     * A Java lambda passed where Kotlin expects a function returning Unit must return
     * Unit.INSTANCE; a null error prints as success.
     */
    private static kotlin.Unit printError(String name, Throwable error) {
        System.out.println(name + " " + (error == null ? "success" : error.getMessage()));
        return INSTANCE;
    }
}
