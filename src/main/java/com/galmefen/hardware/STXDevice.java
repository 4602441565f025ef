package com.galmefen.hardware;

import com.galmefen.utils.CassetteConfTable;
import com.galmefen.utils.ParameterConfig;
import com.galmefen.utils.STXException;
import com.galmefen.utils.TreeBranches;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * This class is Map to a STX Incubator 
 */

public class STXDevice {
    
    private String ID="";// Device identification string  
    private STXSystem STXSys=null; //System Link 
    private STXObj STXobj=null;  //STXobj object link
    
    private String SerialPort; // Serial Port Attach to a STX
    private String BCRSerialPort; // Serial Port Attach to the Barcode Reader
    private boolean isErrorStatus; // Hardware error state
    private boolean isInitialized=false;    // State to describe is the STX Incubator successful initialized

    private List<CassetteConfTable> CassettesConfTable;
    private List<ParameterConfig> ParametersTable;

    public boolean getIsInitialized() {
        return isInitialized;
    }

    public boolean getIsErrorStatus() {
        return isErrorStatus;
    }
    
    
    private boolean isUseCassConfTable=false;  // Sign-flag about using the Cassettes Configuration Table inside the STXObj
    private String LogLowLevelPath;
    
    private List<TreeBranches> DeviceTreeBranchesList;

     /**
    * Sign True if door is available on device and used   */
   private boolean isDoor=true;
 
       /**
    * Sign True if ShovelSensor is available on device and used   */
   private boolean isShovelSensor=true;

       /**
    * Sign True if PlatePresent is available on device and used   */  
   private boolean isPPSensor=true;
   /**
    * Sign True if Transfer Point 1 Sensor is available on device and used   */  
   private boolean is1XferSensor=true;
   
    /**
    * Sign True if Transfer Point 2 Sensor is available on device and used   */
   private boolean is2XferSensor=false;
   
    
    public boolean isIsDoor() {
        return isDoor;
    }


   /**
    * Sing Set/Reset Door availability
    * @param isDoor     */
    public void setIsDoor(boolean isDoor) {
        // The value is kept locally and forwarded to STXobj only when it exists. The other sensor
        // and table setters follow the same pattern.
        this.isDoor = isDoor;
        if(STXobj!=null)
            this.STXobj.setIsDoor(isDoor);
    }
    
    public String Inventory(String FileName, boolean isPP, boolean isBCR)
    {
      try {
          // A thrown STXException is logged and gives "-1"; the reply is "" otherwise.
          this.STXobj.InventoryCassettes(FileName, isPP, isBCR);
        } catch (STXException E) {
            logger.error("Inventory " + E.getMessage() + " " + E.getErrorCode());
            return "-1";
        }
      return "";
    }

    /**
    * Sing Set/Reset Cassettes Configuration Table availability
    * @param isUseCassConfTable     */
    public void setIsUseCassConfTable(boolean isUseCassConfTable) {
        this.isUseCassConfTable = isUseCassConfTable;
        if(this.STXobj!=null)
            this.STXobj.setIsUseCassConfTable(isUseCassConfTable);
    }    
    
    /**
    * Set/Reset the ShovelSensor presence on the device   */
    public void setIsShovelSensor(boolean isShovelSensor) {
        this.isShovelSensor = isShovelSensor;
        if(this.STXobj!=null)
            this.STXobj.setIsShovelSensor(isShovelSensor);
    }
    
    /**
    * Set/Reset the PlatePresent Sensor presence on the device   */
    public void setIsPPSensor(boolean isPPSensor) {
        this.isPPSensor = isPPSensor;
        if(this.STXobj!=null)
            this.STXobj.setIsPPSensor(isPPSensor);
    }
    
     /**
    * Set/Reset the Transfer Point 1 Sensor presence on the device   */
    public void setIs1XferSensor(boolean is1XferSensor) {
        this.is1XferSensor = is1XferSensor;
        if(this.STXobj!=null)
            this.STXobj.setIs1XferSensor(is1XferSensor);
    }
    
     /**
    * Set/Reset the Transfer Point 2 Sensor presence on the device   */
    public void setIs2XferSensor(boolean is2XferSensor) {
        this.is2XferSensor = is2XferSensor;
        if(this.STXobj!=null)
            this.STXobj.setIs2XferSensor(is2XferSensor);
    }
        
