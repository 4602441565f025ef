/*
 * Controls a plate-handling device, and optionally a barcode reader, over two serial ports. Each
 * high-level request becomes a short sequence of text commands and reply checks. Every device
 * exchange passes through ReadBackString and every reader exchange through ReadBackStringBCR; both
 * are synchronized on this object, and OKReadBackStr, BinReadBackStr, IntReadBackStr and
 * FloatReadBackStr add one resend and reply parsing on top. STXInitialize has to run first: it
 * opens the port, handshakes, pushes parameters, brings the device to ready, and caches the serial
 * number and the slot and level limits that CheckPosition enforces. Most movement methods write
 * the level to DM5 and the slot to DM0, set a start flag, and then poll the ready and error flags
 * through STXWaitForOperation, with IsOperationRunning marking the device busy meanwhile.
 */
package com.galmefen.hardware;

import com.galmefen.serial.GalmefenSerial;
import com.galmefen.utils.CassetteConfTable;
import com.galmefen.utils.ParameterConfig;
import com.galmefen.utils.STXException;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Drives one device over a serial link through GalmefenSerial: text commands go out and one reply
 * string comes back. "ST n"/"RS n" set or reset a flag, "RD n" reads a flag as "0"/"1", "RD
 * DMn"/"WR DMn v" read or write a data memory word. Most operations rely on the IsOperationRunning
 * flag so that two moves are not started at once.
 */
public class STXObj implements Runnable {

    /**
     * Cached serial number, where an empty string means it has not been read yet.
     * STXOpenCommunication and STXInitialize fetch it in that case, and SetFileName uses it as the
     * prefix of inventory file names.
     */
    private String STXSerialNbr = "";
    /**
     * Busy marker, set at the start of a command sequence and cleared when it ends or fails. The
     * load, unload, barcode and manual-access methods refuse to start while it is set; the
     * service, swap and inventory methods set it without checking it.
     */
    private boolean IsOperationRunning;
    /**
     * Set only after STXInitialize has brought the device to ready. STXReset and STXDisconnect
     * clear it, and the load, unload, barcode, inventory and manual-access methods test it before
     * moving.
     */
    private boolean IsInitialized;
    private Thread CheckThr;
    private int LastSlot;
    private int LastLevel;
    private boolean IsBCRInitialised;
    /**
     * Pause in milliseconds used between command steps and as the polling interval of
     * STXWaitForOperation.
     */
    private long STXDelay = 200L;
    /**
     * Lets STXConnect skip reopening an already open device port; STXDisconnect clears it after
     * closing.
     */
    private boolean IsPortOpened;
    private boolean IsBCRPortOpened;
    private Logger logger;
    private GalmefenSerial galmefenSerial;
    private String STXPort = "";
    private String BCRPort = "";
    private String LogLowLevelPath;
    /**
     * Offset used by STXManualAccess; STXLoadPlate and STXUnloadPlate reset it to 0 each time they
     * start a move.
     */
    private int carsOffSet = 0;
    /**
     * Slot limit read from DM29, and below it the level limit from DM25, both filled by
     * STXInitialize. While they are still 0, CheckPosition in non-table mode rejects every
     * positive cassette or level.
     */
    private int MaxCass = 0;
    private int MaxLevel = 0;
    /**
     * Hardware-option switches. isDoor makes STXManualAccess require the door flag. The sensor
     * switches make the detector reads return false without asking the device when the sensor is
     * configured as absent.
     */
    private boolean isDoor = true;
    private boolean isShovelSensor = true;
    private boolean isPPSensor = true;
    private boolean is1XferSensor = true;
    private boolean is2XferSensor = false;
    /**
     * When true, CheckPosition and CheckCassette validate against CassettesConfTable and
     * WriteZPitch sends per-cassette pitches. When false, the MaxCass and MaxLevel limits apply
     * and no pitch is written.
     */
    private boolean isUseCassConfTable = false;
    /**
     * Per-cassette configuration. InventoryCassettes also sizes its scan from this list whenever
     * it is non-empty, whatever isUseCassConfTable says.
     */
    private List<CassetteConfTable> CassettesConfTable;
    /**
     * Parameters pushed to the device by STXInitialize; only entries whose name contains DM are
     * written there.
     */
    private List<ParameterConfig> ParametersTable;

    public void setIsUseCassConfTable(boolean isUseCassConfTable) {
        this.isUseCassConfTable = isUseCassConfTable;
    }

    /**
     * Creates the serial helper with the given logger but opens nothing: STXConnect and
     * STXBCRConnect open the ports later. An empty BCRPort means no barcode reader is configured,
     * which STXInitialize and STXDisconnect check.
     */
    public STXObj(String STXPort,String BCRPort, Logger logger) {
        this.galmefenSerial = new GalmefenSerial(logger);
        this.logger=logger;
        this.CassettesConfTable=new ArrayList<>();
        this.ParametersTable=new ArrayList<>();
        this.STXPort=STXPort;
        this.BCRPort=BCRPort;        
    }
            
    public void setIsShovelSensor(boolean isShovelSensor) {
        this.isShovelSensor = isShovelSensor;
    }

    public void setIsPPSensor(boolean isPPSensor) {
        this.isPPSensor = isPPSensor;
    }

    public void setIs1XferSensor(boolean is1XferSensor) {
        this.is1XferSensor = is1XferSensor;
    }

