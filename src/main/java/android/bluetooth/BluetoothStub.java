/*
 * Receives incoming Binder transactions for the "android.bluetooth.IBluetooth" descriptor. For
 * each one it unpacks the arguments from the request Parcel, calls the matching abstract
 * BluetoothApi method and writes the result into the reply. A concrete subclass supplies the
 * behaviour, and this class only does the marshalling. On the calling side, asInterface turns an
 * IBinder into a BluetoothApi: it returns the in-process object directly when it finds one and a
 * BluetoothProxy wrapper otherwise. Sender and stub share a fixed contract: each transaction code
 * selects one method, and arguments must be written in exactly the order they are read here.
 */
package android.bluetooth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The class is abstract so that subclasses implement every BluetoothApi method; apart from the
 * static factory, onTransact is the only logic here.
 */
public abstract class BluetoothStub extends Binder implements BluetoothApi {
    /**
     * A null binder yields null rather than a proxy.
     */
    public static BluetoothApi asInterface(IBinder binder) {
        BluetoothApi iBluetooth;
        if (binder == null) {
            iBluetooth = null;
        } else {
            // queryLocalInterface yields an object only when the binder lives in this process, and
            // using that object directly skips parceling altogether.
            IInterface localInterface = binder.queryLocalInterface("android.bluetooth.IBluetooth");
            // The instanceof check covers a local object registered under this descriptor that
            // does not implement BluetoothApi; such an object is wrapped in a proxy instead of
            // being cast, which avoids a ClassCastException.
            if (localInterface == null || !(localInterface instanceof BluetoothApi)) {
                iBluetooth = new BluetoothProxy(binder);
            } else {
                iBluetooth = (BluetoothApi) localInterface;
            }
        }
        return iBluetooth;
    }