    public void addTreeBranch(TreeBranches TB)
    {
        this.DeviceTreeBranchesList.add(TB);
    }
    
    public List<TreeBranches> getDeviceTreeBranchesList() {
        // Returns the live list, so changes made by callers affect this device.
        return DeviceTreeBranchesList;
    }

    public List<ParameterConfig> getParametersTable() {
        return ParametersTable;
    }
    
    private Logger logger;

    public STXDevice(STXSystem STXSys, String ID, String CommPort, String BCPort, Logger logger) {
        
        this.ID=ID;
        this.STXSys=STXSys;
        this.logger = logger;
        // STXobj is created here with both ports, so every method that dereferences it assumes it
        // is non-null. It becomes null only through setSTXobj(null) or the catch below.
        this.STXobj=new STXObj(CommPort, BCPort,logger);
        
        // All three lists start empty, so addTreeBranch and the getters work before any table is
        // set.
        this.CassettesConfTable= new ArrayList<CassetteConfTable>();
        this.ParametersTable=new ArrayList<ParameterConfig>();
        this.DeviceTreeBranchesList=new ArrayList<TreeBranches>();
        
        // STXSys must be non-null, because its ID is read for this log line.
        logger.info("New Device ID=" +ID+ ", System ID=" + STXSys.getID()+", ComPort=" +CommPort+", BCPort=" +BCPort);
        
         try {           
            SerialPort=CommPort;
            BCRSerialPort=BCPort;
        } catch (Exception E) {
            logger.error("Crete Device " + E.getMessage());
            System.err.println(E.getMessage());
            this.STXobj=null;
        }

    }
    
    /**
     * Method set Path to Low Level Log File into Device Object
     * @param LogLowLevelPath 
     */
    public void setLogLowLevelPath(String LogLowLevelPath) {
        this.LogLowLevelPath = LogLowLevelPath;
        if (this.STXobj!=null)
            this.STXobj.setLogLowLevelPath(LogLowLevelPath);
    }
    
     /**
      * Set new content for Cassette Configuration Table
      * @param CassettesConfTable 
      */
    public void setCassettesConfTable(List<CassetteConfTable> CassettesConfTable) {
        // The given list is stored as is and also handed to STXobj, so both hold the same list
        // instance.
        this.CassettesConfTable = CassettesConfTable;
        if (this.STXobj!=null)
            this.STXobj.setCassettesConfTable(CassettesConfTable);
    }
   
     /**
      * Set new content for Parameters Table
      * @param ParametersTable 
      */
    public void setParametersTable(List<ParameterConfig> ParametersTable) {     
        // The same list instance is kept here and handed to STXobj.
        this.ParametersTable = ParametersTable;
        if (this.STXobj!=null)
            this.STXobj.setParametersTable(ParametersTable);
    }
    
    /** 
     * Lock device from outside access.
     * @return result of the lock or -1 on failure
     */
    public int Lock() 
    {
        try {
               // Returns the device's own lock result. -1 is used only when STXLock throws.
               return STXobj.STXLock();
        } catch (STXException E) {
            logger.error("Lock " + E.getMessage() + " " + E.getErrorCode());
            System.err.println(E.getMessage());
        }
        return -1;
    }

     /** 
     * Unlock device from outside access.
     * @return result of the unlock or -1 on failure
     */
    public int Unlock() 
    {
        try {
               // Returns the device's own unlock result. -1 is used only when STXUnlock throws.
               return STXobj.STXUnlock();
        } catch (STXException E) {
            logger.error("Unlock " + E.getMessage() + " " + E.getErrorCode());
            System.err.println(E.getMessage());
        }
        return -1;
    }
    
    /**
     * Abandons access to the device
     */
    public void AbandonAccess()
    {
        STXobj.STXAbandonAccess();
    }
    /**
     * Continues access to the device
     */
    public void ContinueAccess()
    {
        STXobj.STXContinueAccess();
    }
    
    /**
    * Return Summary Status of the device
     * @return system status string
     */
    public String GetSysStatus()
    {
        return STXobj.STXGetSysStatus();
    }
    
    /**
     * 
     * @return Return ID of device
     */
    public String getID() {
        return ID;
    }

