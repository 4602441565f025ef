package com.galmefen.serial;

import com.galmefen.utils.STXException;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.Logger;

/**
 * Methods to access the STX Port in STX environment
 *
 */
public class HandlerSerialPort implements Runnable    {

    // --- Params for Serial communication
    private static Logger logger;
    private SerialPort serialPort;        //  only One port used
    private CommPortIdentifier portId;
    private OutputStream outputStream;
    private InputStream inputStream;
    private String PortName;
    /**
     * Used both as the wait before the first poll and as the pause between empty polls, so it also
     * sets the read timeout.
     */
    private long reply_delay_value = 150;
    /**
     * A new thread is created for every exchange in ReadBackStr.
     */
    private volatile Thread ReadThread;
    /**
     * STXReadCommand is "" while no reply has arrived; ReadBackStr polls it from the caller's
     * thread.
     */
    private volatile String STXSendCommand, STXReadCommand;


    public HandlerSerialPort(String PortName, Logger logger) {
        this.PortName = PortName;
        this.logger = logger;
    }

    /**
     * Values below 10 ms become 10. With value v, a silent port is given up after 6 × v: one
     * initial wait plus five pauses, so 900 ms at the default 150.
     */
    public void SetDelayValue(long millisec) {
        if (millisec < 10) {
            millisec = 10;
        }
        reply_delay_value = millisec;
    }

    /**
     * Sends message to Serial port, adding <CR> in the end.
     *
     * @param MSG
     */
    private void WriteSerial(String MSG) {
        char c1 = 13; // Adding CR to string.

        MSG = MSG + c1;

        try {
            outputStream.write(MSG.getBytes());

        } catch (IOException e) {
            if (logger != null) {
                logger.error(e.getMessage());
            }
        }

    }

    /**
     * Open and Adjust selected Port
     *
     * @throws STXException
     */
    public void OpenPort() throws STXException {
        // Error code -1 means no such port and -2 means port in use, the reverse of BCSerialPort.
        // The cause is kept in each STXException.
        STXException exception = null;
        try {  //Try to open STX port
            portId = CommPortIdentifier.getPortIdentifier(PortName);
        } catch (NoSuchPortException Ex) {
            if (logger != null) {
                logger.error(Ex.getMessage());
            }
            exception = new STXException("No such port.", Ex);
            exception.setErrorCode(-1);
            throw exception;
        }
        try {   //Try to acquire STX port
            serialPort = (SerialPort) portId.open("LicJLib", 2000);
        } catch (PortInUseException Ex) {
            if (logger != null) {
                logger.error(Ex.getMessage());
            }
            exception = new STXException("Port already in use.", Ex);
            exception.setErrorCode(-2);
            throw exception;
        }
        try {   // Set Serial Events (Send/Receive)
            serialPort.notifyOnDataAvailable(true);

        } catch (Exception Ex) {
            if (logger != null) {
                logger.error(Ex.getMessage());
            }
            serialPort.close(); // the port is not held after a failed setup
            exception = new STXException("Error setting Serial events.", Ex);
            exception.setErrorCode(-1);
            throw exception;
        }
        try {   // Set STX output Stream
            outputStream = serialPort.getOutputStream();
        } catch (IOException Ex) {
            if (logger != null) {
                logger.error(Ex.getMessage());
            }
            serialPort.close(); // the port is not held after a failed setup
            exception = new STXException("IO-Port Output Error.", Ex);
            exception.setErrorCode(-1);
            throw exception;
        }
        try {   // Set STX input Stream
            inputStream = serialPort.getInputStream();
        } catch (IOException Ex) {
            if (logger != null) {
                logger.error(Ex.getMessage());
            }
            serialPort.close(); // the port is not held after a failed setup
            exception = new STXException("IO-Port Input Error.", Ex);
            exception.setErrorCode(-1);
            throw exception;
        }
        // Enable Events
        serialPort.notifyOnDataAvailable(true);
        try {   // Adjust Serial Port Parameters;
            // 9600 baud, 8 data bits, even parity and 1 stop bit.
            serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
        } catch (UnsupportedCommOperationException Ex) {
            if (logger != null) {
                logger.error(Ex.getMessage());
            }
            serialPort.close(); // the port is not held after a failed setup
            exception = new STXException("Unsuported Comm Port operation.", Ex);
            exception.setErrorCode(-1);
            throw exception;
        }
    }

    /**
     * Close Port
     *
     * @throws STXException
     */
    public void ClosePort() throws STXException {
        try {
            serialPort.close();

        } catch (Exception E) {
            if (logger != null) {
                logger.error(E.getMessage());
            }
            throw new STXException(E);
        }
    }

