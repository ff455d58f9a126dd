/*
 * Gathers what one send needs: growing lists of item types and item paths, a single MIME type and
 * the receiving Device. The fields are public, so callers can also read or fill them directly.
 */
package com.teltario.sharerim.DataStructure;

import com.lenovo.discovery.Device;

import java.util.ArrayList;

public class SendingItems {
    public ArrayList<Integer> typeList = new ArrayList<Integer>();
    public ArrayList<String> itemPathList = new ArrayList<String>();
    public String mimetype;
    public Device receiverDevice;

    public void addType(int type) {
        this.typeList.add(type);
    }

    public void setMimeType(String mimetype) {
        this.mimetype = mimetype;
    }

    public void addPath(String path) {
        this.itemPathList.add(path);
    }

    public void setReceiver(Device receiver) {
        this.receiverDevice = receiver;
    }
}