    /**
     * Set ID for device
     * @param ID 
     */
    public void setID(String ID) {
        this.ID = ID;
    }

    /**
     * 
     * @return link to a STXSys
     */
    public STXSystem getSTXSys() {
        return STXSys;
    }

    /**
     * Set link to a STXSys
     * @param STXSys 
     */
    public void setSTXSys(STXSystem STXSys) {
        this.STXSys = STXSys;
    }

    /**
     * 
     * @return link STXobj
     */
    public STXObj getSTXobj() {
        return STXobj;
    }

    /**
     * Set link to a STXobj
     * @param STXobj 
     */
    public void setSTXobj(STXObj STXobj) {
        this.STXobj = STXobj;
    }
    
    public void Reset()
    {
         try {
            this.STXobj.STXReset();
        } catch (STXException E) {
            logger.error(E.getMessage() + " " +E.getErrorCode());
        }
    }
    /**
     * Read back string from low-level sketch
     * @param cmd
     * @return
     * @throws STXException 
     */
    public String ReadBackString(String cmd) throws STXException
    {
        // Unlike most methods here, failures propagate to the caller as STXException.
        return this.STXobj.ReadBackStr(cmd);
    }
    
    public int ManualAccess(int casspos)
    {
        return this.STXobj.STXManualAccess(casspos);
    }
    

  
    
    /**
     * Method initialize device.
     * 
     * @return initialization reply, or the error code on failure
     */
    public String Initialize()
    {
        String init="";
        // The flag is cleared before the attempt, so a failed or interrupted initialization never
        // leaves the device marked initialized.
        this.isInitialized=false;
        try {
            init=this.STXobj.STXInitialize();
            
            this.isInitialized=true;
        } catch (STXException E) {
            logger.error("Initialize " +E.getMessage() + " " + E.getErrorCode());
            // On failure, the error code is returned as text, for example code 5 gives "5". A
            // successful call returns whatever reply STXInitialize gives.
            init=String.valueOf(E.getErrorCode());
            this.isInitialized=false;
        }
        
        return init;
    }
    /**
     * Method Read barcode from cassette at position according Level
     * @param cassette
     * @param Level
     * @return barcode, or empty string on failure
     */ 
    public String ReadBarcode(int cassette, int Level)
    {
        try {
            return this.STXobj.STXReadBarCodeAtLocation(cassette, Level, true);
        } catch (STXException E) {
            // After logging, callers receive "" as the barcode.
            logger.error("ReadBarcode " + E.getMessage() + " " + E.getErrorCode());
        }
        return "";
    }
    /**
     * Method read Barcode at Xfer stations
     * @return barcode, or empty string on failure
     */
    public String ReadBarcodeAtTransfer()
    {
        try {
            return this.STXobj.STXReadBarCodeAtTransfer();
        } catch (STXException E) {
            // After logging, callers receive "" as the barcode.
            logger.error("ReadBarcodeAtTransfer " + E.getMessage() + " " + E.getErrorCode());
        }
        return "";
    }
    
    /**
     * Method return state of system is Busy if operation running or not
     * @return 
     */
    public boolean IsOperationRunning() {
        return this.STXobj.STXIsOperationRunning();
    }    
   
    /**
     * Method return state of system is Ready
     * @return 
     */ 
    public boolean IsReady() 
    {
        return  this.STXobj.STXReadReadyFlag();
    }    
    
    
    /**
     * Initiates swap sequence.
     * @return "1" on success, "-1" otherwise
     */
    public String SwapIn()
    {
        try {
            // A false return and an exception both yield "-1". Only a true result gives "1".
            if(!this.STXobj.STXSwap()) return "-1";
        } catch (STXException E) {
            logger.error("SwapIn " + E.getMessage() + " " + E.getErrorCode());
            return "-1";
        }
        return "1";
    }

     /**
     * Initiates swap back sequence.
     * @return "1" on success, "-1" otherwise
     */
    public String SwapOut()
    {
        try {
            // Same mapping as SwapIn: false or an exception gives "-1".
            if(!this.STXobj.STXSwapBack()) return "-1";
        } catch (STXException E) {
            logger.error("SwapOut " + E.getMessage() + " " + E.getErrorCode());
            return "-1";
        }
        return "1";
    }
    
