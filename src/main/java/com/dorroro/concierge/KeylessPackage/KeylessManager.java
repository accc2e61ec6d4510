/*
 * Bridges JavaScript calls to one shared KeylessClient and reports the client's results back. Each
 * @ReactMethod either starts a connection or sends a set of vehicle operations, and the client
 * later answers through the delegate methods at the end of the class. initKeylessManager has to
 * run first: it stores the token that every command passes to the client, and it makes this module
 * the client's delegate. Command results go to the stored callback as (error, null) or (null,
 * message). Connection changes are also emitted as device events.
 */
package com.dorroro.concierge.KeylessPackage;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selralin.keyless.AndroidLogger;
import com.selralin.keyless.KeylessClient;
import com.selralin.keyless.KeylessClientDelegate;
import com.selralin.keyless.Operation;
import com.selralin.keyless.statusdataerror.StatusDataError;
import com.selralin.keyless.statusdataerror.StatusDataErrorItem;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class KeylessManager extends ReactContextBaseJavaModule implements KeylessClientDelegate {
    /**
     * Field initializers run after super(context) in the constructor, so
     * getReactApplicationContext() already returns this module's context here.
     */
    KeylessClient keylessClient = new KeylessClient(getReactApplicationContext(), new AndroidLogger());


	KeylessManager(ReactApplicationContext context) {
		super(context);
	}

    /**
     * Starts empty and is replaced by initKeylessManager. It is the credential given to connect
     * and execute, and also the id that isConnectedToVehicle compares against.
     */
    String keylessToken = "";
    Operation operation;
    /**
     * Prefix of the success text, for example "Unlock" becomes "Unlock success!" in
     * onClientOperationsSucceed.
     */
    String operationMessage;
    /**
     * Only one command is tracked at a time. A later command sent while it awaits its result is
     * refused, so the result handlers below answer the command that the result belongs to.
     */
    Callback operationCallback, connectCallback;

    /**
     * Returns true when the client is still running an earlier command, after answering the new
     * caller. In that case the stored message and callback are left as the earlier command set
     * them.
     */
    private boolean isOperationPending(Callback callback) {
        if (!keylessClient.isExecuting()) {
            return false;
        }
        // The error goes first and the result is null, the same shape as the other failure
        // answers.
        callback.invoke("Operation in progress", null);
        return true;
    }

	@Override
	public String getName() {
		return "KeylessManager";
	}

	@ReactMethod
	public void initKeylessManager(String token, Callback callback) {
        // Registering this module as delegate is what routes connection and operation results to
        // the handlers at the end of the class.
        this.keylessToken = token;
        keylessClient.setDelegate(this);
		callback.invoke("SDK init success!");
	}

	@ReactMethod
	public void cleanKeylessManager(Callback callback) {
		// Only reports success; the token, the delegate and any connection stay as they are.
		callback.invoke("Clean manager success!");
	}


	@ReactMethod
	public void connect(Callback callback) {
		// Kept for onClientConnect, which answers it with (null, "Connected!"); this method
		// returns no result itself.
		this.connectCallback = callback;
		keylessClient.connect(keylessToken);
	}

    @ReactMethod
    public void isConnectedToVehicle(String vehicleId, Callback callback) {
        boolean isConnected = keylessClient.isConnected();

        // True only when the given id equals the stored token and the client is connected. Before
        // initKeylessManager the token is empty, so only an empty id can match.
        if (keylessToken.equals(vehicleId) && isConnected) {
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void disconnect() {
        keylessClient.disconnect();
    }

    @ReactMethod
    public void locate(Callback callback) {
        if (isOperationPending(callback)) return;
        // Every command keeps the same order: refuse if busy, record message and callback, then
        // execute. Recording before execute lets the result handlers find this command's state.
        this.operation = Operation.LOCATE;
        this.operationMessage = "Locate";
        this.operationCallback = callback;

        // The client takes a set of operations even for a single command.
        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.LOCATE);

        // The result arrives later through onClientOperationsSucceed or onClientOperationsFailed,
        // not as a return value.
        keylessClient.execute(operations, keylessToken);
    }

    @ReactMethod
    public void checkIn(Callback callback) {
        if (isOperationPending(callback)) return;
        this.operation = Operation.CHECK_IN;
        this.operationMessage = "checkIn";
        this.operationCallback = callback;

        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.CHECK_IN);

        keylessClient.execute(operations, keylessToken);
    }

    @ReactMethod
    public void checkOut(Callback callback) {
        if (isOperationPending(callback)) return;
        this.operation = Operation.CHECK_OUT;
        this.operationMessage = "checkOut";
        this.operationCallback = callback;

        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.CHECK_OUT);

        keylessClient.execute(operations, keylessToken);
    }

    @ReactMethod
    public void lock(Callback callback) {
        if (isOperationPending(callback)) return;
        this.operation = Operation.LOCK;
        this.operationMessage = "Lock";
        this.operationCallback = callback;

        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.LOCK);

        keylessClient.execute(operations, keylessToken);
	}

	@ReactMethod
	public void lockAndDisableIgnition(Callback callback) {
        if (isOperationPending(callback)) return;
        // Recorded as LOCK although two operations run; only the message text reaches JavaScript.
        this.operation = Operation.LOCK;
        this.operationMessage = "Lock & Ignition disable";
        this.operationCallback = callback;

        // LinkedHashSet keeps insertion order, so iteration yields IGNITION_INHIBIT before LOCK.
        Set<Operation> operations = new LinkedHashSet<>();
        operations.add(Operation.IGNITION_INHIBIT);
        operations.add(Operation.LOCK);

        keylessClient.execute(operations, keylessToken);
	}

	@ReactMethod
	public void unlock(Callback callback) {
        if (isOperationPending(callback)) return;
        this.operation = Operation.UNLOCK_ALL;
        this.operationMessage = "Unlock";
        this.operationCallback = callback;

        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.UNLOCK_ALL);

        keylessClient.execute(operations, keylessToken);
	}

    @ReactMethod
    public void unlockAndEnableIgnition(Callback callback) {
        if (isOperationPending(callback)) return;
        this.operation = Operation.UNLOCK_ALL;
        this.operationMessage = "Unlock & Ignition enable";
        this.operationCallback = callback;

        // Iterates UNLOCK_ALL before IGNITION_ENABLE, the reverse of the ignition-then-lock order
        // in lockAndDisableIgnition.
        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.UNLOCK_ALL);
        operations.add(Operation.IGNITION_ENABLE);

        keylessClient.execute(operations, keylessToken);
    }

	@ReactMethod
	public void unlockDriver(Callback callback) {
        if (isOperationPending(callback)) return;
        this.operation = Operation.UNLOCK_DRIVER;
        this.operationMessage = "Unlock driver";
        this.operationCallback = callback;

        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.UNLOCK_DRIVER);

        keylessClient.execute(operations, keylessToken);
	}

	@ReactMethod
	public void ignitionEnable(Callback callback) {
        if (isOperationPending(callback)) return;
        this.operation = Operation.IGNITION_ENABLE;
        this.operationMessage = "Ignition enable";
        this.operationCallback = callback;

        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.IGNITION_ENABLE);

        keylessClient.execute(operations, keylessToken);
	}

	@ReactMethod
	public void ignitionInhibit(Callback callback) {
        if (isOperationPending(callback)) return;
        this.operation = Operation.IGNITION_INHIBIT;
        this.operationMessage = "Ignition inhibit";
        this.operationCallback = callback;

        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.IGNITION_INHIBIT);

        keylessClient.execute(operations, keylessToken);
	}

	@ReactMethod
	public void openTrunk(Callback callback) {
        if (isOperationPending(callback)) return;
        this.operation = Operation.OPEN_TRUNK;
        this.operationMessage = "Open trunk";
        this.operationCallback = callback;

        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.OPEN_TRUNK);

        keylessClient.execute(operations, keylessToken);
	}

	@ReactMethod
	public void closeTrunk(Callback callback) {
        if (isOperationPending(callback)) return;
        this.operation = Operation.CLOSE_TRUNK;
        this.operationMessage = "Close trunk";
        this.operationCallback = callback;

        Set<Operation> operations = new LinkedHashSet<Operation>();
        operations.add(Operation.CLOSE_TRUNK);

        keylessClient.execute(operations, keylessToken);
	}

    @Override
    public void onClientConnect(KeylessClient keylessClient) {
        // Listeners get true before the connect caller is answered; the callback stored by connect
        // is the one invoked.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onConnectionChanged", true);
        connectCallback.invoke(null, "Connected!");
    }

    /**
     * Emits nothing, so listeners only see onConnectionChanged false after an unexpected drop.
     */
    @Override
    public void onClientDisconnect(KeylessClient keylessClient) {}

    @Override
    public void onClientDisconnectedUnexpectedly(KeylessClient keylessClient, com.selralin.keyless.Error error) {
        // Emits false, then the error's localized message as bluetoothStateChanged. No command
        // callback is answered here, so a command in progress gets no reply from this handler.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onConnectionChanged", false);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("bluetoothStateChanged", error.getLocalizedMessage());
    }

    @Override
    public void onClientOperationsFailed(Set<? extends Operation> operations, com.selralin.keyless.Error error) {
        // A failure other than the device's status data passes on its own message.
        if (!(error instanceof StatusDataError)) {
            // Failure answers use the shape (message, null), the reverse of the success answer.
            operationCallback.invoke(error.getLocalizedMessage(), null);
            return;
        }
        // The device's status data has at least one item. Only the first item's message reaches
        // JavaScript.
        StatusDataError statusDataError = (StatusDataError) error;
        // Each item carries its own message, and only index 0 is read from this list.
        List<StatusDataErrorItem> errorList = statusDataError.getErrorList();
        StatusDataErrorItem item = errorList.get(0);

        operationCallback.invoke(item.getMessage(), null);
    }

    @Override
    public void onClientOperationsSucceed() {
        // Success passes null as the error, for example "Close trunk success!" after closeTrunk.
        operationCallback.invoke(null, operationMessage + " success!");
    }
}
