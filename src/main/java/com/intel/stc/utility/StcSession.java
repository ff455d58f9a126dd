/*
 * Holds a session's identity, owner, members, flags and an optional decoded avatar, and sorts
 * sessions by user name. The constructor stores its arguments as given except for three: userName
 * takes the first argument, displayName the second and sessionName the tenth.
 */
package com.intel.stc.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Date;
import java.util.UUID;

public final class StcSession implements Comparable { 
	private String displayName;
	private String userName;
    private UUID sessionUuid;
    private String legacyName;
    private UUID userId;
    private int flags;
    private UUID[] memberIds;
    private String sessionName;
    private String hostName;
    private Date createdDate;
    private String description;
    
    /**
     * Raw avatar bytes are kept alongside the decoded Bitmap; both change only in setAvatar2.
     */
    private byte[] avatarBytes;
    private Bitmap avatar;
    
    public StcSession(String sessionName, String userId, UUID sessionUuid, String legacyName,
            UUID userUuid, int flags, String description, UUID[] memberIds, String hostName, String displayName, Date createdDate) {
        this.userName = sessionName;
        this.displayName = userId;
        this.sessionUuid = sessionUuid;
        this.legacyName = legacyName;
        this.userId = userUuid;
        this.flags = flags;
        this.memberIds = memberIds;
        this.hostName = hostName;
        this.sessionName = displayName;
        this.createdDate = createdDate;
        this.description = description;
    }
 

    public final String getSessionName() {
        return this.sessionName;
    }

    public final String getUserName() {
        return userName;
    }

    /**
     * Null input leaves the current avatar untouched. Otherwise the bytes are stored and then
     * decoded. BitmapFactory returns null for undecodable data, and running out of memory also
     * leaves avatar null while avatarBytes keeps the new bytes.
     */
    @Deprecated
    public final void setAvatar2(byte[] avatarBytes) {
    	if(avatarBytes == null)
    		return;
    	
    	this.avatarBytes = avatarBytes;
    	
    	StcLog.logWarning("StcSession", "setAvatar()",
    			String.format("setting %s's avatar", userName));
    	
    	try {
    		avatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
		} catch(OutOfMemoryError errOutOfMemory) {
			StcLog.logErrorMessage("STCSDK", "setAvatar", "Ran out of memory decoding avatar, setting to null.\n" + errOutOfMemory.toString());
			avatar = null;
		}
    }

    @Deprecated
    public final String getLegacyName() {
        return legacyName;
    }

    public final UUID[] getMemberIds() {
        return memberIds;
    }

    /**
     * A session is locked when either bit 0x10 or bit 0x40 is set: flags 0x50 or 0x12 are locked,
     * 0x20 is not.
     */
    public final boolean isLocked() {
        return (((flags & 0x10) == 0x10) ||
                ((flags & 0x40) == 0x40));
    }

    public final UUID getSessionUuid() {
        return sessionUuid;
    }

	/**
	 * Sorts in ascending case-insensitive order by userName; a null userName on either side
	 * throws.
	 */
	@Override
	public final int compareTo(Object session) {
		 return (((StcSession) session).userName).compareToIgnoreCase(this.userName) * -1;
	}
}
