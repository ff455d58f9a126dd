/*
 * Handles connection events for a CCFManager. Incoming invitations are accepted or refused
 * depending on whether the manager is already sending or receiving, and an accepted one starts a
 * receive session. Responses to our own invitations open a client session, record a rejection or
 * retry. All state lives on the manager (connectionState, serviceState2, stcConnection,
 * sessionUuid, retry count), and each step locks the manager while changing it. inviteUser starts
 * the outgoing path, whose result arrives later in onInviteResponse. Callbacks get a flag telling
 * outgoing (true) from incoming (false), and closed or rejected states are then reset to
 * NEVER_CONNECTED.
 */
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

public final class InviteListener
  implements StcConnectionListener
{
  /**
   * The manager holds all connection state and also serves as the lock for every handler here.
   */
  final CCFManager manager;

  public InviteListener(CCFManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void onInviteRequest(InviteRequestEvent event)
  {
    Log.i("CCFManager", "got connectionRequest");
    // All later reads and writes go through this handler's manager rather than this.manager.
    InviteListener connectionHandler = this.manager.getConnectionHandler();
    UUID sessionUuid = event.hd();
    int connectionHandle = event.he();
    Log.i("CCFManager", "acceptConnectionRequest in state : " + String.valueOf(connectionHandler.manager.connectionState));
    synchronized (connectionHandler.manager)
    {
      // In any other state, such as INVITE_SENT, the invitation is neither accepted nor rejected,
      // and no callback fires.
      if ((connectionHandler.manager.connectionState == CCFManager.CCFManagerConnectionState.NEVER_CONNECTED) || (connectionHandler.manager.connectionState == CCFManager.CCFManagerConnectionState.CONNECTED))
      {
        boolean connected;
        try
        {
          // Busy with another peer (a LAN sender has no session uuid) or already sending: refuse the
          // invitation
          if (((connectionHandler.manager.serviceState2 == CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING) && (!sessionUuid.equals(connectionHandler.manager.sessionUuid))) || (connectionHandler.manager.serviceState2 == CCFManager.CCFManagerServiceState.SERVICE_SENDER_SENDING))
          {
            connectionHandler.manager.serviceState.getStcLib().rejectInvitation(connectionHandle);
            return;
          }
          if (ShareUtils2.isSenderActive(connectionHandler.manager.serviceState2))
          {
            connectionHandler.manager.serviceState.getStcLib().rejectInvitation(connectionHandle);
            return;
          }
          // If this call, setSoTimeout or the session start throws StcException, the catch below
          // marks the connection as failed.
          connectionHandler.manager.stcConnection = connectionHandler.manager.serviceState.getStcLib().acceptInvitation(sessionUuid, connectionHandle);
          // Recording the uuid lets a repeat invitation from the same session pass the check above
          // while receiving.
          connectionHandler.manager.sessionUuid = sessionUuid;
          Log.d("CCFManager", "accept invitation with stream id = " + connectionHandler.manager.stcConnection.getPort());
          // 60000 ms read timeout on the accepted stream.
          connectionHandler.manager.stcConnection.setSoTimeout(60000);
          // Set before the session starts so that other invitations arriving meanwhile are refused
          // as busy.
          connectionHandler.manager.serviceState2 = CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING;
          connectionHandler.manager.startReceiveSession(new PreparedStream(connectionHandler.manager.stcConnection));
          connected = true;
        }
        catch (StcException e)
        {
          FileLogger.writeLog("CCFManager", "acceptConnectionRequest Exception. e.message=" + e.getMessage());
          LogFileUtils.rotateLatestLog((GlobalVariable)connectionHandler.manager.getApplicationContext());
          Log.e("CCFManager", "exception on connection", e);
          connected = false;
        }
        if (connected)
        {
          Log.i("CCFManager", "connected");
          connectionHandler.manager.connectionState = CCFManager.CCFManagerConnectionState.CONNECTED;
        }
        else
        {
          Log.i("CCFManager", "connection failed");
          connectionHandler.manager.connectionState = CCFManager.CCFManagerConnectionState.CONNECTION_CLOSED;
        }
        // false marks this as an incoming connection for the callbacks.
        connectionHandler.manager.notifyConnectionCallbacks(connected, connectionHandler.manager.connectionState, false, sessionUuid);
        // The reset happens after the callbacks, so they still see CONNECTION_CLOSED, while the
        // next invitation finds NEVER_CONNECTED and can be accepted.
        if ((CCFManager.CCFManagerConnectionState.INVITE_REJECTED == connectionHandler.manager.connectionState) || (CCFManager.CCFManagerConnectionState.CONNECTION_CLOSED == connectionHandler.manager.connectionState))
          connectionHandler.manager.connectionState = CCFManager.CCFManagerConnectionState.NEVER_CONNECTED;
      }
    }
  }

  @Override
  public final void onInviteResponse(InviteResponseEvent event)
  {
    boolean connected;
    synchronized (this.manager)
    {
      Log.d("CCFManager", "connectionCompleted with current state = " + String.valueOf(this.manager.connectionState) + " and Status = " + event.hg());
      // Only an accepted response tries to open the socket. Every other status leaves connected
      // false.
      if (event.hg() == InviteResponseEvent.InviteStatus.sqtAccepted)
      {
        try
        {
          UUID sessionUuid = event.hf();
          Log.i("CCFManager", "connection to peer accpted");
          // Per the log text, 212 is the discovery timeout, which is removed so it cannot fire
          // after the peer has accepted.
          if (this.manager.handler.hasMessages(212))
          {
            Log.d("CCFManager", "remove MSG_CCF_DISCOVERY_TIMEOUT message delay");
            this.manager.handler.removeMessages(212);
          }
          this.manager.stcConnection = this.manager.serviceState.getStcLib().getPreparedSocket(sessionUuid, event.he());
          this.manager.stcConnection.setSoTimeout(60000);
          Log.d("CCFManager", "invitation accepted with stream id = " + this.manager.stcConnection.getPort());
          // SENDER_SENDING makes onInviteRequest refuse every incoming invitation while this
          // transfer runs.
          this.manager.serviceState2 = CCFManager.CCFManagerServiceState.SERVICE_SENDER_SENDING;
          this.manager.createClientSession(new PreparedStream(this.manager.stcConnection), sessionUuid);
          connected = true;
        }
        catch (StcException e)
        {
          // An accepted response whose socket setup fails falls into the retry branch below,
          // because its status is not sqtRejected.
          FileLogger.writeLog("CCFManager", "connectionCompleted Exception. e.message=" + e.getMessage());
          LogFileUtils.rotateLatestLog((GlobalVariable)this.manager.getApplicationContext());
          Log.e("CCFManager", e.toString());
          connected = false;
        }
      }
      else
      {
        connected = false;
      }
      if (connected)
      {
        this.manager.connectionState = CCFManager.CCFManagerConnectionState.CONNECTED;
      }
      else if (event.hg() == InviteResponseEvent.InviteStatus.sqtRejected)
      {
        this.manager.connectionState = CCFManager.CCFManagerConnectionState.INVITE_REJECTED;
      }
      else
      {
        // Neither accepted nor rejected: retry the invitation a limited number of times
        if (this.manager.connectRetryCount < 2)
        {
          // The re-sent invitation's result arrives as a new response, so returning here skips the
          // callbacks and the reset. Example: with a count of 0 before the first invite, that
          // invite raises it to 1, one retry raises it to 2, and the next non-accepted response
          // closes the connection.
          if (inviteUser(this.manager.sessionInfo))
            return;
        }
        this.manager.unboxWithTimeout(0);
        this.manager.connectionState = CCFManager.CCFManagerConnectionState.CONNECTION_CLOSED;
      }
    }
    // Callbacks run outside the lock. true marks an outgoing connection.
    this.manager.notifyConnectionCallbacks(connected, this.manager.connectionState, true, event.hf());
    // Clearing both states lets a new invite or incoming request proceed after a rejection or a
    // failure.
    if ((CCFManager.CCFManagerConnectionState.INVITE_REJECTED == this.manager.connectionState) || (CCFManager.CCFManagerConnectionState.CONNECTION_CLOSED == this.manager.connectionState))
    {
      this.manager.connectionState = CCFManager.CCFManagerConnectionState.NEVER_CONNECTED;
      this.manager.serviceState2 = CCFManager.CCFManagerServiceState.SERVICE_INIT;
    }
  }

  /**
   * Sends an invitation to the session and makes it the current target. Returns true once sent,
   * and false in the wrong state or on StcException.
   */
  public final boolean inviteUser(StcSession session)
  {
    synchronized (this.manager)
    {
      try
      {
        // Refused only when an invite is already pending and it has been sent twice. For example,
        // INVITE_SENT with count 2 is refused, while INVITE_SENT with count 1 goes through.
        if ((CCFManager.CCFManagerConnectionState.INVITE_SENT != this.manager.connectionState) || ((CCFManager.CCFManagerConnectionState.INVITE_SENT == this.manager.connectionState) && (this.manager.connectRetryCount < 2)))
        {
          Log.i("CCFManager", "inviting user " + session.getSessionUuid().toString() + " " + session.getUserName() + "(" + this.manager.connectRetryCount + ")");
          int timeoutSeconds;
          // The peer gets 60 seconds to answer in altMode and 5 otherwise.
          if (GlobalVariable.altMode == ((GlobalVariable)this.manager.getApplicationContext()).getMode())
            timeoutSeconds = 60;
          else
            timeoutSeconds = 5;
          this.manager.serviceState.getStcLib().inviteSession(session.getSessionUuid(), (short)timeoutSeconds);
          // State, target and count change only after inviteSession returns, so a thrown
          // StcException leaves them as they were.
          this.manager.serviceState2 = CCFManager.CCFManagerServiceState.SERVICE_SENDER_WAITING;
          this.manager.connectionState = CCFManager.CCFManagerConnectionState.INVITE_SENT;
          this.manager.sessionInfo = session;
          this.manager.connectRetryCount += 1;
          // A fresh map for each invite, so properties from an earlier target do not carry over.
          this.manager.socketProperties = new HashMap();
          // Session names containing "Android Phone" count as mobile. All others are treated as PC
          // and log an extra analytics event.
          if (session.getSessionName().contains("Android Phone"))
          {
            this.manager.socketProperties.put("InviteType", "Mobile");
            Log.d("CCFManager", "invite user type: mobile");
          }
          else
          {
            this.manager.socketProperties.put("InviteType", "PC");
            HashMap flurryParams = new HashMap();
            flurryParams.put("SocketType", "CCF");
            ((GlobalVariable)this.manager.getApplicationContext()).logFlurryEventWithParams(String.format("CCFManager - %s", new Object[] { "Create client session for PC transfer" }), flurryParams);
            Log.d("CCFManager", "invite user type: PC");
          }
          ((GlobalVariable)this.manager.getApplicationContext()).logFlurryEventWithParams("Invite user type", this.manager.socketProperties);
          return true;
        }
        Log.e("CCFManager", "invite user in wrong state");
      }
      catch (StcException e)
      {
        FileLogger.writeLog("CCFManager", "inviteUser Exception. e.message=" + e.getMessage());
        LogFileUtils.rotateLatestLog((GlobalVariable)this.manager.getApplicationContext());
        Log.e("CCFManager", "invitation unexpected exception", e);
      }
      return false;
    }
  }
}
