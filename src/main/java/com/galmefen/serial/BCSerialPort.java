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
 * Methods to access BCR Barcode Reader
 */

public class BCSerialPort implements Runnable {

    // --- Params for Serial communication
    private static Logger logger;
    private SerialPort serialPort;
    private CommPortIdentifier portId;
    private OutputStream outputStream;
    private InputStream inputStream;   
    private String PortName;
    private long reply_delay_value = 100;
    private String STXSendCommand, STXReadCommand;

    public BCSerialPort(String PortName, Logger logger) {
        this.PortName = PortName;
        // The logger field is static, so each new instance replaces the logger used by every
        // BCSerialPort.
        this.logger = logger;

    }


    /**
     * Appends a carriage return (13) and sends the bytes in the platform default charset. A write
     * IOException is only logged, so the caller sees nothing but an empty reply later.
     */
    private void WriteSerial(String MSG) {
        char c1 = 13; // Adding CR to string.
        MSG = MSG + c1;
        try {
            outputStream.write(MSG.getBytes());

        } catch (IOException E) {
            if (logger != null) {
                logger.error(E.getMessage());
            }
        }
    }

    /**
     * Open and Adjust selected Port
     *
     * @throws STXException
     */
    public void OpenPort() throws STXException {
        // Steps run in order: resolve the name, open the port, enable events, get both streams,
        // then set the framing. Error code -2 means no such port and -1 covers every other
        // failure; HandlerSerialPort uses the opposite codes for these two cases.
        try {  //Try to open STX port

            portId = CommPortIdentifier.getPortIdentifier(PortName);
        } catch (NoSuchPortException Ex) {
            if (logger != null) {
                logger.error(Ex.getMessage());
            }
            STXException exception = new STXException("No such port.");
            exception.setErrorCode(-2);
            throw exception;
        }
        try {   //Try to acquire STX port
            // Waits up to 2000 ms for another owner to release the port before PortInUseException
            // is raised.
            serialPort = (SerialPort) portId.open("LicJLib", 2000);
        } catch (PortInUseException Ex) {
            if (logger != null) {
                logger.error(Ex.getMessage());
            }
            STXException exception = new STXException("Port already in use.");
            exception.setErrorCode(-1);
            throw exception;
        }
        try {   // Set Serial Events (Send/Receive)
            serialPort.notifyOnDataAvailable(true);

        } catch (Exception Ex) {
            if (logger != null) {
                logger.error(Ex.getMessage());
            }
            serialPort.close(); // the port is not held after a failed setup
            STXException exception = new STXException("Error setting Serial events.");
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
            STXException exception = new STXException("IO-Port Output Error.");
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
            STXException exception = new STXException("IO-Port Input Error.");
            exception.setErrorCode(-1);
            throw exception;
        }
        // Enable Events
        serialPort.notifyOnDataAvailable(true);
        try {   // Adjust Serial Port Parameters;
            // 9600 baud, 7 data bits, even parity and 1 stop bit; the handler port uses 8 data
            // bits.
            serialPort.setSerialPortParams(9600, SerialPort.DATABITS_7,SerialPort.STOPBITS_1,SerialPort.PARITY_EVEN) ;
        } catch (UnsupportedCommOperationException Ex) {
             if (logger != null) {
                logger.error(Ex.getMessage());
            }
            serialPort.close(); // the port is not held after a failed setup
            STXException exception = new STXException("Unsuported Comm Port operation.");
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
            // Disable barcode

            ReadBackStr("LOFF");
            serialPort.close();
        } catch (Exception E) {
            if (logger != null) {
                logger.error(E.getMessage());
            }
            // Any exception here is wrapped into STXException, including one from the "LOFF"
            // exchange.
            throw new STXException(E);
        }
    }

    /**
     * Polls the input stream and returns the first reply, cut at CR or at the first zero byte.
     * Returns "" on timeout or IOException, so the caller cannot tell these two cases apart.
     */
    private String ReadSerial() {
        int numBytes, t = 0;
        int count=0;
        String Res = "";
        boolean do_reading = true;
        // The buffer is new on every call, so bytes past the received data are zero, and the
        // zero-byte cut relies on this. A reply is at most 20 bytes.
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
                    // A CR at index 0 counts as not found and goes to the zero-byte cut.
                    if (i > 0) {
                        try {
                            Res = Res.substring(0, i); // Cut the reply at <CR>

                        } catch (Exception e) {
                            if (logger != null) {
                                logger.error(e.getMessage());
                                logger.error("ERROR! Didn't find <CR> from BCR!");
                                logger.error(Res);
                            }

                            // Alternate removal will rune in case "CR" would not be added to Buffer.
                            i = Res.indexOf(0x00);

                            Res = Res.substring(0, i);

                        }
                    } else {
                        if (logger != null) {
                            logger.error("ERROR! Didn't find <CR> from BCR!");
                            logger.error(Res);
                        }

                        // Alternate removal will rune in case "CR" would not be added to Buffer. A
                        // full buffer holds no zero byte and is kept whole.
                        i = Res.indexOf(0x00);

                        if (i >= 0) Res = Res.substring(0, i);
                    }
                } else {
                    count++;
                    // Give up after repeated empty reads
                   if (count > 3){
                        do_reading = false;
                        Res="";
                   }else{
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
            if (logger != null) {
                logger.error(e.getMessage());
            }
            Res = "";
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
        String res = "";
        if (STXCommand.length() > 0) {
            WriteSerial(STXCommand);
        }
        // Gives the reader 100 ms before polling starts. An interrupt here is ignored.
        try{Thread.sleep(100);}catch(Exception E){}
        res = ReadSerial();

        return res;
    }

    /**
     * Unlike ReadBackStr, this has no initial wait, and an empty command returns "" without
     * reading.
     */
    public String SendReadBackStr(String STXCommand) {
        String res = "";
        if (STXCommand.length() > 0) {
            WriteSerial(STXCommand);
            res = ReadSerial();
        }
        return res;
    }    

    /**
     * Synchronized, so two run() calls on this instance cannot interleave their write and read.
     */
    private synchronized void ReadStr(){
        WriteSerial(STXSendCommand);
        STXReadCommand = ReadSerial();
    }

    @Override
    public void run(){
        try{
            ReadStr();
            // Holds the worker for 100 ms after the exchange. An interrupt is logged only.
            Thread.sleep(100);            
        } catch (InterruptedException e) {
            if (logger != null) {
                logger.error(e.getMessage());
            }
        }
    }

}
