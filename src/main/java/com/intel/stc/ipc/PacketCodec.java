/*
 * Converts between Java values and the little-endian byte layout used on the platform socket, and
 * names the status and event codes exchanged there. intToBytes is undone by readIntAt and readInt
 * for 32-bit integers, uuidToBytes is undone by readUuidAt for UUIDs, and describeStatus turns a
 * status code into a log message. All methods are static and keep no state.
 */
package com.intel.stc.ipc;

import java.util.UUID;

public final class PacketCodec {

  /*
   * platform status codes
   */
    public static final int ERROR_NO_ERROR = 0;
    /**
     * Status codes are zero or negative; the socket classes treat any negative reply as a failure
     * and pass it to describeStatus for the message.
     */
    public static final int ERROR_APP_ALREADY_REGISTERED = -1;
    public static final int ERROR_VERSION_NOT_SUPPORTED = -2;
    public static final int ERROR_DATA_PIPE_START_RESPONSE = -3;
    public static final int ERROR_INVALID_USER = -4;
    public static final int ERROR_INTERNAL_ERROR_5 = -5;
    public static final int ERROR_INVALID_HANDLE = -6;
    public static final int ERROR_INVALID_AVATAR_ID = -7;
    public static final int ERROR_INVALID_DEVICE = -8;
    public static final int ERROR_APP_NOT_REGISTERED = -9;
    public static final int ERROR_INTERNAL_ERROR_10 = -10;
    public static final int ERROR_APP_NOT_INSTALLED = -11;

    /*
     * event codes received on the event socket
     */
    public static final int EVENT_INVITE_REQUEST = 3003;
    /**
     * Matched against the type field of each event header in EventSocket.run; any other value is
     * reported there as unhandled.
     */
    public static final int EVENT_INVITE_RESPONSE = 3004;
    public static final int EVENT_PLATFORM_CHANGE = 3005;
    public static final int EVENT_DATA_STREAM = 3006;
    public static final int EVENT_USER_UPDATE = 3007;
    public static final int EVENT_SESSION_UPDATE = 3002;
    public static final int EVENT_DISCOVERY_NODE_UPDATE = 3008;
    public static final int EVENT_CLOUD = 3553;
    public static final int EVENT_SDK_MESSAGE = 3554;

    /**
     * Produces 16 bytes: the most significant long is split into a 4-byte, a 2-byte and a 2-byte
     * group, each written low byte first, and the least significant long follows in big-endian
     * order. For a UUID starting 00112233-4455-6677, bytes 0-7 are 33 22 11 00 55 44 77 66. Each x
     * << k >> 56 moves the wanted byte to the top and then to the bottom, and the byte cast drops
     * the sign extension.
     */
    public static byte[] uuidToBytes(long uuid0, long uuid1) {
	int uuidLen = 16;
	byte[] bytes = new byte[uuidLen];

	bytes[0] = (byte) (int) (uuid0 << 24 >> 56);
	bytes[1] = (byte) (int) (uuid0 << 16 >> 56);
	bytes[2] = (byte) (int) (uuid0 << 8 >> 56);
	bytes[3] = (byte) (int) (uuid0 >> 56);
	bytes[4] = (byte) (int) (uuid0 << 40 >> 56);
	bytes[5] = (byte) (int) (uuid0 << 32 >> 56);
	bytes[6] = (byte) (int) (uuid0 << 56 >> 56);
	bytes[7] = (byte) (int) (uuid0 << 48 >> 56);

	bytes[8] = (byte) (int) (uuid1 >> 56);
	bytes[9] = (byte) (int) (uuid1 << 8 >> 56);
	bytes[10] = (byte) (int) (uuid1 << 16 >> 56);
	bytes[11] = (byte) (int) (uuid1 << 24 >> 56);
	bytes[12] = (byte) (int) (uuid1 << 32 >> 56);
	bytes[13] = (byte) (int) (uuid1 << 40 >> 56);
	bytes[14] = (byte) (int) (uuid1 << 48 >> 56);
	bytes[15] = (byte) (int) (uuid1 << 56 >> 56);

	return bytes;
    }

    /**
     * Little-endian: 2001 (0x07D1) becomes D1 07 00 00, and -1 becomes FF FF FF FF.
     */
    public static byte[] intToBytes(int i0) {
	byte[] bytes = new byte[4];

	bytes[0] = (byte) ((int) (i0 << 24) >> 24);
	bytes[1] = (byte) ((int) (i0 << 16) >> 24);
	bytes[2] = (byte) ((int) (i0 << 8) >> 24);
	bytes[3] = (byte) ((int) (i0) >> 24);

	return bytes;
    }

