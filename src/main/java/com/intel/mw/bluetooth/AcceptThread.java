/*
 * Builds a listening Bluetooth server socket by reflection, names its service after the given
 * string with the shared BluetoothHelper.stcGuid UUID, and hands each accepted connection to a
 * separate worker. The constructor does the whole setup and starts a ProcessAcceptedSocketThread
 * that reads from socketQueue. run() then blocks in accept() and pushes every accepted socket onto
 * that same queue. The object must be fully constructed before it is started, since run() only
 * does work when the constructor left a non-null serverSocket.
 */
package com.intel.mw.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.intel.stc.utility.StcLog;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

final class AcceptThread
  extends Thread
{
  /**
   * Worker started by the constructor; it drains socketQueue for the life of the object and is
   * never joined here.
   */
  private Thread processThread = null;
  /**
   * Null when the constructor lookup fails or newInstance throws; run() then does nothing but log.
   */
  private BluetoothServerSocket serverSocket;
  private String serviceName;
  /**
   * Used only to label accept() failure messages.
   */
  private String socketType = "Insecure";
  /**
   * Hand-off queue shared with the processing thread; the no-argument LinkedBlockingQueue has a
   * capacity of Integer.MAX_VALUE.
   */
  private BlockingQueue<BluetoothSocket> socketQueue;
  
  public AcceptThread(String stcServiceName)
  {
    BluetoothServerSocket localSocket = null;
  
    // Holds the text of any exception caught by the outer handler, for the log message only.
    String m_result = "ok";
    // Creation flags
    int channelType = 1;
    // Passed after channelType in constructor order; authentication and encryption are both off,
    // which is what the Insecure label in socketType reports.
    boolean authenticate = false;
    boolean encrypt = false;
    int port = 26;
  
    serviceName = stcServiceName;
    // Created before the worker thread so the worker receives a live queue to block on.
    socketQueue = new LinkedBlockingQueue<BluetoothSocket>();
  
    try
    {
      // Create the server socket through its hidden constructor on a fixed channel,
      // then set up its SDP record by reflection
      Constructor<BluetoothServerSocket> cons = null;
  
      try
      {
        // The parameter list must match the declared constructor exactly; on a mismatch
        // getDeclaredConstructor throws NoSuchMethodException, which leaves cons null.
        Class<?>[] c = new Class<?>[] { int.class, boolean.class, boolean.class, int.class };
        cons = BluetoothServerSocket.class.getDeclaredConstructor(c);

        StcLog.logVerboseThread("STCSDK", "BLUETOOTH", "Procured constructor class");
      }
      catch (NoSuchMethodException e)
      {
        StcLog.logException("STCSDK", "BLUETOOTH", "Unable to get BT Server Socket Constructor", e);
      }
  
      if(null != cons) 
      {
        // Required because the constructor is not public; without it newInstance throws
        // IllegalAccessException.
        cons.setAccessible(true);

        try 
        {
          // The four flags are autoboxed into Integer and Boolean, which newInstance unboxes to
          // the primitive parameter types.
          localSocket = cons.newInstance(new Object[] { channelType, authenticate, encrypt, port });
  
          // Set the service name and UUID of the underlying socket, then bind and listen
  
          Field socketField = localSocket.getClass().getDeclaredField("mSocket");
          socketField.setAccessible(true);
          // The name, UUID and bindListen call below all act on this inner BluetoothSocket, not on
          // the server socket that wraps it.
          BluetoothSocket javaLayerBTSocket  = (BluetoothSocket)socketField.get(localSocket);
          
          // The local variable shadows the field; this.serviceName supplies the caller's name,
          // giving "STC Service:Chat" for an argument of "Chat".
          String serviceName = new String("STC Service:" + this.serviceName);
                
          Field nameField = javaLayerBTSocket.getClass().getDeclaredField("mServiceName");
          nameField.setAccessible(true);
          nameField.set(javaLayerBTSocket, serviceName); 
  
          // Every instance advertises the same UUID, whatever service name it was given.
          ParcelUuid uuid = new ParcelUuid(BluetoothHelper.stcGuid);
        
          Field uuidField = javaLayerBTSocket.getClass().getDeclaredField("mUuid");
          uuidField.setAccessible(true);
          uuidField.set(javaLayerBTSocket, uuid);
  
          StcLog.logErrorMessage("STCSDK", "Inside Add Record", "STC service invoked");

          Method invokeBind = null;
          // bindListen is looked up by exact name with no parameters and called only after both
          // the name and UUID fields are written.
          invokeBind = javaLayerBTSocket.getClass().getDeclaredMethod("bindListen");
          invokeBind.setAccessible(true);
          invokeBind.invoke(javaLayerBTSocket);

          StcLog.logVerboseThread("STCSDK", "Inside Add Record", "Bind Listen service invoked "+javaLayerBTSocket);


        } 
        catch (IllegalAccessException e) 
        {
          // Each reflective failure is only logged; localSocket keeps whatever value it had
          // reached, null if newInstance itself failed.
          StcLog.logException("STCSDK", "BLUETOOTH", "Unable to access", e);
        }
        catch (InstantiationException e) 
        {
          StcLog.logException("STCSDK", "BLUETOOTH", "Unable to instantiate", e);
        }
        catch (InvocationTargetException e) 
        {
          StcLog.logException("STCSDK", "BLUETOOTH", "Unable to invoke", e);
        }
        catch (NoSuchFieldException e) 
        {
          StcLog.logException("STCSDK", "BLUETOOTH", "Unable to get Field", e);
        }
        catch (NoSuchMethodException e)
        {
          StcLog.logException("STCSDK", "BLUETOOTH", "Unable to invoke method", e);
        }
  
      }
      else 
      {
        // No constructor was found, so nothing listens and run() returns without accepting.
        localSocket = null;
      }
      StcLog.logErrorMessage("STCSDK", "Inside AcceptThread Run()", "listening on fixed port");
    }
    catch (Exception se)
    {
      // Catches anything the specific handlers let through, such as a failed cast of mSocket; the
      // constructor still goes on to start the worker thread.
      m_result = se.toString();
      StcLog.logErrorMessage("STCSDK", "Inside AcceptThread Run()", "Exception in invoking method " +   m_result);
    }
    StcLog.logDebug("STCSDK", "BLUETOOTH", "[BthWatch]: AcceptThread() SDP record has been created.");
  
    // The worker starts even when no server socket exists and then waits on an empty queue; the
    // Thread subclass is used here only as a Runnable.
    processThread = new Thread(new ProcessAcceptedSocketThread(socketQueue), "processAcceptSocketThread");
    processThread.start();
  
    // Assigned last, after the worker is running, so run() sees the result of the whole setup.
    serverSocket = localSocket;
  }

  @Override
  public final void run()
  {
    // With no server socket the loop is skipped and only the ending message is logged.
    if (serverSocket != null) 
    {
      StcLog.logDebug("STCSDK", "BLUETOOTH", "[BthWatch]: AcceptThread:run() Starting.");
      BluetoothSocket localBluetoothSocket = null;
      // Loops until accept() throws; every path through that handler leaves the loop.
      while (true)
      {
        try
        {
          StcLog.logDebug("STCSDK", "BLUETOOTH", "[BthWatch]: AcceptThread:run() Before Accept.");
          // Blocks until a remote device connects.
          localBluetoothSocket = serverSocket.accept();
          StcLog.logDebug("STCSDK", "BLUETOOTH", "[BthWatch]: AcceptThread:run() After Accept.");
        }
        catch (IOException e)
        {
          StcLog.logException("STCSDK", "BLUETOOTH", "Socket Type: " + socketType + "accept() failed", e);
          StcLog.logException("STCSDK", "BLUETOOTH", "[BthWatch]: AcceptThread:run() Socket Type: " + socketType + "accept() failed", e);
          try 
          {
            // A failed accept closes the listening socket; a failure while closing is only logged
            // before leaving.
            serverSocket.close();
            break;
          } 
          catch (IOException ioe) 
          {
            StcLog.logException("STCSDK", "BLUETOOTH", "[BthWatch]: AcceptThread:run() Exception in closing socket!!!", ioe);  
          }
          
          break;
        }
        
        try
        {
          // Hand the accepted socket over to the processing thread
          StcLog.logDebug("STCSDK", "BLUETOOTH", "[BthWatch]: AcceptThread:run() Adding client socket to the blocking queue.");
          // add() throws IllegalStateException only when the queue is full, which needs
          // Integer.MAX_VALUE sockets still waiting for the worker.
          socketQueue.add(localBluetoothSocket);
        }
        catch (IllegalStateException e)
        {
          StcLog.logException("STCSDK", "BLUETOOTH", "Failed to place clientSocket into blockingqueue - not enough space!!!", e);
          StcLog.logException("STCSDK", "BLUETOOTH", "[BthWatch]: AcceptThread:run() Failed to place clientSocket into blockingqueue - not enough space!!!", e);
        }

      }  //end of while
    }

    StcLog.logDebug("STCSDK", "BLUETOOTH", "[BthWatch]: AcceptThread:run() Ending.");
  }
}
