package com.teltario.sharerim.ccf;

import com.intel.stc.utility.StcApplicationId;

import java.util.UUID;

/**
 * The application id this app registers with the platform. Sessions whose member ids hold its
 * uuid run this app.
 */
public final class ShareLinkCCFRegisterApp
{
  public static final StcApplicationId appId = new StcApplicationId(UUID.fromString("3e1b206b-d6bd-4efd-b17c-c6514589de4b"), "sharerim", "teltario", false);

  private ShareLinkCCFRegisterApp()
  {
  }
}