    /**
     * Method Deactivate device by disconnecting from the STX
     * @return true on success
     */
    public boolean Deactivate()
    {
        this.isInitialized=false;
        try {
            this.STXobj.STXDisconnect();
            return true;
        } catch (STXException E) {
            logger.error("Deactivate " + E.getMessage() + " " + E.getErrorCode());
            this.isInitialized=false;
        }
        return false;
    }
    
    
    public int LoadPlate(int Cassette, int Level) 
    {
        return this.STXobj.STXLoadPlate(Cassette, Level);
    }
    
    public int UnloadPlate(int Cassette, int Level)
    {
        return this.STXobj.STXUnloadPlate(Cassette, Level);
    }
    
    /**
     * Moves a plate from source to target position in service mode
     * @param SrcCassette
     * @param SrcLevel
     * @param TrgCassette
     * @param TrgLevel
     * @return 
     */
    public String ServiceMovePlate(int SrcCassette, int SrcLevel, int TrgCassette, int TrgLevel) 
    {
       // Every service command runs the same guard chain in this order, and the first failing
       // check decides the reply: "-1" while an operation is running, "-3" if not initialized,
       // "-<ID>;7" if not ready, "-<ID>;8" if the error flag is set. With ID "2" and the ready
       // flag clear, the reply is "-2;7".
       if(this.STXobj.STXIsOperationRunning()) 
       {
            return "-1";
       }
       if(!this.STXobj.STXIsInitialized()) 
       {
           return "-3";//-Incubatornot initialized
       }
       if(!this.STXobj.STXReadReadyFlag()) 
       {
           return "-" + this.ID + ";7";//- Incubator not ready
       }
       if(this.STXobj.STXReadErrorFlag())
       {
           return "-" + this.ID + ";8";//- Incubator error state   
       }
          
       // A "-1" from the low-level pick becomes ";3", and the place is never attempted. Failure
       // suffixes across the service methods: ;1 load, ;2 unload, ;3 pick, ;4 place, ;5 set, ;6
       // get.
       String res=this.STXobj.STXServicePickPlate(SrcCassette,SrcLevel);
       if(res.equals("-1"))
       {
           return "-" + this.ID + ";3";//- Failed to pick plate at given Source position 
       }


       
       // The guard chain runs again between pick and place because the pick itself moves hardware.
       // The place is only sent if the device is still idle, initialized, ready and error-free. If
       // this check stops the move, the picked plate stays on the handler and "-1", "-3", ";7" or
       // ";8" is returned instead of ";4".
       if(this.STXobj.STXIsOperationRunning()) 
       {
            return "-1";
       }
       if(!this.STXobj.STXIsInitialized()) 
       {
           return "-3";//-Incubatornot initialized
       }
       if(!this.STXobj.STXReadReadyFlag()) 
       {
           return "-" + this.ID + ";7";//- Incubator not ready
       }
       if(this.STXobj.STXReadErrorFlag())
       {
           return "-" + this.ID + ";8";//- Incubator error state   
       } 
       
       res=this.STXobj.STXServicePlacePlate(TrgCassette,TrgLevel);
       if(res.equals("-1"))
       {
           return "-" + this.ID + ";4";//- Failed to place plate at given Target position    
       }
              
       // On success, the reply from the place step is passed through unchanged.
       return res;
    }
    
    public String ServiceGetPlate() 
    {
       if(this.STXobj.STXIsOperationRunning()) 
       {
            return "-1";
       }
       if(!this.STXobj.STXIsInitialized()) 
       {
           return "-3";//-Incubatornot initialized
       }
       if(!this.STXobj.STXReadReadyFlag()) 
       {
           return "-" + this.ID + ";7";//- Incubator not ready
       }
       if(this.STXobj.STXReadErrorFlag())
       {
           return "-" + this.ID + ";8";//- Incubator error state   
       }
       
       String res=this.STXobj.STXServiceGetPlate();
       if(res.equals("-1"))
       {
           return "-" + this.ID + ";6";//- Failed to get plate
       }
       
       return res;
    }
    
