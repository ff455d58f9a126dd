/*
 * Consumes accepted Bluetooth sockets from the queue that AcceptThread fills, pulls the native
 * file descriptor out of each by reflection, and registers it. For each socket it reads the inner
 * mSocket LocalSocket, then the int field descriptor of its FileDescriptor, and passes that number
 * with the remote address to BluetoothHelper.addSocketFdInPlatform. The socket is then stored in
 * BluetoothHelper.s_btSocketList under that number. The loop never ends on its own.
 */
package com.intel.mw.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.net.LocalSocket;

import com.intel.stc.utility.StcLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;

final class ProcessAcceptedSocketThread
  extends Thread
{
  private BlockingQueue<BluetoothSocket> socketQueue;
  
  public ProcessAcceptedSocketThread(BlockingQueue<BluetoothSocket> sKtQueue)
  {
    socketQueue = sKtQueue;    
  }

  @Override
  public final void run()
  {
    StcLog.logDebug("STCSDK", "BLUETOOTH", "ProcessAccetptedSocketThread:run() Enter");
    while(true) 
    {
      try 
      {
        // take() blocks until AcceptThread adds a socket.
        BluetoothSocket socket = socketQueue.take();
        StcLog.logDebug("STCSDK", "BLUETOOTH", "ProcessAccetptedSocketThread:run(), have a socket to process");
        if (socket != null) 
        {
          // -1 means no descriptor was obtained. The socket is then neither registered with the
          // platform nor added to the list, and is closed.
          int S = -1;
          try 
          {
            // getDeclaredField looks only at the exact runtime class, so a class without its own
            // mSocket field throws NoSuchFieldException and leaves S at -1.
            Field localField = socket.getClass().getDeclaredField("mSocket");
            localField.setAccessible(true);
            LocalSocket localSocket = (LocalSocket)localField.get(socket);
            
            FileDescriptor fd = localSocket.getFileDescriptor();
            Field nfd = fd.getClass().getDeclaredField("descriptor");
            nfd.setAccessible(true);
            // The descriptor number is the key under which the socket is stored below.
            S = nfd.getInt(fd);

            // Registration with the platform happens before the socket is added to s_btSocketList.
            BluetoothHelper.addSocketFdInPlatform(S, socket.getRemoteDevice().getAddress());

            StcLog.logDebug("STCSDK", "BLUETOOTH", "ProcessAccetptedSocketThread:run() addSocketFdInPlatform() has been called on nativeSocket s=" + S + " for device->" + socket.getRemoteDevice().getAddress());
          } 
          catch (IllegalAccessException e)
          {
            StcLog.logException("STCSDK", "BLUETOOTH", "ProcessAcceptedSocketThread.run", e);
            StcLog.logDebug("STCSDK", "BLUETOOTH", "ProcessAccetptedSocketThread:run() IllegalAccessException" + S);
          } 
          catch (NoSuchFieldException e)
          {
            StcLog.logException("STCSDK", "BLUETOOTH", "ProcessAcceptedSocketThread.run", e);
            StcLog.logDebug("STCSDK", "BLUETOOTH", "ProcessAccetptedSocketThread:run() NoSuchFieldException" + S);
          }
          
          StcLog.logDebug("STCSDK", "BLUETOOTH", "[BthWatch]: ProcessAccetptedSocketThread:run() Procured native socket:(" + S + ") for device->" + socket.getRemoteDevice().getAddress());
          if (-1 != S)
          {
            // Stored under the descriptor number, so a later lookup by that number finds the Java
            // socket.
            BluetoothHelper.s_btSocketList.put(new Integer(S), socket);
            StcLog.logVerboseThread("STCSDK", "BLUETOOTH", "Socket Native value hurrey..... : " +S);
          }
          else
          {
            try
            {
              socket.close();
            }
            catch (IOException e)
            {
              StcLog.logException("STCSDK", "BLUETOOTH", "ProcessAcceptedSocketThread.run", e);
            }
          }
        }
      }
      catch(InterruptedException e) 
      {
              // An interrupt while waiting is logged and the loop resumes; nothing here stops the
              // thread.
              StcLog.logException("STCSDK", "BLUETOOTH", "ProcessAccetptedSocketThread:run() Failed to remove BluetoothSocket from blocking queue!!!", e);
      }
      
    }
  }
}