    /**
     * Reading String from COM Port. Used all times within this class methods.
     *
     * Returns empty string in case when no data is recived.
     *
     * @return
     */
    private String ReadSerial() {
        int numBytes, t = 0;
        int count = 0;
        String Res = "";
        boolean do_reading = true;

        try {   // Set Delay Time (Adjustable)
            // The first poll happens only after reply_delay_value, so a short delay shortens every
            // exchange.
            Thread.sleep(reply_delay_value);
        } catch (Exception EDel) {
            if (logger != null) {
                logger.error(EDel.getMessage());
            }
        }
        byte[] readBuffer = new byte[20];
        try {
            while (do_reading) {
                while (inputStream.available() > 0) {
                    // Each read appends to the chunks already drained in this pass. Bytes past the
                    // buffer's end are read and dropped.
                    if (t < readBuffer.length) {
                        numBytes = inputStream.read(readBuffer, t, readBuffer.length - t);
                        t += numBytes;
                    } else inputStream.read();
                }
                if (t > 0) {
                    do_reading = false;
                    Res = new String(readBuffer);

                    int i = Res.indexOf(0x0d);

                    if (i > 0) {
                        try {
                            Res = Res.substring(0, i); // Cut the reply at <CR>

                        } catch (Exception e) {
                            if (logger != null) {
                                logger.info("ERROR! Didn't find <CR> from STX!");
                                logger.info(Res);
                                logger.error(e.getMessage());
                            }

                            // Alternate removal will rune in case "CR" would not be added to Buffer.
                            i = Res.indexOf(0x00);

                            Res = Res.substring(0, i);

                        }
                    } else {
                        if (logger != null) {
                            logger.info("ERROR! Didn't find <CR> from STX!");
                            logger.info(Res);
                        }

                        // Alternate removal will rune in case "CR" would not be added to Buffer. A
                        // full buffer holds no zero byte and is kept whole.
                        i = Res.indexOf(0x00);

                        if (i >= 0) Res = Res.substring(0, i);
                    }
                } else {
                    count++;
                    // Give up after repeated empty reads
                    if (count > 5) {
                        do_reading = false;
                        Res = "";
                    } else {
                        try {
                            Thread.sleep(reply_delay_value);
                        } catch (Exception EDel) {
                            if (logger != null) {
                                logger.error(EDel.getMessage());
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            Res = "";
            if (logger != null) {
                logger.error(e.getMessage());
            }
        }
        return Res;
    }

     /**
     * Send STX Command with return result.
     *
     * @param STXCommand
     * @return
     */
    public String ReadBackStr(String STXCommand) {
        int count = 0;
        boolean do_waiting = true;
        STXSendCommand = STXCommand;
        STXReadCommand = "";
        ReadThread = new Thread(this);
        ReadThread.start();
        // look for reply as soon as it is recived
        while(do_waiting){
            // This compares references, not contents. Every "" assigned in this class is the same
            // interned literal, so a timed-out read still counts as no reply and the loop keeps
            // waiting until its count runs out.
            if (STXReadCommand!=""){
                do_waiting = false;
            }else{ //wait for 1 second
                if (count > 20){
                    do_waiting = false;
                }else{

                    try{Thread.sleep(50);}catch(Exception E){}
                }
                count ++;
            }
        }
        // An "E1" reply triggers the command "CR", sent as the two letters plus the carriage
        // return that WriteSerial adds. After that comes one retry of the original command.
        if (STXReadCommand.equals("E1")){
            count = 0;
            do_waiting = true;
            STXSendCommand = "CR";
            STXReadCommand = "";
            ReadThread = new Thread(this);
            ReadThread.start();
            while(do_waiting){
                if (STXReadCommand!=""){
                    do_waiting = false;
                }else{ //wait for 1 second
                    if (count > 20){
                        do_waiting = false;
                    }else{
                        try{Thread.sleep(50);}catch(Exception E){}
                    }
                    count ++;
                }
            }
            // If "CR" is also answered with "E1", that "E1" is returned and the original command
            // is not retried.
            if (!STXReadCommand.equals("E1")){
                count = 0;
                do_waiting = true;
                STXSendCommand = STXCommand;
                STXReadCommand = "";
                ReadThread = new Thread(this);
                ReadThread.start();
                // look for reply as soon as it is recived
                while(do_waiting){
                    if (STXReadCommand!=""){
                        do_waiting = false;
                    }else{ //wait for 1 second
                        if (count > 20){
                            do_waiting = false;
                        }else{
                            try{Thread.sleep(50);}catch(Exception E){}
                        }
                        count ++;
                    }
                }
            }
        }
        return STXReadCommand;
    }

    /**
     * Synchronized, so if an earlier worker is still reading after the caller stopped waiting, the
     * next worker blocks until it ends. Writes and reads on the port therefore never overlap. A
     * worker that is no longer the caller's current one neither sends nor sets the reply.
     */
    private synchronized void ReadStr(){
        if (Thread.currentThread() != ReadThread) return;
        WriteSerial(STXSendCommand);
        String reply = ReadSerial();
        if (Thread.currentThread() == ReadThread) STXReadCommand = reply;
    }

    @Override
    public void run(){
        ReadStr();
    }


}
