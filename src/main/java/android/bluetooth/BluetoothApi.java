/*
 * Declares the Bluetooth operations that can be invoked across a Binder boundary, most of them
 * keyed by a device address string. BluetoothStub unpacks incoming transactions and dispatches
 * each one to one of these methods. Every argument and result is a type a Parcel can carry:
 * strings, ints, booleans, byte arrays, ParcelUuid values and binders. Each method declares
 * RemoteException because a call may cross processes.
 */
package android.bluetooth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelUuid;
import android.os.RemoteException;

public interface BluetoothApi extends IInterface {

    /**
     * The stub passes null for parcelUuid when the sender marked it absent, and null for
     * bluetoothCallback when no binder was sent, so implementations must accept both.
     */
    boolean bindServiceWithCallback(String address, ParcelUuid parcelUuid, BluetoothCallback bluetoothCallback) throws RemoteException;

    boolean cancelBond(String address) throws RemoteException;

    boolean cancelDiscovery() throws RemoteException;

    boolean createBond(String address) throws RemoteException;

    boolean disconnectProfile(int profile) throws RemoteException;

    boolean enable() throws RemoteException;

    boolean setTrust(String deviceAddress, boolean trust) throws RemoteException;

    boolean setScanModeWithDuration(int scanMode, int duration) throws RemoteException;

    boolean isBonded(String address) throws RemoteException;
    boolean isTrusted(String address) throws RemoteException;
    boolean setDiscoverable(boolean discoverable) throws RemoteException;

    boolean isDiscovering() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    boolean removeBond(String address) throws RemoteException;

    boolean setName(String name) throws RemoteException;

    boolean startDiscovery() throws RemoteException;

    boolean isDeviceConnected(String address) throws RemoteException;


    boolean setPriority(String address, int priority) throws RemoteException;

    boolean setAutoConnectEnabled(String address, boolean enabled) throws RemoteException;

    /**
     * metadata may arrive as null, because the stub reads it with createByteArray, which yields
     * null for a negative length.
     */
    boolean setMetadata(String address, byte[] metadata) throws RemoteException;

    int getAdapterConnectionState() throws RemoteException;

    int getBondState(String address) throws RemoteException;

    String getAddress() throws RemoteException;

    String[] getBondedAddresses() throws RemoteException;

    String getName() throws RemoteException;

    String getRemoteName(String address) throws RemoteException;

    ParcelUuid[] getRemoteUuids(String address) throws RemoteException;

    int getRemoteClass(String address) throws RemoteException;

    int registerRecord(String name, ParcelUuid parcelUuid) throws RemoteException;

    int registerRecordWithCallback(String name, ParcelUuid parcelUuid, int recordHandle, IBinder handle) throws RemoteException;

    int getScanMode() throws RemoteException;

    int getState() throws RemoteException;

    /**
     * This is the only method with no result, so its transaction reply carries just the
     * no-exception header.
     */
    void setLogLevel(int level) throws RemoteException;
}
