/*
 * Accept loop on the manager's server socket. Each accepted socket gets a 60 s timeout, marks the
 * manager as receiving and starts a receive session. Any IOException ends the loop, and the socket
 * is closed on exit. shutdown sets the stop flag and closes the socket, which makes a blocked
 * accept throw and the loop end.
 */
package com.teltario.sharerim.ccf;

import android.util.Log;

import com.teltario.sharerim.connection.SocketConnection;

import java.io.IOException;
import java.net.Socket;

final class ServerThread extends Thread
{
  final CCFManager manager;
  private volatile boolean stopped = false;

  ServerThread(CCFManager manager)
  {
    this.manager = manager;
  }

  public final void shutdown()
  {
    this.stopped = true;
    if (this.manager.serverSocket != null)
    {
      try
      {
        this.manager.serverSocket.close();
        this.manager.serverSocket = null;
      }
      catch (IOException ignored)
      {
      }
    }
    this.manager.serverThread = null;
  }

  public final void run()
  {
    Log.d("CCFManager", "server socket thread start");
    while ((!Thread.currentThread().isInterrupted()) && (!this.stopped))
    {
      Log.e("CCFManager", "is interrupted?" + Thread.currentThread().isInterrupted());
      try
      {
        // Blocks until a peer connects. serverSocket must be non-null when the loop starts.
        Socket socket = this.manager.serverSocket.accept();
        socket.setSoTimeout(60000);
        // Set before the session starts so that onInviteRequest refuses other senders meanwhile.
        this.manager.serviceState2 = CCFManager.CCFManagerServiceState.SERVICE_RECEIVER_RECEIVING;
        this.manager.startReceiveSession(new SocketConnection(socket));
      }
      catch (IOException e)
      {
        Log.d("CCFManager", "IOException");
        e.printStackTrace();
        // One failed accept stops the thread, including the one caused by shutdown closing the
        // socket.
        this.stopped = true;
      }
    }
    try
    {
      if (this.manager.serverSocket != null)
        this.manager.serverSocket.close();
      this.manager.serverSocket = null;
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
