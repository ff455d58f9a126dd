/*
 * Declares the connectivity calls the app makes: transport and identity settings, session queries,
 * listener registration, invitation handling and agent logging, with no behavior of its own.
 */
package com.intel.stc.lib;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.interfaces.StcLocalSessionUpdateListener;
import com.intel.stc.interfaces.StcSessionUpdateListener;
import com.intel.stc.utility.IpcConnection;
import com.intel.stc.utility.StcSession;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the vendor platform SDK's StcLib, the app's handle on the connectivity platform,
 * with only the members the app calls. LocalStcLib implements it.
 */
public interface StcLib {
	void StcSetAllowedTransports(int transports) throws StcException;

	void setCloudTransportEnabled(boolean enabled) throws StcException;

	void setUserName(String userName) throws StcException;

	void setSessionName(String sessionName) throws StcException;

	void setAvatar(Bitmap avatar) throws StcException;

	StcSession queryLocalSession() throws StcException;

	List<StcSession> getSessionListWithoutAvatar() throws StcException;

	void setConnectionListener(StcConnectionListener listener);

	void setStcSessionListListener(StcSessionUpdateListener listener);

	void addLocalSessionListener(StcLocalSessionUpdateListener listener);

	void parseStartMethod(Bundle startParams);

	void inviteSession(UUID session, short timeoutSeconds) throws StcException;

	IpcConnection acceptInvitation(UUID session, int connectionHandle) throws StcException;

	IpcConnection getPreparedSocket(UUID session, int connectionHandle) throws StcException;

	void rejectInvitation(int connectionHandle) throws StcException;

	void writeAgentLog(UUID entryId, int category, int severity, String entry, int line, byte[] file) throws StcException;
}