    /**
     * Every case except the descriptor query first calls enforceInterface, which throws before any
     * argument is read if the parcel header names a different descriptor. After the target method
     * returns, writeNoException is written before the result so the receiver can check for an
     * exception header first. Handled codes return true, and any other code is delegated to
     * Binder.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 28:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean isDeviceConnected = isDeviceConnected(data.readString());
                reply.writeNoException();
                // Booleans travel as ints, with 1 for true and 0 for false.
                reply.writeInt(isDeviceConnected ? 1 : 0);
                break;

            case 29:
                data.enforceInterface("android.bluetooth.IBluetooth");
                // Java evaluates arguments left to right, so the address string must come before
                // the flag in the parcel. Any nonzero int counts as true; for example, a flag of 2
                // gives trust = true.
                boolean setTrust = setTrust(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(setTrust ? 1 : 0);
                break;

            case 30:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean isBonded = isBonded(data.readString());
                reply.writeNoException();
                reply.writeInt(isBonded ? 1 : 0);
                break;

            case 31:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean isTrusted = isTrusted(data.readString());
                reply.writeNoException();
                reply.writeInt(isTrusted ? 1 : 0);
                break;

            // The order of cases in the switch does not matter, since dispatch is by value. Every
            // code from 1 to 33 is handled, and the method each number selects must match the
            // sender's numbering.
            case 1:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean isEnabled = isEnabled();
                reply.writeNoException();
                reply.writeInt(isEnabled ? 1 : 0);
                break;

            case 2:
                data.enforceInterface("android.bluetooth.IBluetooth");
                int state = getState();
                reply.writeNoException();
                reply.writeInt(state);
                break;

            case 3:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean enable = enable();
                reply.writeNoException();
                reply.writeInt(enable ? 1 : 0);
                break;

            case 4:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean discoverable = setDiscoverable(data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(discoverable ? 1 : 0);
                break;

            case 5:
                data.enforceInterface("android.bluetooth.IBluetooth");
                String address = getAddress();
                reply.writeNoException();
                // writeString accepts null, so a null address from the implementation reaches the
                // receiver as null.
                reply.writeString(address);
                break;

            case 6:
                data.enforceInterface("android.bluetooth.IBluetooth");
                String name = getName();
                reply.writeNoException();
                reply.writeString(name);
                break;

            case 7:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean nameSet = setName(data.readString());
                reply.writeNoException();
                reply.writeInt(nameSet ? 1 : 0);
                break;

            case 8:
                data.enforceInterface("android.bluetooth.IBluetooth");
                int scanMode = getScanMode();
                reply.writeNoException();
                reply.writeInt(scanMode);
                break;

            case 9:
                data.enforceInterface("android.bluetooth.IBluetooth");
                // The first int read is scanMode and the second is duration, following
                // left-to-right evaluation. For example, a parcel holding 3 then 60 calls
                // setScanModeWithDuration(3, 60).
                boolean scanModeSet = setScanModeWithDuration(data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(scanModeSet ? 1 : 0);
                break;

            case 10:
                data.enforceInterface("android.bluetooth.IBluetooth");
                int adapterConnectionState = getAdapterConnectionState();
                reply.writeNoException();
                reply.writeInt(adapterConnectionState);
                break;

            case 12:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean startDiscovery = startDiscovery();
                reply.writeNoException();
                reply.writeInt(startDiscovery ? 1 : 0);
                break;

            case 13:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean cancelDiscovery = cancelDiscovery();
                reply.writeNoException();
                reply.writeInt(cancelDiscovery ? 1 : 0);
                break;

            case 14:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean isDiscovering = isDiscovering();
                reply.writeNoException();
                reply.writeInt(isDiscovering ? 1 : 0);
                break;

            case 15:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean removeBond = removeBond(data.readString());
                reply.writeNoException();
                reply.writeInt(removeBond ? 1 : 0);
                break;

            case 16:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean createBond = createBond(data.readString());
                reply.writeNoException();
                reply.writeInt(createBond ? 1 : 0);
                break;

            case 17:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean cancelBond = cancelBond(data.readString());
                reply.writeNoException();
                reply.writeInt(cancelBond ? 1 : 0);
                break;

            case 18:
                data.enforceInterface("android.bluetooth.IBluetooth");
                String[] bondedAddresses = getBondedAddresses();
                reply.writeNoException();
                // writeStringArray writes the length first, or -1 for a null array, so the
                // receiver can tell a null result from an empty one.
                reply.writeStringArray(bondedAddresses);
                break;

            case 19:
                data.enforceInterface("android.bluetooth.IBluetooth");
                int bondState = getBondState(data.readString());
                reply.writeNoException();
                reply.writeInt(bondState);
                break;

            case 20:
                data.enforceInterface("android.bluetooth.IBluetooth");
                String remoteName = getRemoteName(data.readString());
                reply.writeNoException();
                reply.writeString(remoteName);
                break;

            case 21:
                data.enforceInterface("android.bluetooth.IBluetooth");
                int remoteClass = getRemoteClass(data.readString());
                reply.writeNoException();
                reply.writeInt(remoteClass);
                break;

            case 22:
                data.enforceInterface("android.bluetooth.IBluetooth");
                ParcelUuid[] remoteUuids = getRemoteUuids(data.readString());
                reply.writeNoException();
                // The PARCELABLE_WRITE_RETURN_VALUE flag tells each ParcelUuid that it is being
                // written as a return value. writeTypedArray also encodes a null array and null
                // entries, so neither breaks the reply.
                reply.writeTypedArray(remoteUuids, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                break;

            case 23:
                data.enforceInterface("android.bluetooth.IBluetooth");
                // Fields are read strictly in this order: address, presence flag, optional
                // ParcelUuid, callback binder. Changing the order would misread every field that
                // follows.
                String callbackAddress = data.readString();
                ParcelUuid parcelUuid = null;
                // This is the nullable-parcelable convention: an int of 0 means null and nothing
                // follows, while any other value means a ParcelUuid is written right after the
                // flag.
                if (data.readInt() != 0) {
                    parcelUuid = ParcelUuid.CREATOR.createFromParcel(data);
                }
                // readStrongBinder returns null when the sender wrote no binder, which leaves
                // callback null.
                IBinder callbackBinder = data.readStrongBinder();
                BluetoothCallback callback = null;
                if (callbackBinder != null) {
                    // The callback is resolved the same way as in asInterface, but for the
                    // callback descriptor: an in-process BluetoothCallback is used as is, and
                    // anything else is wrapped in a BluetoothCallbackProxy.
                    IInterface localInterface = callbackBinder.queryLocalInterface("android.bluetooth.IBluetoothCallback");
                    if (localInterface == null || !(localInterface instanceof BluetoothCallback)) {
                        callback = new BluetoothCallbackProxy(callbackBinder);
                    } else {
                        callback = (BluetoothCallback) localInterface;
                    }
                }
                boolean bindServiceWithCallback = bindServiceWithCallback(callbackAddress, parcelUuid, callback);
                reply.writeNoException();
                reply.writeInt(bindServiceWithCallback ? 1 : 0);
                break;

            case 24:
                data.enforceInterface("android.bluetooth.IBluetooth");
                String recordName = data.readString();
                // The UUID uses the same presence-flag encoding as in case 23.
                ParcelUuid recordUuid = data.readInt() != 0 ? ParcelUuid.CREATOR.createFromParcel(data) : null;
                int registerRecord = registerRecord(recordName, recordUuid);
                reply.writeNoException();
                reply.writeInt(registerRecord);
                break;
            case 32:
                data.enforceInterface("android.bluetooth.IBluetooth");
                String callbackRecordName = data.readString();
                ParcelUuid callbackRecordUuid = data.readInt() != 0 ? ParcelUuid.CREATOR.createFromParcel(data) : null;
                int recordHandle = data.readInt();
                // Unlike case 23, the binder is passed through raw, so no callback interface is
                // resolved here.
                IBinder handle = data.readStrongBinder();
                int registerRecordWithCallback = registerRecordWithCallback(callbackRecordName, callbackRecordUuid, recordHandle, handle);

                reply.writeNoException();
                reply.writeInt(registerRecordWithCallback);
                break;
            case 25:
                data.enforceInterface("android.bluetooth.IBluetooth");
                // createByteArray reads a length and then that many bytes; a negative length
                // yields null.
                boolean metadata = setMetadata(data.readString(), data.createByteArray());
                reply.writeNoException();
                reply.writeInt(metadata ? 1 : 0);
                break;
            case 26:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean priority = setPriority(data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeInt(priority ? 1 : 0);
                break;
            case 27:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean autoConnectEnabled = setAutoConnectEnabled(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(autoConnectEnabled ? 1 : 0);
                break;
            case 11:
                data.enforceInterface("android.bluetooth.IBluetooth");
                boolean disconnectProfile = disconnectProfile(data.readInt());
                reply.writeNoException();
                reply.writeInt(disconnectProfile ? 1 : 0);
                break;

            case 33:
                data.enforceInterface("android.bluetooth.IBluetooth");
                // setLogLevel returns nothing, so the reply holds only the no-exception header.
                setLogLevel(data.readInt());
                reply.writeNoException();
                break;

            // Answers a descriptor query with the interface name. No enforceInterface is called
            // here, so the request needs no header.
            case 1598968902:
                reply.writeString("android.bluetooth.IBluetooth");
                break;
            default:
                // Any code not listed above goes to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
        // Reaching this point means the code was handled, and returning true tells the Binder
        // framework that the reply is valid.
        return true;
    }
}