    /**
     * Maps each named status to a message ending in the number; -5 and -10 share the internal
     * error text, and any unlisted value gives the not-recognized text.
     */
    public static String describeStatus(int status) {
	String msg;
	switch (status) {
	case PacketCodec.ERROR_APP_ALREADY_REGISTERED:
	    msg = "Error, application already registered, status:" + status;
	    break;
	case PacketCodec.ERROR_INTERNAL_ERROR_5:
	    msg = "Error, internal error, status:" + status;
	    break;
	case PacketCodec.ERROR_APP_NOT_INSTALLED:
	    msg = "Error, application not installed, status:" + status;
	    break;
	case PacketCodec.ERROR_APP_NOT_REGISTERED:
	    msg = "Error, application not registered, status:" + status;
	    break;
	case PacketCodec.ERROR_DATA_PIPE_START_RESPONSE:
	    msg = "Error, data pipe start response, status:" + status;
	    break;
	case PacketCodec.ERROR_INTERNAL_ERROR_10:
	    msg = "Error, internal error, status:" + status;
	    break;
	case PacketCodec.ERROR_INVALID_AVATAR_ID:
	    msg = "Error, invalid avatar id, status:" + status;
	    break;
	case PacketCodec.ERROR_INVALID_DEVICE:
	    msg = "Error, invalid device, status:" + status;
	    break;
	case PacketCodec.ERROR_INVALID_HANDLE:
	    msg = "Error, invalid handle, status:" + status;
	    break;
	case PacketCodec.ERROR_INVALID_USER:
	    msg = "Error, invalid user, status:" + status;
	    break;
	case PacketCodec.ERROR_NO_ERROR:
	    msg = "No Error, status:" + status;
	    break;
	case PacketCodec.ERROR_VERSION_NOT_SUPPORTED:
	    msg = "Error, version not supported, status:" + status;
	    break;
	default:
	    msg = "Error not recognized, status:" + status;
	}

	return msg;
    }

    /**
     * Reads four little-endian bytes from offset. Only the top byte is unmasked, so its sign
     * becomes the result's sign: D1 07 00 00 gives 2001 and FF FF FF FF gives -1. The buffer must
     * hold offset + 4 bytes or ArrayIndexOutOfBoundsException is thrown.
     */
    public static int readIntAt(byte[] buffer, int offset) {
	int returnVal = 0;
	returnVal = (((int) buffer[offset + 3]) << 24)
		+ ((((int) buffer[offset + 2]) & 0x000000FF) << 16)
		+ ((((int) buffer[offset + 1]) & 0x000000FF) << 8)
		+ ((((int) buffer[offset]) & 0x000000FF));
	return returnVal;
    }

    /**
     * Undoes uuidToBytes: bytes 0-3, 4-5 and 6-7 are each read low byte first into the most
     * significant long, bytes 8-15 in order into the least significant one, so a UUID written by
     * uuidToBytes reads back unchanged.
     */
    public static java.util.UUID readUuidAt(byte[] buffer, int offset) {
	long uuid0 = 0;
	long uuid1 = 0;
	uuid0 = (((long) buffer[offset + 3]) << 56)
		+ ((((long) buffer[offset + 2]) & 0x000000FF) << 48)
		+ ((((long) buffer[offset + 1]) & 0x000000FF) << 40)
		+ ((((long) buffer[offset]) & 0x000000FF) << 32)
		+ ((((long) buffer[offset + 5]) & 0x000000FF) << 24)
		+ ((((long) buffer[offset + 4]) & 0x000000FF) << 16)
		+ ((((long) buffer[offset + 7]) & 0x000000FF) << 8)
		+ ((((long) buffer[offset + 6]) & 0x000000FF));
	uuid1 = (((long) buffer[offset + 8]) << 56)
		+ ((((long) buffer[offset + 9]) & 0x000000FF) << 48)
		+ ((((long) buffer[offset + 10]) & 0x000000FF) << 40)
		+ ((((long) buffer[offset + 11]) & 0x000000FF) << 32)
		+ ((((long) buffer[offset + 12]) & 0x000000FF) << 24)
		+ ((((long) buffer[offset + 13]) & 0x000000FF) << 16)
		+ ((((long) buffer[offset + 14]) & 0x000000FF) << 8)
		+ ((((long) buffer[offset + 15]) & 0x000000FF));
	return new java.util.UUID(uuid0, uuid1);
    }

    /**
     * Gives the same result as readIntAt(buffer, 0).
     */
    public static int readInt(byte[] buffer) {
	int returnVal = 0;

	returnVal = ((int) buffer[3]) << 24;
	returnVal += ((((int) buffer[2]) & 0x000000FF) << 16);
	returnVal += ((((int) buffer[1]) & 0x000000FF) << 8);
	returnVal += (((int) buffer[0]) & 0x000000FF);
	return returnVal;
    }
}
