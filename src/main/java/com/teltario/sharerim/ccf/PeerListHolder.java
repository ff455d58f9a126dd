/*
 * Process-wide holder for the peer session list. getPeers returns the stored list itself, and
 * setPeers swaps the reference.
 */
package com.teltario.sharerim.ccf;

import com.intel.stc.utility.StcSession;

import java.util.ArrayList;
import java.util.List;

public final class PeerListHolder
{
  private static PeerListHolder instance = new PeerListHolder();
  private static List<StcSession> peers;

  static
  {
    peers = new ArrayList();
  }

  private PeerListHolder()
  {
  }

  public static PeerListHolder getInstance()
  {
    return instance;
  }

  public static List<StcSession> getPeers()
  {
    return peers;
  }

  public static void setPeers(List<StcSession> sessions)
  {
    peers = sessions;
  }
}
