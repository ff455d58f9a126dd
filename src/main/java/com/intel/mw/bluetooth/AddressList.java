/*
 * Keeps a list of address strings that is created on the first add, dropped on clear, and guarded
 * by a private lock object.
 */
package com.intel.mw.bluetooth;

import java.util.ArrayList;

final class AddressList
{
    private ArrayList<String> addresses;
    final STCPredictor predictor;
    /**
     * Every read and write of addresses synchronizes on this object, never on the AddressList
     * itself.
     */
    private Object lock;
    
    private AddressList(STCPredictor paramSTCPredictor)
    {
        this.predictor = paramSTCPredictor;
        this.addresses = null;
        this.lock = new Object();
    }

    AddressList(STCPredictor paramSTCPredictor, byte b)
    {
        this(paramSTCPredictor);
    }
    
    public final void addAddress(String paramString)
    {
        synchronized (this.lock)
        {
            // The list is null both before the first add and after clearAddresses().
            if (this.addresses == null) 
            {
                this.addresses = new ArrayList<String>();
            }
            // Duplicates are kept; adding an address twice stores two entries.
            this.addresses.add(paramString);
        }
    }
    
    public final boolean containsAddress(String paramString)
    {
        boolean exists = false;
        synchronized (this.lock)
        {
            // A null list means nothing has been added since construction or the last clear.
            if (this.addresses == null)
            {
                exists = false;
            }
            else
            {
                exists = this.addresses.contains(paramString);
            }
        }
        return exists;
    }
    
    public final void clearAddresses()
    {
        synchronized (this.lock)
        {
            this.addresses = null;
        }
    }
}
