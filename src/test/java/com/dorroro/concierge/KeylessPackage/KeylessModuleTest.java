/*
 * Drives the React Native KeylessManager module the way JavaScript would, against a KeylessBox,
 * and checks its callback arguments and emitted events. Callbacks are error-first: success answers
 * null and then a message, failure answers the message and then null, and queries answer a single
 * value. Every test starts with a fresh box and token and ends disconnected.
 */
package com.dorroro.concierge.KeylessPackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.facebook.react.bridge.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import jshost.JavaScriptHost;
import keylessbox.KeylessBox;
import unnamed.CarshareMessaging.DeviceCommandMessage.Command;

@RunWith(RobolectricTestRunner.class)
public class KeylessModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JavaScriptHost javaScript = new JavaScriptHost(app);
    private KeylessBox box;
    private KeylessManager keyless;
    private String token;

    @Before
    public void setUp() throws Exception {
        // The phone is prepared before the box is built, the same order KeylessExample and
        // KeylessManagerTest use.
        KeylessBox.preparePhone(app);
        box = new KeylessBox(app);
        token = box.issueToken();
        keyless = javaScript.nativeModule("KeylessManager");
    }

    @After
    public void tearDown() {
        // Closes any link a test left open, so the next test starts disconnected.
        keyless.disconnect();
        KeylessBox.idle();
    }

    /**
     * Keeps the last callback arguments in a one-slot array, because a lambda cannot assign a
     * local; returns null when nothing answered during idle().
     */
    private Object[] call(Consumer<Callback> method) {
        Object[][] answer = new Object[1][];
        method.accept(args -> answer[0] = args);
        KeylessBox.idle();
        return answer[0];
    }

    /**
     * Initializes the module with the token and starts connect, lets it run, and lets the box take
     * the link before reading the answer.
     */
    private Object[] connect() {
        call(callback -> keyless.initKeylessManager(token, callback));
        Object[][] answer = new Object[1][];
        keyless.connect(args -> answer[0] = args);
        KeylessBox.idle();
        box.connect();
        return answer[0];
    }

    /**
     * Events are kept in emit order, so index 0 is the first event of the test.
     */
    private List<Object> event(int index) {
        return Arrays.asList(javaScript.events.get(index));
    }

    @Test
    public void initAndCleanAnswerAtOnce() {
        assertArrayEquals(new Object[]{"SDK init success!"}, call(callback -> keyless.initKeylessManager(token, callback)));
        assertArrayEquals(new Object[]{"Clean manager success!"}, call(keyless::cleanKeylessManager));
    }

    @Test
    public void connectAnswersAndEmitsTheConnection() {
        assertArrayEquals(new Object[]{null, "Connected!"}, connect());
        assertEquals(Arrays.asList("onConnectionChanged", true), event(0));
    }

    /**
     * Compares against the token given to initKeylessManager: false before connecting, true after,
     * and false for any other token even while linked.
     */
    @Test
    public void isConnectedToVehicleOnlyForTheStoredTokenWhileConnected() {
        call(callback -> keyless.initKeylessManager(token, callback));
        assertArrayEquals(new Object[]{false}, call(callback -> keyless.isConnectedToVehicle(token, callback)));
        connect();
        assertArrayEquals(new Object[]{true}, call(callback -> keyless.isConnectedToVehicle(token, callback)));
        assertArrayEquals(new Object[]{false}, call(callback -> keyless.isConnectedToVehicle("other", callback)));
    }

    @Test
    public void commandsAnswerSuccessOrTheFailureMessage() throws Exception {
        // A token from a second box, kept for the end of the test; the box and token are then
        // replaced, so failOperation applies to the box this test connects to.
        String otherCarToken = new KeylessBox(app).issueToken();
        box = new KeylessBox(app);
        token = box.issueToken();
        box.failOperation(Command.CHECKOUT, 3347, 0x2);
        connect();
        assertArrayEquals(new Object[]{null, "Lock & Ignition disable success!"}, call(keyless::lockAndDisableIgnition));
        assertArrayEquals(new Object[]{"Check-Out failed", null}, call(keyless::checkOut));
        call(callback -> keyless.initKeylessManager(otherCarToken, callback));
        // Switching to the other box's token while linked to this box makes lock answer AckError.
        assertArrayEquals(new Object[]{"AckError", null}, call(keyless::lock));
    }

    @Test
    public void aSecondCommandWhileOneAwaitsItsResultIsRefused() {
        connect();
        Object[][] answers = new Object[2][];
        // Two commands with no idle between them: the second is refused at once while the first
        // completes.
        keyless.lock(args -> answers[0] = args);
        keyless.unlock(args -> answers[1] = args);
        KeylessBox.idle();
        assertArrayEquals(new Object[]{null, "Lock success!"}, answers[0]);
        assertArrayEquals(new Object[]{"Operation in progress", null}, answers[1]);
    }

    @Test
    public void disconnectClosesTheLinkSoThatItConnectsAgain() {
        connect();
        keyless.disconnect();
        KeylessBox.idle();
        assertArrayEquals(new Object[]{false}, call(callback -> keyless.isConnectedToVehicle(token, callback)));
        assertArrayEquals(new Object[]{null, "Connected!"}, connect());
    }

    @Test
    public void aLostLinkOrBluetoothSwitchedOffIsEmitted() {
        connect();
        // Events 0, 1 and 2 are the connect, the lost link and the Bluetooth state. The second
        // connect adds event 3, so switching Bluetooth off gives events 4 and 5.
        box.dropLink();
        assertEquals(Arrays.asList("onConnectionChanged", false), event(1));
        assertEquals(Arrays.asList("bluetoothStateChanged", "NotConnected"), event(2));

        connect();
        box.switchBluetoothOff();
        assertEquals(Arrays.asList("onConnectionChanged", false), event(4));
        assertEquals(Arrays.asList("bluetoothStateChanged", "BluetoothNotEnabled"), event(5));
    }
}
