/*
 * Groups several STXDevice objects under one system ID, with links to a DBDM and an OperationsLine
 * that callers set after construction. The device list starts empty and grows through AddDevice;
 * setDevices replaces it outright, and getDevices hands back the list itself.
 */
package com.galmefen.hardware;

import com.galmefen.db.DBDM;
import com.galmefen.scheduler.OperationsLine;

import java.util.ArrayList;
import java.util.List;

/**
 * This class define multi Devices system
 */

public class STXSystem {
    
    private List<STXDevice> Devices; //List of STX Incubator devices
    /**
     * Stays null until setDM is called, so getDM returns null before then.
     */
    private DBDM DM = null;  //Link to DB Manager
     
    public synchronized OperationsLine getOperationsLine() {
        return OL;
    }

    public void setOperationsLine(OperationsLine OL) {
        this.OL = OL;
    }
    private OperationsLine OL; 
    
   
    
    public List<STXDevice> getDevices() {
        return Devices;
    }

    public void setDevices(List<STXDevice> Devices) {
        this.Devices = Devices;
    }
    
    public DBDM getDM() {
        return DM;
    }    

    private String ID =""; //System identifier
        
    public STXSystem(String ID)
    {
        this.ID=ID;
        this.Devices=new ArrayList<STXDevice>();
    }
    
    
    /**
     * Accepts duplicates and null, as the list does no checks.
     */
    public void AddDevice(STXDevice Dev)
    {
        this.Devices.add(Dev);
    }
 
    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }
    

    public void setDM(DBDM DM) {
        this.DM = DM;
    }
    
     
}
