package com.teltario.sharerim.ccf;

import android.util.Log;

import com.teltario.logger.FileLogger;
import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.Utils.LogFileUtils;
import com.teltario.sharerim.Utils.ShareUtils2;
import com.teltario.sharerim.connection.PreparedStream;
import com.intel.stc.events.InviteRequestEvent;
import com.intel.stc.events.InviteResponseEvent;
import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.StcConnectionListener;
import com.intel.stc.utility.StcSession;

import java.util.HashMap;
import java.util.UUID;

/**
 * Connection listener for CCFManager: accepts or refuses incoming invitations, handles replies to
 * invitations this side sent, and sends invitations.
 */
public final class InviteListener
  implements StcConnectionListener
{
  final CCFManager manager;

  public InviteListener(CCFManager paramCCFManager)
  {
    this.manager = paramCCFManager;
  }

  /**
   * Incoming invitation. It is handled only in NEVER_CONNECTED or CONNECTED; in any other state
   * the event is dropped without accepting or refusing it.
   */
  @Override
  public final void onInviteRequest(InviteRequestEvent paramInviteRequestEvent)
  {
    Log.i("CCFManager", "got connectionRequest");
    // All manager state below is read through the manager's connection handler, not through this
    // listener.
    InviteListener localInviteListener = this.manager.getConnectionHandler();
    UUID localUUID = paramInviteRequestEvent.hd();
    int i = paramInviteRequestEvent.he();
    Log.i("CCFManager", "acceptConnectionRequest in state : " + String.valueOf(localInviteListener.manager.connectionState));
    synchronized (localInviteListener.manager)
    {
      if ((localInviteListener.manager.connectionState == CCFManager.CCFManagerConnectionState.NEVER_CONNECTED) || (localInviteListener.manager.connectionState == CCFManager.CCFManagerConnectionState.CONNECTED))
      {
        boolean bool;
        try
        {
          // Busy with another peer (a LAN sender has no session uuid) or already sending: refuse the
          // invitation
          if (((localInviteListener.manager.serviceState2 == CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING) && (!localUUID.equals(localInviteListener.manager.sessionUuid))) || (localInviteListener.manager.serviceState2 == CCFManager.CCFManagerServiceState.SERVICE_SENDER_SENDING))
          {
            localInviteListener.manager.serviceState.getStcLib().rejectInvitation(i);
            return;
          }
          // Also refuse while ShareUtils2 reports any sender phase as active.
          if (ShareUtils2.isSenderActive(localInviteListener.manager.serviceState2))
          {
            localInviteListener.manager.serviceState.getStcLib().rejectInvitation(i);
            return;
          }
          // An invitation from the session already being received passes both checks and is
          // accepted again, replacing stcConnection.
          localInviteListener.manager.stcConnection = localInviteListener.manager.serviceState.getStcLib().acceptInvitation(localUUID, i);
          localInviteListener.manager.sessionUuid = localUUID;
          Log.d("CCFManager", "accept invitation with stream id = " + localInviteListener.manager.stcConnection.getPort());
          // A 60000 ms (60 s) read timeout, so a stalled stream fails instead of blocking forever.
          localInviteListener.manager.stcConnection.setSoTimeout(60000);
          localInviteListener.manager.serviceState2 = CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING;
          localInviteListener.manager.startReceiveSession(new PreparedStream(localInviteListener.manager.stcConnection));
          // Reached only if every call above completed without StcException.
          bool = true;
        }
        catch (StcException localStcException)
        {
          FileLogger.writeLog("CCFManager", "acceptConnectionRequest Exception. e.message=" + localStcException.getMessage());
          LogFileUtils.rotateLatestLog((GlobalVariable)localInviteListener.manager.getApplicationContext());
          Log.e("CCFManager", "exception on connection", localStcException);
          bool = false;
        }
        if (bool)
        {
          Log.i("CCFManager", "connected");
          localInviteListener.manager.connectionState = CCFManager.CCFManagerConnectionState.CONNECTED;
        }
        else
        {
          Log.i("CCFManager", "connection failed");
          localInviteListener.manager.connectionState = CCFManager.CCFManagerConnectionState.CONNECTION_CLOSED;
        }
        // The false argument marks the incoming path; the response handler passes true.
        localInviteListener.manager.notifyConnectionCallbacks(bool, localInviteListener.manager.connectionState, false, localUUID);
        // A failed state is reported first, then reset so the next invitation can be accepted.
        if ((CCFManager.CCFManagerConnectionState.INVITE_REJECTED == localInviteListener.manager.connectionState) || (CCFManager.CCFManagerConnectionState.CONNECTION_CLOSED == localInviteListener.manager.connectionState))
          localInviteListener.manager.connectionState = CCFManager.CCFManagerConnectionState.NEVER_CONNECTED;
      }
    }
  }

  /**
   * Reply to an invitation this side sent.
   */
  @Override
  public final void onInviteResponse(InviteResponseEvent paramInviteResponseEvent)
  {
    boolean bool;
    synchronized (this.manager)
    {
      Log.d("CCFManager", "connectionCompleted with current state = " + String.valueOf(this.manager.connectionState) + " and Status = " + paramInviteResponseEvent.hg());
      if (paramInviteResponseEvent.hg() == InviteResponseEvent.InviteStatus.sqtAccepted)
      {
        try
        {
          UUID localUUID = paramInviteResponseEvent.hf();
          Log.i("CCFManager", "connection to peer accpted");
          // The pending discovery-timeout message (212) is removed once the peer accepts, so it
          // cannot fire on a live connection.
          if (this.manager.handler.hasMessages(212))
          {
            Log.d("CCFManager", "remove MSG_CCF_DISCOVERY_TIMEOUT message delay");
            this.manager.handler.removeMessages(212);
          }
          this.manager.stcConnection = this.manager.serviceState.getStcLib().getPreparedSocket(localUUID, paramInviteResponseEvent.he());
          this.manager.stcConnection.setSoTimeout(60000);
          Log.d("CCFManager", "invitation accepted with stream id = " + this.manager.stcConnection.getPort());
          this.manager.serviceState2 = CCFManager.CCFManagerServiceState.SERVICE_SENDER_SENDING;
          this.manager.createClientSession(new PreparedStream(this.manager.stcConnection), localUUID);
          bool = true;
        }
        catch (StcException localStcException)
        {
          FileLogger.writeLog("CCFManager", "connectionCompleted Exception. e.message=" + localStcException.getMessage());
          LogFileUtils.rotateLatestLog((GlobalVariable)this.manager.getApplicationContext());
          Log.e("CCFManager", localStcException.toString());
          bool = false;
        }
      }
      else
      {
        bool = false;
      }
      if (bool)
      {
        this.manager.connectionState = CCFManager.CCFManagerConnectionState.CONNECTED;
      }
      else if (paramInviteResponseEvent.hg() == InviteResponseEvent.InviteStatus.sqtRejected)
      {
        this.manager.connectionState = CCFManager.CCFManagerConnectionState.INVITE_REJECTED;
      }
      else
      {
        // Neither accepted nor rejected: retry the invitation a limited number of times
        if (this.manager.connectRetryCount < 2)
        {
          if (inviteUser(this.manager.sessionInfo))
            return;
        }
        this.manager.unboxWithTimeout(0);
        this.manager.connectionState = CCFManager.CCFManagerConnectionState.CONNECTION_CLOSED;
      }
    }
    // Reported outside the synchronized block; true marks the outgoing path.
    this.manager.notifyConnectionCallbacks(bool, this.manager.connectionState, true, paramInviteResponseEvent.hf());
    // Failed outcomes also return serviceState2 to SERVICE_INIT so a new send can start.
    if ((CCFManager.CCFManagerConnectionState.INVITE_REJECTED == this.manager.connectionState) || (CCFManager.CCFManagerConnectionState.CONNECTION_CLOSED == this.manager.connectionState))
    {
      this.manager.connectionState = CCFManager.CCFManagerConnectionState.NEVER_CONNECTED;
      this.manager.serviceState2 = CCFManager.CCFManagerServiceState.SERVICE_INIT;
    }
  }

  /**
   * Sends an invitation and returns true once sent. It is allowed in any state but INVITE_SENT,
   * where it is allowed only while fewer than 2 invitations are counted. It returns false on the
   * wrong state or StcException.
   */
  public final boolean inviteUser(StcSession paramSession)
  {
    synchronized (this.manager)
    {
      try
      {
        if ((CCFManager.CCFManagerConnectionState.INVITE_SENT != this.manager.connectionState) || ((CCFManager.CCFManagerConnectionState.INVITE_SENT == this.manager.connectionState) && (this.manager.connectRetryCount < 2)))
        {
          Log.i("CCFManager", "inviting user " + paramSession.getSessionUuid().toString() + " " + paramSession.getUserName() + "(" + this.manager.connectRetryCount + ")");
          int i;
          // The value passed to inviteSession is 60 in altMode and 5 otherwise.
          if (GlobalVariable.altMode == ((GlobalVariable)this.manager.getApplicationContext()).getMode())
            i = 60;
          else
            i = 5;
          this.manager.serviceState.getStcLib().inviteSession(paramSession.getSessionUuid(), (short)i);
          // State changes only after inviteSession returns, so a throw leaves the states and retry
          // count unchanged.
          this.manager.serviceState2 = CCFManager.CCFManagerServiceState.SERVICE_SENDER_WAITING;
          this.manager.connectionState = CCFManager.CCFManagerConnectionState.INVITE_SENT;
          this.manager.sessionInfo = paramSession;
          this.manager.connectRetryCount += 1;
          // Rebuilt on every invitation. Session names containing "Android Phone" are tagged
          // Mobile, and all others PC.
          this.manager.socketProperties = new HashMap();
          if (paramSession.getSessionName().contains("Android Phone"))
          {
            this.manager.socketProperties.put("InviteType", "Mobile");
            Log.d("CCFManager", "invite user type: mobile");
          }
          else
          {
            this.manager.socketProperties.put("InviteType", "PC");
            HashMap localHashMap = new HashMap();
            localHashMap.put("SocketType", "CCF");
            ((GlobalVariable)this.manager.getApplicationContext()).logFlurryEventWithParams(String.format("CCFManager - %s", new Object[] { "Create client session for PC transfer" }), localHashMap);
            Log.d("CCFManager", "invite user type: PC");
          }
          ((GlobalVariable)this.manager.getApplicationContext()).logFlurryEventWithParams("Invite user type", this.manager.socketProperties);
          return true;
        }
        // Reached only in INVITE_SENT with two invitations already counted.
        Log.e("CCFManager", "invite user in wrong state");
      }
      catch (StcException localStcException)
      {
        FileLogger.writeLog("CCFManager", "inviteUser Exception. e.message=" + localStcException.getMessage());
        LogFileUtils.rotateLatestLog((GlobalVariable)this.manager.getApplicationContext());
        Log.e("CCFManager", "invitation unexpected exception", localStcException);
      }
      return false;
    }
  }
}