    public void setIs2XferSensor(boolean is2XferSensor) {
        this.is2XferSensor = is2XferSensor;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list affect
     * position checks and inventory scans.
     */
    public void setCassettesConfTable(List<CassetteConfTable> CassettesConfTable) {
        this.CassettesConfTable = CassettesConfTable;
    }

    public void setParametersTable(List<ParameterConfig> ParametersTable) {
        this.ParametersTable = ParametersTable;
    }

    public List<ParameterConfig> getParametersTable() {
        return ParametersTable;
    }

    /**
     * Also forwards the path to the serial helper, so its low-level traffic log goes to the same
     * place.
     */
    public void setLogLowLevelPath(String LogLowLevelPath) {
        this.LogLowLevelPath = LogLowLevelPath;
        if(this.galmefenSerial!=null) this.galmefenSerial.setLowLevelLogPath(LogLowLevelPath);
    }

    public void setIsDoor(boolean isDoor) {
        this.isDoor = isDoor;
    }

    /**
     * Writes the cassette's Z pitch to DM23 ahead of a move, using the first table entry with a
     * matching id and a non-zero pitch. The reply is not checked. Nothing is sent when the table
     * is disabled or no entry matches, so the device then keeps whatever pitch it had.
     */
    private void WriteZPitch(int cassette) {
        if(!isUseCassConfTable) return;
        for(CassetteConfTable cass:CassettesConfTable){
            if(cass.getId()==cassette && cass.getZPitch()!=0){
                ReadBackStr("WR DM23 "+String.valueOf(cass.getZPitch()));
                break;
            }
        }
    }    

    public boolean isIsPortOpened() {
        return IsPortOpened;
    }

    public boolean isIsBCRPortOpened() {
        return IsBCRPortOpened;
    }
    
    /**
     * Gateway for every device exchange. Because it is synchronized on this object, it also
     * excludes ReadBackStringBCR, so device and reader traffic from different threads does not
     * interleave. A serial failure is logged and returned as an empty string, which the callers
     * treat as a failed reply.
     */
    private synchronized String ReadBackString(String Message) {
        try {
            return this.galmefenSerial.ReadBackString(Message);
        } catch (STXException E) {
            logger.error("ReadBackString " + E.getMessage() + " " + E.getErrorCode());
            return "";
        }
    }

    @Override
    public void run() {
        try {
            Thread.sleep(200L);
        } catch (InterruptedException ex) { } 
    }
    
    public void STXConnect() throws STXException {
        try {
            // Opens the device port only when it is not yet marked open. A failure resets the flag
            // and is logged and rethrown unchanged, so STXInitialize sees the original exception.
            if(!this.IsPortOpened) this.galmefenSerial.OpenPort(this.STXPort);this.IsPortOpened=true;
        } catch (STXException E) {
            this.IsPortOpened=false;
            logger.error("STXConnect " + E.getMessage() + " " + E.getErrorCode());
            throw E;
        }
    } 

    public void STXBCRConnect() throws STXException {
        try {
            // Same pattern for the reader port: a failed open leaves the flag false and rethrows
            // the original exception.
            if(!this.IsBCRPortOpened) this.galmefenSerial.OpenBCPort(this.BCRPort);
            this.IsBCRPortOpened =true;
        } catch (STXException E) {
            this.IsBCRPortOpened=false;
            logger.error("STXBCRConnect " + E.getMessage() + " " + E.getErrorCode());
            throw E;
        }        
    }
    
    /**
     * Closes in order: the protocol session (CQ), then the device port, then the reader port when
     * one is configured and open. A failure at any step is thrown at once and later steps are
     * skipped. For example, a refused CQ leaves both ports open and IsInitialized unchanged.
     */
    public void STXDisconnect() throws STXException {
        try {
            STXCloseCommunication();
        } catch (STXException E) {
            logger.error("STXDisconnect " + E.getMessage() + " " + E.getErrorCode());
            throw E;
        }
        try {
            this.galmefenSerial.ClosePort();
            this.IsInitialized=false;
            this.IsPortOpened=false;
        } catch (STXException E) { 
            logger.error("STXDisconnect " + E.getMessage() + " " + E.getErrorCode());
            throw new STXException("Error closing Serial Communication", E);
        }
        // An empty BCRPort means no reader was ever opened, so the reader close is skipped
        // entirely.
        if(!BCRPort.isEmpty()){
            try {
                if(this.IsBCRPortOpened){
                    this.galmefenSerial.CloseBCPort();
                    this.IsBCRPortOpened=false;
                }
            } catch (STXException Ex) {
                logger.error("STXDisconnect " + Ex.getMessage() + " " + Ex.getErrorCode());
                throw new STXException("Error closing BCR Serial Communication", Ex);
            }
        }
    }    

    /**
     * Public raw access to the device: returns its reply, or an empty string on a serial error.
     */
    public String ReadBackStr(String STXCommand) {
        return ReadBackString(STXCommand);
    }    
   
    /**
     * Sends the command and expects exactly OK. Any other reply, including an empty one after a
     * serial error, makes it send the same command a second time, and a second non-OK reply
     * throws. The method therefore returns true or throws, never false, and a command acknowledged
     * late can reach the device twice.
     */
    private boolean OKReadBackStr(String STXCommand) throws STXException {
        boolean res=false;
        if(ReadBackString(STXCommand).equals("OK")){
            res=true;
        } else {
            if(!ReadBackString(STXCommand).equals("OK")) {
                res=false;                
                throw new STXException("No 'OK' response (Was sent: "+STXCommand+")!");
            } else {
                res=true;
            }
        }
        return res;
    }
    
    /**
     * Reads a flag, where 1 gives true and 0 gives false. Any other reply, such as the empty
     * string from a serial error, triggers one resend; after that only a reply of 1 counts as
     * true. A silent device therefore reads as false rather than raising an error.
     */
    private boolean BinReadBackStr(String STXCommand) {
        boolean res=false;
        String ReadAnswer="";
        ReadAnswer=ReadBackString(STXCommand);
        if(ReadAnswer.equals("1")||ReadAnswer.equals("0")){
            if(ReadAnswer.equals("1")){
                res=true;
            } else {
                res=false;
            }
        } else {
            if(ReadBackString(STXCommand).equals("1")){
                res=true;
            } else {
                res=false;
            }
        }
        return res;
    }  
  
    /**
     * Parses the reply as an int. After a failed parse it waits 100 ms and resends once. A second
     * failure is logged and yields 0, so callers cannot tell an unreadable reply from a real 0.
     */
    private int IntReadBackStr(String STXCommand) throws STXException {
        int res=0;
        try{
            res=Integer.parseInt(ReadBackString(STXCommand));
        } catch (Exception e) {
            try{
                delay(100);
                res=Integer.parseInt(ReadBackString(STXCommand));                            
            } catch (Exception E) {                                       
                res=0;                
                logger.info("Error Conversion from String (Was sent: "+STXCommand+"). "+E.getMessage());      
            }            
        }
        return res;
    }    

    /**
     * Like IntReadBackStr, but it resends without waiting and throws when the second reply also
     * fails to parse. This lets each climate reader report which value could not be read.
     */
    private float FloatReadBackStr(String STXCommand) throws STXException {
        float res=0.0f;
        try{
            res=Float.parseFloat(ReadBackString(STXCommand));
        } catch (Exception e) {
            try{
                res=Float.parseFloat(ReadBackString(STXCommand));                            
            } catch (Exception E) {                                       
                res=0;                
                logger.info("Error Conversion from String (Was sent: "+STXCommand+"). "+E.getMessage());      
                throw new STXException("Error Conversion from String (Was sent: "+STXCommand+"). "+E.getMessage(),E);
            }            
        }
        return res;
    }

    /**
     * Handshake in which CR must be answered with CC. A failed first attempt is followed by a 1 s
     * pause and a second CR. If that also fails, a third CR is sent only to classify the failure:
     * an empty reply means no link (code -3) and any other reply gives code -4.
     */
    public void STXOpenCommunication() throws STXException { 
        STXException exception = null;
        if (!ReadBackStr("CR").equals("CC")) {
            delay(1000L);
            if (!ReadBackStr("CR").equals("CC")) {
                if (ReadBackStr("CR").length() == 0) {
                    exception = new STXException("No communication.");
                    exception.setErrorCode(-3);
                    logger.error("STXOpenCommunication " + exception.getMessage() + " " + exception.getErrorCode());
                    throw exception;
                }
                exception = new STXException("Communication Error.");
                exception.setErrorCode(-4);
                logger.error("STXOpenCommunication " + exception.getMessage() + " " + exception.getErrorCode());
                throw exception;
            }
            // The serial number is read only when it is not cached, so a reconnect keeps the
            // earlier value.
            if (STXSerialNbr.length() == 0) {
                try {
                    STXSerialNbr = STXSerialNumber();
                } catch (STXException Ex) {
                    logger.error("STXOpenCommunication " + Ex.getMessage() + " " + Ex.getErrorCode());
                    throw new STXException(Ex);
                }
            }
        } else {
            if(STXSerialNbr.length() == 0){
                try{                
                    STXSerialNbr=STXSerialNumber();                    
                } catch (STXException Ex) {                                     
                    logger.error("STXOpenCommunication "+Ex.getMessage()+" "+Ex.getErrorCode());
                    throw new STXException(Ex);
                }
            }
        }
        logger.info("STXOpenCommunication Done");
    } 

    public void STXCloseCommunication() throws STXException {
        // The second CQ is sent only when the first reply was not CF, because && short-circuits;
        // two misses throw.
        if(!ReadBackStr("CQ").equals("CF") && !ReadBackStr("CQ").equals("CF")){
            throw new STXException("Error closing Communication.");
        }
        logger.info("STXCloseCommunication Done");
    }

    /**
     * Sleeps for the given milliseconds; an interruption ends the pause early and is swallowed.
     */
    private static void delay(long millisek) {
        try {
            Thread.sleep(millisek);
        } catch (Exception EDel) {
        }
    }    
    
    /**
     * Reads DM109, strips one leading 0 character and caches the result, so a reply of 0042
     * becomes 042. An empty reply, which is also what a serial error produces, throws.
     */
    public String STXSerialNumber() throws STXException {
        String res="";
        res=ReadBackStr("RD DM109");
        if(res.length()>0){
            if(res.substring(0,1).equals("0")){
                res=res.substring(1,res.length());
            }
            this.STXSerialNbr=res;
        } else {            
            throw new STXException("Error reading a Serial Number.");
        }
        return res;
    } 
    
    /**
     * Reports the local busy marker only; nothing is sent to the device.
     */
    public boolean STXIsOperationRunning() {
        return this.IsOperationRunning;
    }   
    
    /**
     * Homing step. The reads of flags 6500 to 6505 short-circuit at the first one that reads 0. If
     * all read 1, nothing further is sent. Otherwise it clears a pending error with 1900, sets
     * 1801, and polls every 200 ms until ready flag 1915 comes on. Error flag 1814 throws code -5
     * in any round, even one that also saw ready. Reaching round 1200 throws code -7 regardless,
     * after at least 240 s of sleeps plus reply times.
     */
    private void Init1() throws STXException {
        int count=0;
        try{
            boolean do_cycle = true;        
            if(!BinReadBackStr("RD 6500")||!BinReadBackStr("RD 6501")||!BinReadBackStr("RD 6502")||
               !BinReadBackStr("RD 6503")||!BinReadBackStr("RD 6505")){
                delay(400);            
                if(BinReadBackStr("RD 1814")) OKReadBackStr("ST 1900"); //clear all error (if any)
                try{
                    // A refused 1801 aborts homing before the polling loop starts.
                    OKReadBackStr("ST 1801");
                } catch (STXException Ex) {
                    logger.error("Init1 " + Ex.getMessage() + " " + Ex.getErrorCode());
                    throw new STXException(Ex);
                }
                while (do_cycle) {
                    count++;
                    delay(200);
                    if (BinReadBackStr("RD 1915")) do_cycle = false;
                    if (BinReadBackStr("RD 1814")) {
                        do_cycle = false;
                        STXException EX = new STXException("System is not ready due to an Error.");
                        EX.setErrorCode(-5);
                        logger.error("Init1 " + EX.getMessage() + " " + EX.getErrorCode());
                        throw EX;
                    }
                    if (count >= 1200) {
                        do_cycle = false;
                        STXException EX = new STXException("System is in undefined status.");
                        EX.setErrorCode(-7);
                        logger.error("Init1 " + EX.getMessage() + " " + EX.getErrorCode());
                        throw EX;
                    }
                }
            }
        } catch (STXException Ex) {
            logger.error("Init1 "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException(Ex);
        }
    }

    /**
     * Used when the device is not ready. If door flag 1811 is set, it homes directly. Otherwise it
     * sets 1701, waits 1 s, and homes only if ready flag 1915 came on; if not, it throws code -6,
     * asking to check the door.
     */
    private void Init2() throws STXException {
        try{
            if(BinReadBackStr("RD 1811")){                           
                try{
                    Init1();
                } catch (STXException Ex) {
                    logger.error("Init2 "+Ex.getMessage()+" "+Ex.getErrorCode());
                    throw new STXException(Ex);
                }
            } else {
                try{
                    OKReadBackStr("ST 1701");
                } catch (STXException Ex) {
                    logger.error("Init2 "+Ex.getMessage()+" "+Ex.getErrorCode());
                    throw new STXException(Ex);                    
                }
                delay(1000);
                if(!BinReadBackStr("RD 1915")){                 
                    STXException EX = new STXException("Please, Check the door");
                    EX.setErrorCode(-6);
                    logger.error("Init2 " + EX.getMessage() + " " + EX.getErrorCode());
                    throw EX;
                } else {
                    try {
                        Init1();
                    } catch (STXException Ex) {
                        logger.error("Init2 "+Ex.getMessage()+" "+Ex.getErrorCode());
                        throw new STXException(Ex);
                    }
                }
            }
        } catch (STXException Ex) {
            logger.error("Init2 "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException(Ex);
        }
    }

    /**
     * Full start-up: connect, handshake, push DM parameters, bring the device to ready, connect
     * the reader, then cache the serial number and the limits. The result describes the reader: 1
     * when no reader port is configured, 1;1 when it opened, or 1; followed by the failed open's
     * error code, so a reader failure does not fail initialization. Connect and handshake errors
     * are rethrown as they are. Later errors clear both flags and are wrapped as Initialisation
     * Error.
     */
    public String STXInitialize() throws STXException {
        String initres="";
        this.IsInitialized=false;
        try{
            STXConnect();
        } catch (STXException Ex){
            logger.error("STXInitialize "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw Ex;
        }
        try{
            STXOpenCommunication();
        } catch (STXException Ex){
            logger.error("STXInitialize "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw Ex;
        }
        try{
            for(ParameterConfig pc:this.ParametersTable){
                // Matching is by substring: DM30 matches, and so does any name with DM anywhere in
                // it. Each write is WR <name> <value>, and a non-OK reply aborts initialization.
                if(pc.getParameter().indexOf("DM")>-1){
                    OKReadBackStr("WR "+pc.getParameter()+" "+pc.getValue());
                }
            }
            // Marked busy from here, so other requests see the device as occupied while it homes.
            this.IsOperationRunning = true;
            // Ready: home directly. Error: clear it with 1900, wait 1 s, then home directly if
            // ready or through Init2 if not. Neither ready nor in error: go through Init2.
            if (BinReadBackStr("RD 1915")) { // If ready
                try {
                    Init1();
                } catch (STXException Ex) {
                    logger.error("STXInitialize " + Ex.getMessage() + " " + Ex.getErrorCode());
                    throw new STXException("Initialisation Error.", Ex);
                }
            } else if (BinReadBackStr("RD 1814")) { // If Error
                //0x1814 no Robot Error (1 - Error is that)
                try {
                    OKReadBackStr("ST 1900"); // Clear error
                } catch (STXException Ex) {
                    this.IsOperationRunning = false;
                    logger.error("STXInitialize " + Ex.getMessage() + " " + Ex.getErrorCode());
                    throw new STXException("Initialisation Error.", Ex);
                }
                delay(1000);
                if (BinReadBackStr("RD 1915")) { // If ready
                    Init1();
                } else {
                    Init2();
                }
            } else {
                Init2();
            }
            // Reader state is rebuilt on each initialization. An already open reader port is not
            // reopened, because STXBCRConnect checks its own flag.
            this.IsBCRInitialised=false;
            if(this.BCRPort.isEmpty()){
                initres="1";
            } else {
                try{
                    STXBCRConnect();
                    initres="1;1";
                    this.IsBCRInitialised=true;
                } catch (STXException E){
                    logger.error("STXInitialize "+E.getMessage()+" "+E.getErrorCode());
                    initres="1;"+String.valueOf(E.getErrorCode());
                }
            }
            this.IsInitialized=true;
            if(this.IsInitialized){
                if(this.STXSerialNbr.length() == 0){
                    this.STXSerialNumber();
                }
                // Limits are reread on each initialization. An unparseable reply gives 0 through
                // IntReadBackStr, and CheckPosition in non-table mode then rejects every position.
                MaxLevel=this.STXReadMaxLevel();
                MaxCass=this.STXReadMaxSlot();
            } else {
                MaxLevel=0;
                MaxCass=0;
            }
            this.IsOperationRunning = false; 
        } catch (STXException Ex) {
            this.IsOperationRunning = false;
            this.IsInitialized=false;
            logger.error("STXInitialize "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Initialisation Error.", Ex);
        }
        return initres;
    }    
    
    public boolean STXIsInitialized() {
        return this.IsInitialized;
    }
    
    /**
     * Sends clear-error flag 1900. Once it is acknowledged, the device is marked uninitialized, so
     * STXInitialize must run again before any load, unload, barcode or inventory work.
     */
    public void STXReset() throws STXException {
        try{
            OKReadBackStr("ST 1900");
        } catch (STXException Ex) {
            logger.error("STXReset "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Failed to reset the Device.", Ex);
        }
        this.IsInitialized=false;
    }    
    
    /**
     * Reads the measured climate words DM982 to DM985 and returns temperature;humidity;CO2;N2.
     * Temperature is a signed 16-bit value in tenths: a raw 65486 is above 32767, so it becomes
     * -50 and then -5.0. Humidity is in tenths and the gases in hundredths, so a raw 512 for CO2
     * gives 5.12. An unreadable word throws an exception naming that value.
     */
    public String STXReadActualClimate() throws STXException { 
        String res="";
        float fTemp=0.0f;
        String sTemp="0";
        float fHumidity=0.0f;
        String sHumidity="0";
        float fCo2=0.0f;
        String sCO2="0";
        float fN2=0.0f;
        String sN2="0";
        try{
            fTemp=FloatReadBackStr("RD DM982");
            if(fTemp>32767.0f){
                fTemp=fTemp-65536.0f;
            }
            fTemp=fTemp/10.0f;
            sTemp=String.valueOf(fTemp);
        } catch (STXException Ex){
            throw new STXException("Error reading Temperature!", Ex);
        }          
        try{
            fHumidity=FloatReadBackStr("RD DM983");                
            fHumidity=fHumidity/10.0f;
            sHumidity=String.valueOf(fHumidity);
        } catch (STXException Ex){
            throw new STXException("Error reading Humidity!", Ex);
        }          
        try{
            fCo2=FloatReadBackStr("RD DM984");
            fCo2=fCo2/100.0f;
            sCO2=String.valueOf(fCo2);
        } catch (STXException Ex){
            throw new STXException("Error reading CO2!", Ex);
        }          
        try{
            fN2=FloatReadBackStr("RD DM985");
            fN2=fN2/100.0f;
            sN2=String.valueOf(fN2);
        } catch (STXException Ex){
            throw new STXException("Error reading N2!", Ex);
        }          
        res=sTemp+";"+sHumidity+";"+sCO2+";"+sN2;
        res = res.replace(",", ".");        
        return res;
    }    

    /**
     * Same decoding as STXReadActualClimate, applied to the setpoint words DM890, DM893, DM894 and
     * DM895 that the STXWriteSet methods write.
     */
    public String STXReadSetClimate() throws STXException { 
        String res="";
        float fTemp=0.0f;
        String sTemp="0";
        float fHumidity=0.0f;
        String sHumidity="0";
        float fCo2=0.0f;
        String sCO2="0";
        float fN2=0.0f;
        String sN2="0";
        try{
            fTemp=FloatReadBackStr("RD DM890");
            if(fTemp>32767.0f){
                fTemp=fTemp-65536.0f;
            }
            fTemp=fTemp/10.0f;
            sTemp=String.valueOf(fTemp);
        } catch (STXException Ex){
            throw new STXException("Error reading Set Temperature!", Ex);
        }          
        try{
            fHumidity=FloatReadBackStr("RD DM893");                
            fHumidity=fHumidity/10.0f;
            sHumidity=String.valueOf(fHumidity);
        } catch (STXException Ex){
            throw new STXException("Error reading Set Humidity!", Ex);
        }          
        try{
            fCo2=FloatReadBackStr("RD DM894");
            fCo2=fCo2/100.0f;
            sCO2=String.valueOf(fCo2);
        } catch (STXException Ex){
            throw new STXException("Error reading Set CO2!", Ex);
        }          
        try{
            fN2=FloatReadBackStr("RD DM895");
            fN2=fN2/100.0f;
            sN2=String.valueOf(fN2);
        } catch (STXException Ex){
            throw new STXException("Error reading Set N2!", Ex);
        }          
        res=sTemp+";"+sHumidity+";"+sCO2+";"+sN2;
        res = res.replace(",", ".");        
        return res;
    }    

    /**
     * Slot count from DM29, or 0 when the reply is unreadable.
     */
    public int STXReadMaxSlot() {
        try{
            return IntReadBackStr("RD DM29");
        } catch (STXException E) {
            return 0;
        }         
    }
    
    /**
     * Level count from DM25, or 0 when the reply is unreadable.
     */
    public int STXReadMaxLevel() {
        try{
            return IntReadBackStr("RD DM25");
        } catch (STXException E) {
            return 0;
        }                     
    }

    /**
     * Ready flag 1915, with the single resend of BinReadBackStr.
     */
    public boolean STXReadReadyFlag() {
        return BinReadBackStr("RD 1915");
    }
    
    /**
     * Only a reply of exactly 0 means no error, so the empty reply of a serial failure reads as an
     * error. On error, DM200 is also read and its reply is discarded.
     */
    public boolean STXReadErrorFlag() {
        boolean res;
        if(ReadBackStr("RD 1814").equals("0")){
            res=false;
        } else {
            ReadBackStr("RD DM200");
            res=true;
        }
        return res;
    }
    
    public boolean STXReadUserDoorFlag() {
        return BinReadBackStr("RD 1811");
    }
    
    /**
     * Encodes the setpoint in tenths as an unsigned 16-bit word, the inverse of the
     * STXReadSetClimate decoding. So -5.0 becomes -50 and then 65486, while 21.46 becomes 214.6
     * and rounds to 215.
     */
    public void STXWriteSetTemperature(float SetTemperature) throws STXException { 
        SetTemperature=SetTemperature*10.0f;
        if(SetTemperature<0){
            SetTemperature=SetTemperature+65536.0f;
        }        
        String snd=String.valueOf(Math.round(SetTemperature));
        try{
            OKReadBackStr("WR DM890 "+snd);
        } catch (STXException Ex){
            logger.error("STXWriteSetTemperature "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Error setting Temperature!");
        }
    }

    /**
     * Same tenths encoding for DM893; unlike the temperature and gas setters, the exception thrown
     * here keeps its cause.
     */
    public void STXWriteSetHumidity(float SetHumidity) throws STXException { 
        SetHumidity=SetHumidity*10.0f;
        if(SetHumidity<0){
            SetHumidity=SetHumidity+65536.0f;
        }              
        String snd=String.valueOf(Math.round(SetHumidity));
        try{
            OKReadBackStr("WR DM893 "+snd);
        } catch (STXException Ex){
            logger.error("STXWriteSetHumidity "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Error setting Humidity!", Ex);
        }
    }

    /**
     * Gases use hundredths, so 5.0 is sent as 500 to DM894; STXWriteSetN2 does the same for DM895.
     */
    public void STXWriteSetCO2(float SetCO2) throws STXException { 
        SetCO2=SetCO2*100.0f;
        if(SetCO2<0){
            SetCO2=SetCO2+65536.0f;
        }        
        String snd=String.valueOf(Math.round(SetCO2));
        try{
            OKReadBackStr("WR DM894 "+snd);
        } catch (STXException Ex){
            logger.error("STXWriteSetCO2 "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Error setting CO2!");
        }
    }
 
    public void STXWriteSetN2(float SetN2) throws STXException { 
        SetN2=SetN2*100.0f;
        if(SetN2<0){
            SetN2=SetN2+65536.0f;
        }        
        String snd=String.valueOf(Math.round(SetN2));
        try{
            OKReadBackStr("WR DM895 "+snd);
        } catch (STXException Ex){
            logger.error("STXWriteSetN2 "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Error setting N2!");
        }
    }
    
    /**
     * Blocks until ready flag 1915 reads 1, polling every STXDelay ms, and returns true; it
     * returns false only once the error flag is seen. The error flag is first checked on poll 16
     * and then every 15th poll, about every 3 s at 200 ms. There is no time limit, so a device
     * that is neither ready nor in error keeps the caller waiting.
     */
    public boolean STXWaitForOperation() {
        boolean res=false;
        boolean end_cycle=true;
        int i_count=0;
        while(end_cycle){
            delay(this.STXDelay);
            if(this.STXReadReadyFlag()){                
                res=true;
                end_cycle=false;
            } else {
                if (i_count==15){
                    if(this.STXReadErrorFlag()){
                        res=false;
                        end_cycle=false;
                    }
                    i_count=0;
                }
            }
            i_count++;
        }
        return res;
    }    
   
    /**
     * Writes the speed to DM39, which STXReadShakerSpeed reads back.
     */
    public boolean STXWriteShakerSpeed(int ShakerSpeed) throws STXException {
        try{
            return OKReadBackStr("WR DM39 "+String.valueOf(ShakerSpeed));
        } catch (STXException Ex) {
            logger.error("STXWriteShakerSpeed "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Error setting Shaker Speed");
        }
    }

    /**
     * Sets shaker flag 1913; STXDeactivateShaker resets it. Both return true or throw, because
     * OKReadBackStr never returns false.
     */
    public boolean STXActivateShaker() throws STXException {
        try{
            return OKReadBackStr("ST 1913"); // Shaker ON
        } catch (STXException Ex) {            
            logger.error("STXActivateShaker "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Failed to activate the Shaker.");
        }
    }

    public boolean STXDeactivateShaker() throws STXException {
        try{
            return OKReadBackStr("RS 1913"); // Shaker OFF
        } catch (STXException Ex) {
            logger.error("STXDeactivateShaker "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Faled to deactivate the Shaker.");
        }
    }

    /**
     * Reads DM39; an unreadable reply gives 0 rather than an exception.
     */
    public int STXReadShakerSpeed() throws STXException {
        try{
            return IntReadBackStr("RD DM39"); 
        } catch (STXException Ex) {
            logger.error("STXReadShakerSpeed "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Faled to deactivate the Shaker.");
        }
    }
    
    /**
     * Polls flag 100 every 200 ms for up to 300 rounds, about 60 s, and then returns false with
     * the busy flag cleared. The error flag is checked every 20 polls, about 4 s.
     */
    public boolean STXSwap() throws STXException {
        boolean res=false;
        boolean check_swap = true;
        int i = 0;
        int CountSwap=0;
        try {
            this.IsOperationRunning = true;
            // Setting flag 1912 starts the swap; flag 100 reading 1 confirms it.
            if (OKReadBackStr("ST 1912")) {
                delay(200L);
                while (check_swap) {
                    // The counter is increased and tested before the flag read, so the 300th round
                    // breaks before reading, and at most 299 reads are made.
                    CountSwap++;
                    if(CountSwap==300) break;
                    delay(200L);
                    if (BinReadBackStr("RD 100")) {// If in Transfer Position
                        check_swap = false;
                        res = true;
                    } else {
                        i++;
                        if (i == 20) {
                            // The error test here is STXReadErrorFlag, so an empty reply also ends
                            // the swap as failed.
                            if (this.STXReadErrorFlag()) {
                                check_swap = false;
                                res = false;
                            }
                            i = 0;
                        }
                    }
                }
            } else {
                res = false;
            }
        } catch (STXException Ex) {
            this.IsOperationRunning = false;
            logger.error("STXSwap " + Ex.getMessage() + " " + Ex.getErrorCode());
            throw new STXException("Failed to swap the Transfer Station.");
        }
        this.IsOperationRunning = false;
        return res;
    }

    /**
     * Mirror of STXSwap. Resetting 1912 starts the move back and flag 101 confirms it, with the
     * same 200 ms polls and 300-round cap; running out of rounds returns false.
     */
    public boolean STXSwapBack() throws STXException {
        boolean res=false;
        boolean check_swap=true;
        int i=0;
        int CountSwap=0;
        try{
            this.IsOperationRunning = true;
            if(OKReadBackStr("RS 1912")){
                delay(200);
                while(check_swap){
                    CountSwap++;
                    if(CountSwap==300) break;
                    delay(200);
                    if(BinReadBackStr("RD 101")){ //Transfer Station on Left position!
                        check_swap=false;
                        res=true;
                    } else {
                        i++;
                        if(i==20){
                            // Unlike STXSwap, the error test is BinReadBackStr, so only a reply of
                            // 1 (after at most one resend) ends the loop early.
                            if(BinReadBackStr("RD 1814")) { //0x1814 no Robot Error (1 - Error is that)
                                check_swap=false;                                        
                                res=false;
                            }
                            i=0;
                        }
                    }
                }
            } else {
                res=false;
            }
        } catch (STXException Ex) {
            this.IsOperationRunning = false;
            logger.error("STXSwapBack "+Ex.getMessage()+" "+Ex.getErrorCode());
            throw new STXException("Failed to swap back the Tranfer Station.");
        }
        this.IsOperationRunning = false;
        return res;
    }

    /**
     * Returns false without asking the device when the first transfer sensor is configured absent.
     * STXReadTransferStation2Detector and STXReadShovelDetector follow the same rule for flags
     * 1807 and 1812.
     */
    public boolean STXReadTransferStationDetector() {
        if(!this.is1XferSensor){
            return false;
        } else {
            return BinReadBackStr("RD 1813");
        }
    }

    public boolean STXReadTransferStation2Detector() {
        if(!this.is2XferSensor){
            return false;
        } else {
            return BinReadBackStr("RD 1807");
        }
    }
    
    public boolean STXReadShovelDetector() {
        if(!this.isShovelSensor){
            return false;
        } else {
            return BinReadBackStr("RD 1812");
        }        
    }
    /**
     * Reader counterpart of ReadBackString, synchronized on the same object; serial errors become
     * an empty string.
     */
    private synchronized String ReadBackStringBCR(String Message) {
        try {
            return this.galmefenSerial.ReadBCBackString(Message);
        } catch (STXException Ex) {            
            logger.error("ReadBackStringBCR "+Ex.getMessage()+" "+Ex.getErrorCode());
            return "";
        }
    }

    /**
     * Moves the shovel to a slot and level and reads the barcode there. Before any movement it
     * returns BCRError, InitError, Error (bad position, zero slot or level, or busy), Device
     * Status Error or Device not Ready. After the move it returns Device Status Error, No Plate,
     * No Barcode, or the code read.
     */
    public String STXReadBarCodeAtLocation(int Slot, int Level, boolean IsPlatePresent) throws STXException {
        String res="";
        boolean PPD=false;
        if((!this.IsBCRInitialised)||(!this.IsInitialized)){
            if(!this.IsBCRInitialised){
                res="BCRError";
                return res;
            } else {
                if(!this.IsInitialized){
                    res="InitError";
                    return res;
                } else {
                    res="Error";
                    return res;                    
                }               
            }
        } else {
            // CheckPosition runs before the zero test, and in non-table mode 0 passes it, so the
            // zero test below is what rejects a 0.
            if(!CheckPosition(Slot, Level)){
                return "Error";
            }            
            if(this.STXReadErrorFlag()){
                res="Device Status Error";
                return res;
            }
            if(!this.STXReadReadyFlag()){
                res="Device not Ready";
                return res;
            }
            if(Slot==0||Level==0){
                res="Error";
                return res;
            }
            if(this.IsOperationRunning){
                res="Error";
                return res;
            } else {       
                this.IsOperationRunning=true;
                try {
                // Shovel flag 1910 stays set for the whole move and is reset on the error, failure
                // and success paths below.
                OKReadBackStr("ST 1910"); // ShovelON
                delay(50);
                // Pitch, then level into DM5, then slot into DM0; only after the slot write does
                // the method wait for the ready flag.
                WriteZPitch(Slot);
                delay(100);
                OKReadBackStr("WR DM5 "+String.valueOf(Level));
                delay(this.STXDelay);
                OKReadBackStr("WR DM0 "+String.valueOf(Slot));
                if(!STXWaitForOperation()){
                    res="Device Status Error";
                    OKReadBackStr("RS 1910"); // ShovelOFF
                    this.IsOperationRunning = false;
                    return res;                    
                }
                // Plate flag 1808 is consulted only when the caller expects a plate. With
                // IsPlatePresent true and 1808 reading 0, the result is No Plate and the reader is
                // not used; with false, a read is always attempted.
                if(IsPlatePresent) PPD=BinReadBackStr("RD 1808"); // Is Plate present (Plate Present Detector On)
                if((IsPlatePresent&&PPD)||(!IsPlatePresent)){
                    res=this.ReadBCR(true);
                } else {
                    res="No Plate";
                }
                // ReadBCR already maps the reader's ERROR to an empty string; both end up as No
                // Barcode here.
                if(res.length()==0||res.equals("ERROR")){
                    res="No Barcode";
                }
                OKReadBackStr("RS 1910"); // ShovelOFF
                } catch (STXException E) { // a step got no OK: shovel off, device free again
                    // ReadBackStr is used here so a failing shovel-off command cannot replace the
                    // exception being rethrown.
                    ReadBackStr("RS 1910");
                    this.IsOperationRunning = false;
                    throw E;
                }
                this.IsOperationRunning = false;
            }
        }
        return res;
    }

    /**
     * Returns -1 busy, -2 not initialized, -3 error flag set, -4 zero or out-of-range position, -5
     * when the move ended in error, and 1 on success. Once started, a failed step is only logged
     * and the sequence goes on, so the result reflects only what STXWaitForOperation saw.
     */
    public int STXLoadPlate(int Cassette, int Level) {
         int res = 0;
         if(this.IsOperationRunning) return -1;
         if(!this.IsInitialized) return -2;
         if(this.STXReadErrorFlag()) return -3;         
         if(Cassette==0||Level==0) return -4;
         if(!CheckPosition(Cassette, Level)) return -4;
         this.IsOperationRunning = true;
         // res is still 0 here, so this clears carsOffSet for later STXManualAccess calls.
         setCarsOffSet(res);
         WriteZPitch(Cassette);
         delay(100);
         try {
             OKReadBackStr("WR DM5 " + String.valueOf(Level));
         } catch (Exception E) {
             logger.error("STXLoadPlate "+E.getMessage());
         }
         delay(200L);
         try {
             OKReadBackStr("WR DM0 " + String.valueOf(Cassette));         
         } catch (Exception E) {
             logger.error("STXLoadPlate "+E.getMessage());
         }
         delay(this.STXDelay);
         try {
             // Load flag 1904 is set only after level and slot are in DM5 and DM0.
             OKReadBackStr("ST 1904");
         } catch (Exception E) {
             logger.error("STXLoadPlate "+E.getMessage());
         }
         if(!STXWaitForOperation()){
             res=-5; // Operation Error
         } else {
             res=1;
         }

         //restore carrier position
         try {
             // Flag 1903 is sent after both outcomes, and its failure is only logged, so it does
             // not stop the busy marker from being cleared.
             OKReadBackStr("ST 1903");         
         } catch (Exception E) {
             logger.error("STXLoadPlate "+E.getMessage());
         }
         this.IsOperationRunning = false;
         return res;
    }

    /**
     * Same checks, codes and step order as STXLoadPlate, with flag 1905 instead of 1904 and an
     * extra 200 ms pause before waiting.
     */
    public int STXUnloadPlate(int Cassette, int Level) {
         int res = 0;
         if(this.IsOperationRunning) return -1;
         if(!this.IsInitialized) return -2;
         if(this.STXReadErrorFlag()) return -3;         
         if(Cassette==0||Level==0) return -4;
         if(!CheckPosition(Cassette, Level)) return -4;
         this.IsOperationRunning = true;
         setCarsOffSet(res);
         WriteZPitch(Cassette);
         delay(100);
         try {
             OKReadBackStr("WR DM5 " + String.valueOf(Level));
         } catch (Exception E) {
             logger.error("STXUnloadPlate "+E.getMessage());
         }
         delay(200L);
         try {
             OKReadBackStr("WR DM0 " + String.valueOf(Cassette));
         } catch (Exception E) {
             logger.error("STXUloadPlate "+E.getMessage());
         }
         delay(this.STXDelay);
         try {
             OKReadBackStr("ST 1905");
         } catch (Exception E) {
             logger.error("STXUnloadPlate "+E.getMessage());
         }
         delay(200);
         if(!STXWaitForOperation()){
             res=-5; // Operation Error
         } else {
             res=1;
         }            

         //restore carrier position
         try {
             OKReadBackStr("ST 1903");
         } catch (Exception E) {
             logger.error("STXUnloadPlate "+E.getMessage());
         }
         this.IsOperationRunning = false; 
         return res;
    }

    /**
     * Reads the plate at the transfer position. Unlike the slot variant it needs no position and
     * tests the ready flag before the error flag. A failed wait gives Error; otherwise it returns
     * the code read or No Barcode.
     */
    public String STXReadBarCodeAtTransfer() throws STXException {
        String res="";
        if((!this.IsBCRInitialised)||(!this.IsInitialized)){
            if(!this.IsBCRInitialised){
                res="BCRError";
                return res;
            } else {
                if(!this.IsInitialized){
                    res="InitError";
                    return res;
                } else {
                    res="Error";
                    return res;                    
                }               
            }
        } else {
            if(!this.STXReadReadyFlag()){
                res="Device not Ready";
                return res;
            }                
            if(this.STXReadErrorFlag()){
                res="Device Status Error";
                return res;
            }    
            if(this.IsOperationRunning){
                res="Error";
                return res;
            } else {
                this.IsOperationRunning=true;
                try {
                // Flag 1613 is set around the whole sequence and reset on the failure, error and
                // success paths below.
                OKReadBackStr("ST 1613");
                try{
                    // The move needs non-zero slot and level words. A stored 0, or an unparseable
                    // reply that IntReadBackStr turns into 0, is replaced by 1.
                    if(IntReadBackStr("RD DM0")==0){
                        OKReadBackStr("WR DM0 1");
                    }
                } catch (STXException E){
                    logger.error("STXReadBarcodeAtTransfer "+E.getMessage());
                    OKReadBackStr("WR DM0 1");
                }
                delay(150);
                try{
                    if(IntReadBackStr("RD DM5")==0){
                        OKReadBackStr("WR DM5 1");                    
                    }
                } catch (STXException E){
                    logger.error("STXReadBarcodeAtTransfer "+E.getMessage());
                    OKReadBackStr("WR DM5 1");
                }
                delay(150);
                // Flag 1907 moves to the transfer position; the 500 ms pause comes before the
                // ready polling starts.
                OKReadBackStr("ST 1907"); // Go to the Transfer position
                delay(500);
                if(!STXWaitForOperation()){
                    res="Error";
                    OKReadBackStr("RS 1613");
                    this.IsOperationRunning = false;
                    return res;                    
                }
                res=this.ReadBCR(true);
                if(res.length()==0||res.equals("ERROR")){
                    res="No Barcode";
                }
                // After the read, flag 1903 returns the carrier, and the method waits again before
                // releasing the device.
                OKReadBackStr("ST 1903");
                if(!STXWaitForOperation()){
                    res="Error";
                    OKReadBackStr("RS 1613");
                    this.IsOperationRunning = false;
                    return res;                    
                }                
                OKReadBackStr("RS 1613");
                } catch (STXException E) { // a step got no OK: flag 1613 reset, device free again
                    ReadBackStr("RS 1613");
                    this.IsOperationRunning = false;
                    throw E;
                }
                this.IsOperationRunning = false;
            }
        }
        return res;
    }
    
    /**
     * Reads one code from the reader. It sends an empty exchange first, then LON. If that yields
     * nothing or ERROR, it sets device flag 1710, waits for the device, and takes the reply to
     * LOFF as the code. Otherwise it sends LOFF and keeps the earlier reply. A final ERROR is
     * returned as an empty string.
     */
    private String ReadBCR(boolean isSearch) throws STXException {
        String res = "";
        ReadBackStringBCR("");
        res=ReadBackStringBCR("LON");
        if(res.equals("ERROR")||res.equals("")){ //if not successul set BCR ON
            OKReadBackStr("ST 1710"); 
            STXWaitForOperation();
            res=ReadBackStringBCR("LOFF");
        } else {
            ReadBackStringBCR("LOFF");
            ReadBackStringBCR("");
        }
        if(res.equals("ERROR")) res="";
        return res;
    }

    /**
     * Builds the first unused inventory file name in the working directory. The parts are: serial,
     * underscore, a letter starting at A, the year's last two digits without a leading zero, a
     * two-digit month, the day without padding, a two-digit counter, and .inv. When counters 00 to
     * 99 all exist for a letter, the counter wraps to 0 and the letter advances.
     */
    public String SetFileName(){
        String res="";
        String filename_string="";
        int filename_count=0;
        int letter_num_int=65;
        boolean go_cycle=true;
        Calendar cl=Calendar.getInstance();
        String month=String.valueOf(cl.get(Calendar.MONTH)+1);
        if(month.length()==1){
            month="0"+month;
        }
        String year=String.valueOf(cl.get(Calendar.YEAR));
        String day=String.valueOf(cl.get(Calendar.DAY_OF_MONTH));
        year=year.substring(2,4);
        // A year ending in 07 contributes just 7, so the name length varies with the year and the
        // day.
        if(year.substring(0,1).equals("0")) {
            year=year.substring(1,2);
        }
        File fl = null;
        while(go_cycle){
            filename_string=this.STXSerialNbr;
            filename_string=filename_string+"_"+String.valueOf((char)(letter_num_int));
            filename_string=filename_string+year;
            filename_string=filename_string+month;
            filename_string=filename_string+day;
            // Counters below 10 get a leading zero: 7 becomes 07, while 42 stays 42.
            if(filename_count<10){
                filename_string=filename_string+"0"+String.valueOf(filename_count);
            } else {
                filename_string=filename_string+String.valueOf(filename_count);
            }
            filename_string=filename_string+".inv";
            fl=new File(filename_string);
            if(!fl.exists()){
                go_cycle=false;                
                res=filename_string;
            } else {
                if(filename_count==99){
                    filename_count=0;
                    letter_num_int++;
                } else {
                    filename_count++;
                }
            }
        }
        return res;
    }
    
    /**
     * Scans every slot and level and writes one line per position: slot,level,presence,code. With
     * PPD, an empty position gives 1,3,0,<null>, and a plate gives 1,3,1 followed by the code or
     * <null>. Without PPD the presence field is 0 and the code is read when BCR is set. No file is
     * written if the device, or a requested reader, is not initialized, or if a move ends in
     * error.
     */
    public void InventoryCassettes(String InvFileName, boolean PPD, boolean BCR) throws STXException{
        String SaveStr="";
        int maxSlot=0;
        int count_level=0;
        PrintWriter file_out=null;
        String FNameInv_slot;
        List<String> InventoryList=new ArrayList<>();
        // Marked busy before the checks; the not-initialized path below clears it again.
        this.IsOperationRunning = true;
        if(InvFileName.length()==0){
            FNameInv_slot=this.SetFileName();
        } else {
            FNameInv_slot=InvFileName;
        }
        if(!this.IsInitialized||(BCR&&(!this.IsBCRInitialised))){
            logger.info("Error of Inventory, Device not initialized");
            this.IsOperationRunning = false;
        } else {
            // A non-empty table sets the scan range to its largest id. Ids missing from the table
            // are still visited: with ids 1 and 3, slot 2 is scanned using MaxLevel levels.
            if (this.CassettesConfTable.isEmpty()) {
                maxSlot = this.MaxCass;
            } else {
                for (CassetteConfTable cc : this.CassettesConfTable) {
                    if (cc.getId() > maxSlot) {
                        maxSlot = cc.getId();
                    }
                }
            }
            try {
            OKReadBackStr("ST 1910");
            for(int CurrentSlot=1;CurrentSlot<=maxSlot;CurrentSlot++){
                count_level = 0;
                if (!this.CassettesConfTable.isEmpty()) {
                    for (CassetteConfTable cc : this.CassettesConfTable) {
                        // If an id appears twice, the last matching entry's level count wins, and
                        // a count of 0 falls back to MaxLevel.
                        if (cc.getId() == CurrentSlot) {
                            count_level = cc.getLevels();
                        }
                    }
                }
                if (count_level == 0) {
                    count_level = MaxLevel;
                }
                SaveStr="";
                for(int CurrentLevel=1; CurrentLevel<=count_level; CurrentLevel++){
                    SaveStr=String.valueOf(CurrentSlot)+","+String.valueOf(CurrentLevel)+","; // Slot,Level
                    // The level is written before the pitch and the pause for each position.
                    OKReadBackStr("WR DM5 "+String.valueOf(CurrentLevel));
                    WriteZPitch(CurrentSlot);
                    delay(this.STXDelay);
                    // The slot word is written only on level 1; later levels of the same slot
                    // change only DM5 before waiting.
                    if (CurrentLevel==1) OKReadBackStr("WR DM0 "+String.valueOf(CurrentSlot)); 
                    // A move ending in error aborts the whole scan: the shovel goes off, the busy
                    // marker is cleared, and the collected lines are dropped unwritten.
                    if (!this.STXWaitForOperation()) {
                        logger.info("Error of Inventory, Error Flag is true");
                        OKReadBackStr("RS 1910");
                        this.IsOperationRunning = false;
                        return;
                    } else {
                        if(PPD){
                            if(!BinReadBackStr("RD 1808")){ //if no plate
                                SaveStr=SaveStr+"0,<null>";
                            } else {
                                if(BCR){
                                    SaveStr=SaveStr+"1,";
                                    String temp_string=ReadBCR(false);
                                    if(temp_string.length()==0) temp_string="<null>";
                                    SaveStr=SaveStr+temp_string;
                                } else {
                                    SaveStr=SaveStr+"1,<null>";                                
                                }
                                System.out.println(SaveStr);
                            }
                        } else {
                            SaveStr=SaveStr+"0,"; //no plate info
                            if(BCR){
                                String temp_string=ReadBCR(false);
                                if(temp_string.length()==0) temp_string="<null>";
                                SaveStr=SaveStr+temp_string;
                            } else {
                                SaveStr=SaveStr+"<null>";                                
                            }
                        }
                        InventoryList.add(SaveStr);
                    }
                }
            }  
            OKReadBackStr("RS 1910");
            } catch (STXException E) { // a step got no OK: shovel off, device free again
                ReadBackStr("RS 1910");
                this.IsOperationRunning = false;
                throw E;
            }
            // The device is released before the file is written, so a file error leaves the device
            // state alone and is only logged.
            this.IsOperationRunning = false;
            try {
                // PrintWriter replaces an existing file of that name.
                file_out= new PrintWriter(FNameInv_slot);
                for(String SaveInvStr:InventoryList){
                    file_out.println(SaveInvStr);
                }                    
                file_out.close();
            } catch (Exception E2) {
                logger.info("ERROR of Inventory output File! File Name: "+FNameInv_slot+", Error: "+E2.getMessage());               
            }                
       }
    }
    
    /**
     * Sends a raw command to the reader and returns its reply, or an empty string on a serial
     * error.
     */
    public String STXBCRReadBackStr(String BCRCommand){
        try {
            return this.galmefenSerial.ReadBCBackString(BCRCommand);
        } catch (STXException Ex) {
            logger.error("STXBCRReadBackStr "+Ex.getMessage()+" "+Ex.getErrorCode());
            return "";
        }
    }

    /**
     * Sets flag 1701 and returns 1 when flag 1812 parses as 1, otherwise 0.
     */
    public int STXLock() throws STXException{
        OKReadBackStr("ST 1701");
        if(IntReadBackStr("RD 1812")==1) return 1;
        return 0;
    }

    /**
     * Resets 1701; returns 1 or throws.
     */
    public int STXUnlock() throws STXException {
        OKReadBackStr("RS 1701");
        return 1;
    }

    /**
     * Sends 1903, the flag the load and unload sequences use to restore the carrier; a failure is
     * only logged.
     */
    public void STXAbandonAccess() {
        try {
            OKReadBackStr("ST 1903");
        } catch (Exception E) {
            logger.error("STXAbandonAccess "+E.getMessage());
        }
    }

    /**
     * Sends 1902; a failure is only logged.
     */
    public void STXContinueAccess() {
        try {
            OKReadBackStr("ST 1902");
        } catch (Exception E) {
            logger.error("STXContinueAccess "+E.getMessage());
        }
    }

    /**
     * Round-trips DM202 through Integer.valueOf, so 007 is returned as 7, and anything
     * unparseable, including an empty reply, as -1.
     */
    public String STXGetSysStatus() {
        try {
            return String.valueOf(Integer.valueOf(ReadBackStr("RD DM202")));
        } catch (Exception E) {
            logger.error("STXGetSysStatus "+E.getMessage());
            return "-1";
        }
    }

    /**
     * Writes DM5 or DM0 directly with no range check; no move flag is set and the busy marker is
     * untouched.
     */
    public boolean STXSetLevel(int SetLevel) throws STXException {
        return OKReadBackStr("WR DM5 "+String.valueOf(SetLevel));
    }

    public boolean STXSetSlot(int SetSlot) throws STXException {
        return OKReadBackStr("WR DM0 "+String.valueOf(SetSlot));
    }

    /**
     * Trace flag 1611 on and off; STXReadPlateTrace reads it back.
     */
    public boolean STXSetPlateTraceOn() throws STXException {
        return OKReadBackStr("ST 1611");
    }
    
    public boolean STXSetPlateTraceOff() throws STXException {
        return OKReadBackStr("RS 1611");
    }

    public boolean STXReadPlateTrace() {
        return BinReadBackStr("RD 1611");
    }
    
    /**
     * Raw DM108 reply, or an empty string on a serial error.
     */
    public String STXReadFWVersion() {
        return ReadBackStr("RD DM108");
    }
    
    /**
     * Writes a signed value as an unsigned 16-bit word and verifies it by reading it back. For
     * example, -1 is sent as 65535, and the read-back must also be 65535; a different read-back
     * returns false.
     */
    public boolean STXWriteDM(int DataMemory, int Value) throws STXException {
        boolean res=false;
        if(Value<0){
            Value=Value+65536;
        }        
        if(OKReadBackStr("WR DM"+String.valueOf(DataMemory)+" "+String.valueOf(Value))){
            if(IntReadBackStr("RD DM"+String.valueOf(DataMemory))==Value){
                res=true;
            } else {
                res=false;
            }
        }
        return res;
    }
    
    /**
     * Reads a word and converts it to signed 16-bit: 65535 becomes -1 and 32767 stays 32767. An
     * unreadable reply gives 0.
     */
    public int STXReadDM(int DataMemory) {
        int res=0;
        try{        
            res=IntReadBackStr("RD DM"+String.valueOf(DataMemory));
            if(res>32767){
                res=res-65536;
            }
        } catch (STXException E) {
            logger.error("STXReadDM "+E.getMessage()+" "+E.getErrorCode());
        }
        return res;
    }

    /**
     * A single attempt, unlike OKReadBackStr: false on any reply other than OK, with no resend.
     * STXBeeperOff and STXSoftReset behave the same way.
     */
    public boolean STXBeeperOn() {
        return ReadBackString("ST 1702").equals("OK");
    }
    
    public boolean STXBeeperOff() {
        return ReadBackString("RS 1702").equals("OK");        
    }

    public boolean STXSoftReset() {
        return ReadBackString("ST 1800").equals("OK");
    }

    /**
     * Returns 0 unless the error flag reply is exactly 1, and otherwise the code in DM200.
     * STXReadErrorFlag treats anything but 0 as an error, so an empty reply counts as an error
     * there but gives code 0 here.
     */
    public int STXReadErrorCode() {
        if(ReadBackStr("RD 1814").equals("1")){
            try{
                return IntReadBackStr("RD DM200");
            } catch (STXException E){
                logger.error("STXReadErrorCode "+E.getMessage()+" "+E.getErrorCode());
                return -1;
            }
        } else {
            return 0;
        }                
    }
    
    public void setCarsOffSet(int val) {
        this.carsOffSet = val;
    }
    
    /**
     * Returns 0 when not initialized or when the move ends in error, -3 when isDoor is set and
     * door flag 1811 is not 1, -4 when busy, -2 for an unknown cassette, and 1 otherwise.
     */
    public int STXManualAccess(int casspos) {
        int slots = 0;
        int carpos = 0;
        int newcasspos = 0;
        int shovelslot = 0;
        if(!this.IsInitialized) return 0;
        newcasspos = casspos;
        // The door check comes before the busy check, so a busy device with the door closed
        // reports -3.
        if(this.isDoor){
            if(!this.ReadBackStr("RD 1811").equals("1")){
                return -3; //Please open the door
            }
        }
        if(this.IsOperationRunning){
            return -4; // Device is busy
        }
        if(!this.CheckCassette(casspos)){
            return -2; //Incorrect cassette position
        }
        if (slots == 2) {
            return 1;
        } else {
            this.IsOperationRunning = true;
            // map the cassette position to the shovel slot
            if (carpos == 10&&slots==20) {
                if (carsOffSet == 0) {
                    shovelslot = newcasspos;
                } else {
                    if (newcasspos > 10) {
                        newcasspos -= 10;
                    }
                    shovelslot = newcasspos + this.carsOffSet;
                    if (shovelslot > carpos) {
                        shovelslot = shovelslot-carpos;
                    }
                }
            } else if (carpos == 20 && (slots == 20 || slots == 40)) {
                if (newcasspos > 20) {
                    newcasspos -= 20;
                }
                if (newcasspos == 1) {
                    shovelslot = 9;
                } else if (newcasspos == 2) {
                    shovelslot = 14;
                } else if (newcasspos == 3) {
                    shovelslot = 11;
                } else if (newcasspos == 4) {
                    shovelslot = 16;
                } else if (newcasspos == 5) {
                    shovelslot = 13;
                } else if (newcasspos == 6) {
                    shovelslot = 18;
                } else if (newcasspos == 7) {
                    shovelslot = 15;
                } else if (newcasspos == 8) {
                    shovelslot = 20;
                } else if (newcasspos == 9) {
                    shovelslot = 17;
                } else if (newcasspos == 10) {
                    shovelslot = 2;
                } else if (newcasspos == 11) {
                    shovelslot = 19;
                } else if (newcasspos == 12) {
                    shovelslot = 4;
                } else if (newcasspos == 13) {
                    shovelslot = 1;
                } else if (newcasspos == 14) {
                    shovelslot = 6;
                } else if (newcasspos == 15) {
                    shovelslot = 3;
                } else if (newcasspos == 16) {
                    shovelslot = 8;
                } else if (newcasspos == 7) {
                    shovelslot = 5;
                } else if (newcasspos == 18) {
                    shovelslot = 10;
                } else if (newcasspos == 19) {
                    shovelslot = 7;
                } else if (newcasspos == 20) {
                    shovelslot = 12;
                }
            } else {
                if (this.carsOffSet == 0) {
                    shovelslot = newcasspos;
                } else {
                    shovelslot = newcasspos + this.carsOffSet;
                    if (shovelslot > carpos) {
                        shovelslot = shovelslot-carpos;
                    }
                }
            }
            // The slot goes to DM0 through ReadBackStr, so its reply is not checked before the
            // method waits for the ready flag.
            this.ReadBackStr("WR DM0 "+String.valueOf(shovelslot));
            if(!STXWaitForOperation()){
                this.IsOperationRunning = false;
                return 0;
            }
            this.IsOperationRunning = false;
        }
        return 1;
    }

    /**
     * In table mode the first entry with the cassette id decides, allowing levels up to its level
     * count, and an absent id fails. Otherwise the cassette must not exceed MaxCass and the level
     * must not exceed MaxLevel: with MaxCass 10, cassette 10 passes and 11 fails. Zero and
     * negative values pass here, so callers test for 0 themselves.
     */
    private boolean CheckPosition(int Cassette, int Level){
        if(this.isUseCassConfTable){
            boolean isFind=false;
            for(CassetteConfTable cass:this.CassettesConfTable){
                isFind=false;
                if(cass.getId()==Cassette){
                    isFind=true;
                    if(cass.getLevels()<Level) return false;
                    return true;
                }
            }
            if(!isFind) return false;
        } else {
            if(this.MaxCass<Cassette) return false;
            if(this.MaxLevel<Level) return false;
        }
        return true;
    }
    
    /**
     * Cassette-only check: table mode needs a matching id; otherwise the cassette must not exceed
     * MaxCass.
     */
    private boolean CheckCassette(int Cassette){
        if(this.isUseCassConfTable){
            for(CassetteConfTable cass:this.CassettesConfTable){
                if(cass.getId()==Cassette) return true;
            }
            return false;
        } else {
            return !(this.MaxCass<Cassette);
        }                
    }
    
    /**
     * Service move with flag 1907 and no busy, initialization or error checks. It first makes DM0
     * non-zero, copying DM1 when that is set or writing 1 otherwise, and makes DM5 at least 1. It
     * then starts the move, waits, and sends 1903 afterwards. Returns 1 on success, or -1 when the
     * wait saw the error flag; step failures are only logged.
     */
    public String STXServiceGetPlate(){
        String res;
        this.IsOperationRunning = true;
        try{
            if(this.IntReadBackStr("RD DM0")==0){
                int curr_cass=IntReadBackStr("RD DM1");
                if(curr_cass==0){
                    OKReadBackStr("WR DM0 "+String.valueOf(1));
                } else {
                    OKReadBackStr("WR DM0 "+String.valueOf(curr_cass));
                }
            }
            if(this.IntReadBackStr("RD DM5")==0){
                OKReadBackStr("WR DM5 "+String.valueOf(1));
            }
            delay(200L);
        } catch (Exception E){
            logger.error("STXServiceGetPlate "+E.getMessage());
        }
        delay(this.STXDelay);
        try{
            OKReadBackStr("ST 1907");
        } catch (Exception E){
            logger.error("STXServiceGetPlate "+E.getMessage());            
        }
        if(!this.STXWaitForOperation()){
            res="-1"; // Operation Error
        } else {
            res="1"; // Operation Success
        }
        try{
            OKReadBackStr("ST 1903");
        } catch (Exception E){
            logger.error("STXServiceGetPlate "+E.getMessage());                        
        }
        this.IsOperationRunning = false;
        return res;
    }    

    /**
     * Same sequence as STXServiceGetPlate, with flag 1906.
     */
    public String STXServiceSetPlate(){
        String res;
        this.IsOperationRunning = true;
        try{
            if(this.IntReadBackStr("RD DM0")==0){
                int curr_cass=IntReadBackStr("RD DM1");
                if(curr_cass==0){
                    OKReadBackStr("WR DM0 "+String.valueOf(1));
                } else {
                    OKReadBackStr("WR DM0 "+String.valueOf(curr_cass));
                }
            }
            if(this.IntReadBackStr("RD DM5")==0){
                OKReadBackStr("WR DM5 "+String.valueOf(1));
            }
            delay(200L);
        } catch (Exception E){
            logger.error("STXServiceSetPlate "+E.getMessage());
        }
        delay(this.STXDelay);
        try{
            OKReadBackStr("ST 1906");
        } catch (Exception E){
            logger.error("STXServicePlate "+E.getMessage());
        }
        if(!this.STXWaitForOperation()){
            res="-1"; // Operation Error
        } else {
            res="1"; // Operation Success
        }
        try{
            OKReadBackStr("ST 1903");
        } catch (Exception E){
            logger.error("STXServicePlate "+E.getMessage());                        
        }
        this.IsOperationRunning = false;
        return res;
    }        

    /**
     * Validates the position, returning -9 for a zero or out-of-range value. It then runs the
     * STXLoadPlate steps with flag 1904 but without the busy, initialization and error checks, and
     * returns 1 or -1 as text.
     */
    public String STXServiceLoadPlate(int Cassette, int Level) {
        String res;
        if (Cassette == 0 || Level == 0) return "-9"; // Wrong parameters
        if(!CheckPosition(Cassette, Level)) return "-9";
        this.IsOperationRunning = true;
        WriteZPitch(Cassette);
        delay(100);
        try {
            OKReadBackStr("WR DM5 " + String.valueOf(Level));
        } catch (Exception E) {
            logger.error("STXServiceLoadPlate "+E.getMessage());
        }
        delay(200L);
        try {
            OKReadBackStr("WR DM0 " + String.valueOf(Cassette));
        } catch (Exception E) {
            logger.error("STXServiceLoadPlate "+E.getMessage());
        }
        delay(this.STXDelay);
        try {
            OKReadBackStr("ST 1904");
        } catch (Exception E) {
            logger.error("STXServiceLoadPlate "+E.getMessage());
        }
        if (!this.STXWaitForOperation()) {
            res = "-1"; // Operation Error
        } else {
            res = "1"; // Operation Success
        }
        //restore carrier position
        try {
            OKReadBackStr("ST 1903");
        } catch (Exception E) {
            logger.error("STXServiceLoadPlate "+E.getMessage());
        }
        this.IsOperationRunning = false;
        return res;
    }    

    /**
     * Same as STXServiceLoadPlate, with flag 1905.
     */
    public String STXServiceUnloadPlate(int Cassette, int Level){
        String res;
        if(Cassette==0||Level==0) return "-9"; // Wrong parameters
        if(!CheckPosition(Cassette, Level)) return "-9";
        this.IsOperationRunning = true;
        WriteZPitch(Cassette);
        delay(100);
        try{ OKReadBackStr("WR DM5 "+String.valueOf(Level)); } catch (Exception E){
            logger.error("STXServiceUnloadPlate "+E.getMessage());            
        }
        delay(200L);
        try{
            OKReadBackStr("WR DM0 "+String.valueOf(Cassette));
        } catch (Exception E) { 
            logger.error("STXServiceUnloadPlate "+E.getMessage());                         
        }
        delay(this.STXDelay);
        try{ OKReadBackStr("ST 1905"); } catch (Exception E){
            logger.error("STXServiceUnloadPlate "+E.getMessage());
        }
        if(!this.STXWaitForOperation()){
            res="-1"; // Operation Error
        } else {
            res="1"; // Operation Success
        }
       //restore carrier position
        try{
            OKReadBackStr("ST 1903");
        } catch (Exception E){
            logger.error("STXServiceUnloadPlate "+E.getMessage());
        }
        this.IsOperationRunning = false; 
        return res;
    }        

    /**
     * Same as STXServiceLoadPlate, with flag 1908.
     */
    public String STXServicePickPlate(int Cassette, int Level){
        String res;
        if(Cassette==0||Level==0) return "-9"; // Wrong parameters
        if(!CheckPosition(Cassette, Level)) return "-9";
        this.IsOperationRunning = true;
        WriteZPitch(Cassette);
        delay(100);
        try{ OKReadBackStr("WR DM5 "+String.valueOf(Level)); } catch (Exception E){
            logger.error("STXServicePickPlate "+E.getMessage());                        
        }
        delay(200L);
        try { 
            OKReadBackStr("WR DM0 "+String.valueOf(Cassette));
        } catch (Exception E){
            logger.error("STXServicePickPlate "+E.getMessage());                        
        }
        delay(this.STXDelay);
        try{ OKReadBackStr("ST 1908"); } catch (Exception E){
            logger.error("STXServicePickPlate "+E.getMessage());            
        }
        if(!this.STXWaitForOperation()){
            res="-1"; // Operation Error
        } else {
            res="1"; // Operation Success
        }
       //restore carrier position
        try{ OKReadBackStr("ST 1903"); } catch (Exception E){
            logger.error("STXServicePickPlate "+E.getMessage());            
        }
        this.IsOperationRunning = false; 
        return res;
    }        

    /**
     * Same as STXServiceLoadPlate, with flag 1909.
     */
    public String STXServicePlacePlate(int Cassette, int Level){
        String res;
        if(Cassette==0||Level==0) return "-9"; // Wrong parameters
        if(!CheckPosition(Cassette, Level)) return "-9";
        this.IsOperationRunning = true;
        WriteZPitch(Cassette);
        delay(100);
        try{ OKReadBackStr("WR DM5 "+String.valueOf(Level)); } catch (Exception E){
            logger.error("STXServicePickPlate "+E.getMessage());                        
        }
        delay(200L);
        try { 
            OKReadBackStr("WR DM0 "+String.valueOf(Cassette));
        } catch (Exception E){
            logger.error("STXServicePickPlate "+E.getMessage());                        
        }        
        delay(this.STXDelay);
        try{ OKReadBackStr("ST 1909"); } catch (Exception E){
            logger.error("STXServicePickPlate "+E.getMessage());                        
        }        
        if(!this.STXWaitForOperation()){
            res="-1"; // Operation Error
        } else {
            res="1"; // Operation Success
        }
       //restore carrier position
        try{ OKReadBackStr("ST 1903"); } catch (Exception E){
            logger.error("STXServicePickPlate "+E.getMessage());                        
        }        
        this.IsOperationRunning = false; 
        return res;
    }            

}