    public String ServiceSetPlate() 
    {
       if(this.STXobj.STXIsOperationRunning()) 
       {
            return "-1";
       }
       if(!this.STXobj.STXIsInitialized()) 
       {
           return "-3";//-Incubatornot initialized
       }
       if(!this.STXobj.STXReadReadyFlag()) 
       {
           return "-" + this.ID + ";7";//- Incubator not ready
       }
       if(this.STXobj.STXReadErrorFlag())
       {
           return "-" + this.ID + ";8";//- Incubator error state   
       }
       
       String res=this.STXobj.STXServiceSetPlate();
       if(res.equals("-1"))
       {
           return "-" + this.ID + ";5";//- Failed to set plate
       }
       
       return res;
    }
    
    public String ServiceLoadPlate(int Cassette, int Level) 
    {
       if(this.STXobj.STXIsOperationRunning()) 
       {
            return "-1";
       }
       if(!this.STXobj.STXIsInitialized()) 
       {
           return "-3";//-Incubatornot initialized
       }
       if(!this.STXobj.STXReadReadyFlag()) 
       {
           return "-" + this.ID + ";7";//- Incubator not ready
       }
       if(this.STXobj.STXReadErrorFlag())
       {
           return "-" + this.ID + ";8";//- Incubator error state   
       }
       
       String res=this.STXobj.STXServiceLoadPlate(Cassette,Level);
       if(res.equals("-1"))
       {
           return "-" + this.ID + ";1";//- Failed to load plate
       }
       
       return res;
    }
    
    public String ServiceUnloadPlate(int Cassette, int Level) 
    {
       if(this.STXobj.STXIsOperationRunning()) 
       {
            return "-1";
       }
       if(!this.STXobj.STXIsInitialized()) 
       {
           return "-3";//-Incubatornot initialized
       }
       if(!this.STXobj.STXReadReadyFlag()) 
       {
           return "-" + this.ID + ";7";//- Incubator not ready
       }
       if(this.STXobj.STXReadErrorFlag())
       {
           return "-" + this.ID + ";8";//- Incubator error state   
       }
       
       String res=this.STXobj.STXServiceUnloadPlate(Cassette,Level);
       if(res.equals("-1"))
       {
           return "-" + this.ID + ";2";//- Failed to unload plate
       }
       
       return res;
    }
    
    public String ServicePickPlate(int Cassette, int Level) 
    {
       if(this.STXobj.STXIsOperationRunning()) 
       {
            return "-1";
       }
       if(!this.STXobj.STXIsInitialized()) 
       {
           return "-3";//-Incubatornot initialized
       }
       if(!this.STXobj.STXReadReadyFlag()) 
       {
           return "-" + this.ID + ";7";//- Incubator not ready
       }
       if(this.STXobj.STXReadErrorFlag())
       {
           return "-" + this.ID + ";8";//- Incubator error state   
       }
       
       String res=this.STXobj.STXServicePickPlate(Cassette,Level);
       if(res.equals("-1"))
       {
           return "-" + this.ID + ";3";//- Failed to pick plate
       }
       
       return res;
    }
    
    public String ServicePlacePlate(int Cassette, int Level) 
    {
       if(this.STXobj.STXIsOperationRunning()) 
       {
            return "-1";
       }
       if(!this.STXobj.STXIsInitialized()) 
       {
           return "-3";//-Incubatornot initialized
       }
       if(!this.STXobj.STXReadReadyFlag()) 
       {
           return "-" + this.ID + ";7";//- Incubator not ready
       }
       if(this.STXobj.STXReadErrorFlag())
       {
           return "-" + this.ID + ";8";//- Incubator error state   
       }
       
       String res=this.STXobj.STXServicePlacePlate(Cassette,Level);
       if(res.equals("-1"))
       {
           return "-" + this.ID + ";4";//- Failed to place plate
       }
       
       return res;
    }
    
    public String MovePlateFromPositionToPosition(int SrcCassette, int SrcLevel, int TrgCassette, int TrgLevel) 
    {
        return "";
    }

    
  /**
   * Returns "1" when both the speed write and the activation succeed, and "-1" otherwise.
   */
  public String ActivateShaker(int ShakerSpeed)
  {
        try {
            // The speed is written before activation. If that write throws, the shaker is not
            // activated and "-1" is returned.
            this.STXobj.STXWriteShakerSpeed(ShakerSpeed);
            this.STXobj.STXActivateShaker();
        } catch (STXException E) {
            logger.error("ActivateShaker " + E.getMessage() + " " + E.getErrorCode());
            return "-1";
        }
      return "1";
  }
  
