/*
 * Runs a background worker that sleeps until woken and then works through
 * BluetoothHelper.s_pendingConnectDevices, one head device per pass, deciding whether to open a
 * connection. The constructor starts the thread at once; other code calls wake() when devices are
 * queued and stop() to end the loop. Each pass peeks the head, may call kickoffConnection, may
 * requeue the device after a failure, and then polls the head off the queue. Passes repeat until
 * the queue is empty, after which the worker waits for the next wake().
 */
package com.intel.mw.bluetooth;

import com.intel.stc.utility.StcLog;

final class DiscoveredDeviceProcessor
  implements Runnable
{
  /**
   * Checked only between passes and after waking; stop() alone does not release a thread blocked
   * in wait(), but a later wake() does.
   */
  private boolean stopped = false;
  /**
   * Guarded by this object's monitor; set by wake() and consumed by run(), so a wake that arrives
   * while the worker is busy still triggers one more round.
   */
  private boolean wakePending = false;
  Thread thread = null;

  DiscoveredDeviceProcessor() {
    // The thread starts inside the constructor, so run() can begin before the caller receives the
    // object.
    thread = new Thread(this, "ProcessDiscoveredDevicesThread");
    thread.start();
  }
  /**
   * Returns false only when the queue was empty at the peek; any other call counts as an attempt,
   * whether or not a connection was made.
   */
  private static boolean processPendingConnects() 
  {
    StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: ProcessPendingConnects Enter",new Object[0]));
    PendingDevice localOtivityAndroid = null;
    boolean attemptedConnection = false;

    // peek() leaves the device in the queue while it is worked on; the poll() at the end removes
    // the head.
    synchronized (BluetoothHelper.s_pendingConnectDevices)
    {
      localOtivityAndroid = BluetoothHelper.s_pendingConnectDevices.peek();
    }
    
    StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: ProcessPendingConnects checking s_pendingConnectDevice.size ->%d!!!",new Object[]{Integer.valueOf(BluetoothHelper.s_pendingConnectDevices.size())}));
    
    if(null == localOtivityAndroid) 
    {
      StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: ProcessPendingConnects discoveredDevice is NULL !!!!!!!!!!!",new Object[0]));
    } 
    else 
    {
      long curTime = System.currentTimeMillis();
      boolean needPhysicalConnection = true;
      int result = 0;

      // A physical connection is skipped only when all four hold: the device is known as STC, it
      // has fewer than 5 failures, updateDevice returns nonzero, and the last successful connect
      // was under 300000 ms ago. Example: a known STC device with 2 failures last connected 120000
      // ms ago is skipped; the same device at 400000 ms is connected again.
      if ((localOtivityAndroid.isStc())
        && (localOtivityAndroid.getFailureCount() < 5) 
        && (0 != BluetoothHelper.updateDevice(localOtivityAndroid.device.getAddress()))
        && (curTime - localOtivityAndroid.getLastConnectTime() < 300000L)) 
      {
        StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: ProcessPendingConnects No need to do a physical connection on device [%s]",new Object[]{localOtivityAndroid.getAddress()}));
        needPhysicalConnection = false;
      }
      
      if (needPhysicalConnection) 
      {
        // The flag is cleared before the pause, so the next pass does not wait again for the same
        // device.
        if (localOtivityAndroid.isDisconnecting())
        {
          localOtivityAndroid.setDisconnecting(false);
          // wait a second for the pending disconnection before connecting again
          try 
          {
            Thread.sleep(1000L);    
          }
          catch(Exception  e)
          {
            
          }
        }
          
        StcLog.logDebug("STCSDK", "BLUETOOTH", "[BthWatch]: ProcessPendingConnects kicking off a connection");
        // Runs on this worker thread, so the whole loop waits for kickoffConnection to return.
        result = BluetoothHelper.kickoffConnection(localOtivityAndroid.device.getAddress(), localOtivityAndroid.port);
        StcLog.logDebug("STCSDK", "BLUETOOTH", "[BthWatch]: ProcessPendingConnects kickout result-> " + result);
          
        // Result 1 is handled as success: the device is marked STC, its failure count is reset,
        // and its connect time starts a new window for the skip test above.
        if (1 == result) 
        {
          localOtivityAndroid.setLastConnectTime(System.currentTimeMillis());
          localOtivityAndroid.isStc = true;
          localOtivityAndroid.setFailureCount(0);
          StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: ProcessPendingConnects setting isSTC to true for %s", new Object[]{localOtivityAndroid.getAddress()}));
        } 
        else 
        {
          synchronized (BluetoothHelper.s_pendingConnectDevices)
          {
            int retryCount = localOtivityAndroid.getRetryCount();
            // setFailureCount caps the value at 5, which is exactly the point where the skip test
            // above stops passing.
            localOtivityAndroid.setFailureCount(localOtivityAndroid.getFailureCount() + 1);
            // The device is requeued only while its retry count is below zero; the count is
            // incremented in every case.
            if (retryCount < 0) 
            {
              // put the device back on the list with the lowest priority
              localOtivityAndroid.setRssi((short) -100);
              BluetoothHelper.s_pendingConnectDevices.add(localOtivityAndroid);
              StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: ProcessPendingConnects after add size of s_pendingConnectDevice ->%d!!!", new Object[]{Integer.valueOf(BluetoothHelper.s_pendingConnectDevices.size())}));
            }
            retryCount++;
            localOtivityAndroid.setRetryCount(retryCount);
          }
        }
      }
      
      synchronized (BluetoothHelper.s_pendingConnectDevices)
      {
        // Removes the current head, which ends this pass; it is done under the same lock as every
        // other change this class makes to the queue.
        localOtivityAndroid = BluetoothHelper.s_pendingConnectDevices.poll();
        if(null != localOtivityAndroid)
        {
          StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: ProcessPendingConnects device that has been removed ->%s!!!",new Object[]{localOtivityAndroid.getAddress()}));
        }
        else
        {
          StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: ProcessPendingConnects device from poll is NULL!!!",new Object[0]));
        }
      }
      StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: ProcessPendingConnects Exit",new Object[0]));
      // Set whenever a device was found at the head, so run() calls again until a peek finds the
      // queue empty.
      attemptedConnection = true;
    }
    return attemptedConnection;
  }

  final void stop()
  {
    stopped = true;
  }

  /**
   * notify() needs this object's monitor, hence synchronized. A call made while the worker is not
   * inside wait() is remembered for its next wait.
   */
  final synchronized void wake()
  {
    wakePending = true;
    notify();
  }

  @Override
  public final void run()
  {
    // Counts passes since the last wake, for the log line written once the queue is drained.
    int numAttempts = 0;
    while (!stopped)
    {
      boolean sleeping = true;
      while (sleeping && !stopped) 
      {
        try
        {
            synchronized (this)
            {
              // The loop guards against spurious wakeups; a wake() made before this point has
              // already set wakePending, so the wait is skipped.
              while (!wakePending)
              {
                wait();
              }
              // Consumes the signal before processing, so a wake() during the passes below is kept
              // for the next round.
              wakePending = false;
              sleeping = false;
              numAttempts = 0;
            }   
        }
        catch (InterruptedException e)
        {
          StcLog.logException("STCSDK", "BLUETOOTH", "[BthWatch]: ProcessDeviceThread Exception!!!", e);
          // An interrupt ends the worker for good; nothing here restarts it.
          return;
        }

        // Takes one device per pass until processPendingConnects reports an empty queue or stop()
        // is seen.
        while(sleeping != true && stopped!= true)
        {
          boolean newChecks = processPendingConnects();
          if (newChecks) 
          {
            numAttempts++;
          }
          else
          {
            StcLog.logDebug("STCSDK", "BLUETOOTH", String.format("[BthWatch]: ProcessDeviceThread, total number of connection attempts -> (%d)",new Object[]{Integer.valueOf(numAttempts)}));
            // Sends control back to the enclosing loop, which waits again for the next wake().
            sleeping = true;
          }
        }
      }
      
    }
    
  }
}