    /**
     * Returns "1" on success, and "-1" after logging a failure.
     */
    public String DeactivateShaker()
  {
        try {
            this.STXobj.STXDeactivateShaker();
        } catch (STXException E) {
            logger.error("DeactivateShaker " + E.getMessage() + " " + E.getErrorCode());
            return "-1";
        }
      return "1";
  }
    
    public String ReadSetShakerSpeed()
    {
        try {
        return String.valueOf(this.STXobj.STXReadShakerSpeed());
        } catch (STXException E) {
            logger.error("ReadSetShakerSpeed " + E.getMessage() + " " + E.getErrorCode());
            // "-1" stands in for the speed when the read throws. Otherwise the numeric speed is
            // returned as text.
            return "-1";
        }
    }
    
    public String ReadActualClimate()
    {
        try {
        return this.STXobj.STXReadActualClimate();
        } catch (STXException E) {
            logger.error("ReadActualClimate " + E.getMessage() + " " + E.getErrorCode());
            // The fallback keeps the four semicolon-separated fields, so callers that split the
            // reply still get four values.
            return "0;0;0;0";
        }
    }

    public String ReadSetClimate()
    {
        try {
            return  this.STXobj.STXReadSetClimate();
         } catch (STXException E) {
            logger.error("ReadSetClimate " + E.getMessage() + " " + E.getErrorCode());
        }
        // Same four-field fallback as ReadActualClimate, reached after the error is logged.
        return "0;0;0;0";
    }

    /**
     * Values are written in the order temperature, humidity, CO2, N2. A failure stops the
     * remaining writes, but the earlier ones stay applied. Callers get no result, only a log
     * entry.
     */
    public void  WriteSetClimate(float temp, float humid, float co2, float n2) {
        try {
            this.STXobj.STXWriteSetTemperature(temp);
            this.STXobj.STXWriteSetHumidity(humid);
            this.STXobj.STXWriteSetCO2(co2);
            this.STXobj.STXWriteSetN2(n2);
         } catch (STXException E) {
            logger.error("WriteSetClimate" + E.getMessage() + " " + E.getErrorCode());
        }
    }
    
    /**
     * Return user door flag.
     * @return "1" if set, "0" if not, "-1" on failure
     */
    public String ReadUserDoorFlag()
    {
        try {
            if(!this.STXobj.STXReadUserDoorFlag())
                return "0";
            else
                return "1";
         } catch (Exception E) {
            logger.error("ReadUserDoorFlag " + E.getMessage());
        }
        return "-1";
    }
    
    
    /**
     * Return Shovel Detector flag.
     * @return "1" if set, "0" if not, "-1" on failure
     */
    public String ReadShovelDetector()
    {
        try {
            if(!this.STXobj.STXReadShovelDetector())
                return "0";
            else
                return "1";
         } catch (Exception E) {
            logger.error("ReadShovelDetector " + E.getMessage());
        }
        return "-1";
    }
    
    /**
     * Return detector information for Transfer station 1.
     * @return "1" if set, "0" if not, "-1" on failure
     */
    public String ReadXferStationDetector1()
    {
        try {
            if(!this.STXobj.STXReadTransferStationDetector())
                return "0";
            else
                return "1";
         } catch (Exception E) {
            logger.error("ReadXferStationDetector1 " + E.getMessage());
        }
        return "-1";
    }

      /**
     * Return detector information for Transfer station 2.
     * @return "1" if set, "0" if not, "-1" on failure
     */
    public String ReadXferStationDetector2()
    {
        try {
            if(!this.STXobj.STXReadTransferStation2Detector())
                return "0";
            else
                return "1";
         } catch (Exception E) {
            logger.error("ReadXferStationDetector2 " + E.getMessage());
        }
        return "-1";
    }
    
    public boolean BeeperOn()
    {
        return this.STXobj.STXBeeperOn();
    }
    
    public boolean BeeperOff()
    {
        return this.STXobj.STXBeeperOff();
    }
    
    public boolean SoftReset()
    {
        return this.STXobj.STXSoftReset();
    }
   
    public int ReadErrorCode()
    {
        return this.STXobj.STXReadErrorCode();
    }
    
}
