package com.galmefen.serial;

import com.galmefen.utils.STXException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Logger;

/**
 * Methods can be used to access ports directly by String data (without
 * converting it to Objects) and handle low level log file storage.
 *
 */
public class GalmefenSerial {

    private Logger logger;
    /**
     * Each OpenPort or OpenBCPort creates a new instance here; the earlier one is not closed by
     * this class.
     */
    private HandlerSerialPort hSerial = null;
    private BCSerialPort bcSerial = null;
    /**
     * While this is empty, SaveLowLevelLog returns at once and nothing is logged.
     */
    private String LowLevelLogFolder = "";
    private String LogFileName = "";

    public GalmefenSerial(Logger logger) {
        this.logger = logger;
    }

    /**
     * Only the handler port name is kept; it becomes part of every log file name, including those
     * holding barcode traffic.
     */
    private String SerialPort = "";

    /**
     * Open selected port.
     *
     * @param PortName COM port name.
     * @throws STXException
     */
    public void OpenPort(String PortName) throws STXException {
        SerialPort = PortName;
        hSerial = new HandlerSerialPort(PortName, logger);
        hSerial.OpenPort();

    }

    /**
     * Select to which folder communication data to store, setting root folder.
     * Log files are named letter_port_yyMMdd plus a two-digit counter and
     * ".log"; a new file is started when the current one is missing or too large.
     *
     * @param LowLevelLogFolder Definition of log files storage folder. Root.
     */
    public void setLowLevelLogPath(String LowLevelLogFolder) {
        // An empty argument keeps the earlier folder. The platform's separator is appended.
        if (!LowLevelLogFolder.isEmpty()) {
            this.LowLevelLogFolder = LowLevelLogFolder + File.separator;
        }
    }

    /**
     * Close COM port.
     *
     * @throws STXException
     */
    public void ClosePort() throws STXException {
        hSerial.ClosePort();
    }

    /**
     * Read String directly from COM port. This method allows on way string
     * transfer and receive with reply.
     *
     * @param Command String sent to COM port.
     * @return Reply result. Empty if no reply hape.
     * @throws STXException
     */
    public String ReadBackString(String Command) throws STXException {
        String Reply = hSerial.ReadBackStr(Command);
        SaveLowLevelLog(Command + '\t' + Reply);
        return Reply;
    }

    /**
     * Open selected port for barcode reader.
     *
     * @param PortName COM port name.
     * @throws STXException
     */
    public void OpenBCPort(String PortName) throws STXException {

        bcSerial = new BCSerialPort(PortName, logger);
        bcSerial.OpenPort();
    }

    /**
     * Close COM port.
     *
     * @throws STXException
     */
    public void CloseBCPort() throws STXException {
        bcSerial.ClosePort();
    }

    /**
     * Read String directly from COM port. This method allows on way string
     * transfer and receive with reply.
     *
     * @param Command String sent to COM port.
     * @return Reply result. Empty if no reply hape.
     * @throws STXException
     */
    public String ReadBCBackString(String Command) throws STXException {
        String Reply = bcSerial.ReadBackStr(Command);
        // The "BC " prefix marks barcode traffic inside the shared log file.
        SaveLowLevelLog("BC " + Command + '\t' + Reply);
        return Reply;
    }

    private void SaveLowLevelLog(String value) {
        Format formatter;
        String strDate;
        if (LowLevelLogFolder.isEmpty()) {
            return;
        }
        formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        strDate = formatter.format(new Date());
        value = strDate + '\t' + value;
        boolean isNewFile = false;
        // A new file is chosen when none has been picked yet, when the file has vanished, or when
        // it has grown past 2,099,000 bytes.
        if (LogFileName.length() == 0) {
            SetFileName();
            isNewFile = true;
        } else {

            // check the file existing
            File f = new File(LogFileName);

            if (f.exists()) {
                if (f.length() > 2099000) { // check the size file
                    SetFileName();
                    isNewFile = true;
                }

            } else {
                SetFileName();
                isNewFile = true;
            }
        }

        try {
            PrintWriter out;

            // The file is opened in append mode and closed after each line, so every entry is on
            // disk once the call returns.
            out = new PrintWriter(new BufferedWriter(new FileWriter(LogFileName, true)));

            // A new file starts with a date line before its first entry.
            if (isNewFile) {
                formatter = new SimpleDateFormat("dd.MM.yyyy");
                strDate = formatter.format(new Date());
                out.println(strDate);
            }
            out.println(value);
            out.close();
        } catch (Exception E) {
            if (logger != null) {
                logger.error("Save Log file: " + E.getMessage());

            }
            // On a write failure, one retry goes to a freshly chosen file name; a second failure
            // is only logged.
            try {
                SetFileName();
                PrintWriter out;

                out = new PrintWriter(new BufferedWriter(new FileWriter(LogFileName, true)));

                if (isNewFile) {
                    formatter = new SimpleDateFormat(" dd.MM.yyyy");
                    strDate = formatter.format(new Date());
                    out.println(strDate);
                }
                
                out.println(value);
                out.close();
            } catch (Exception E1) {
                if (logger != null) {
                    logger.error("Save Log File: " + E1.getMessage());
                }
            }
        }
    }

    /**
     * Builds letter_port_yyMMdd plus a two-digit counter and ".log", and takes the first name not
     * yet on disk. The counter runs 00 to 99, then the letter advances from A and the counter
     * restarts. For port "/dev/ttyS0", the first candidate is A_devttyS0_<yyMMdd>00.log.
     */
    private String SetFileName() {
        boolean go_cycle = true;
        int letter_num_int = 65;
        int filename_count = 0;
        String strDate, filename_string, fname = "";
        Format formatter;
        File f;
        String PortName;

        while (go_cycle) {
            // Slashes are removed so a device path such as "/dev/ttyS0" does not turn into
            // subfolders.
            PortName = SerialPort.replaceAll("/", "");
            filename_string = String.valueOf((char) letter_num_int) + "_" + PortName + "_";
            formatter = new SimpleDateFormat("yy");
            strDate = formatter.format(new Date());
            filename_string += strDate;

            formatter = new SimpleDateFormat("MMdd");
            strDate = formatter.format(new Date());
            filename_string += strDate;

            if (filename_count < 10) {
                filename_string += "0" + String.valueOf(filename_count);
            } else {
                filename_string += String.valueOf(filename_count);
            }
            filename_string += ".log";

            // check if file exist
            f = new File(LowLevelLogFolder + filename_string);
            if (!f.exists()) {
                go_cycle = false;
                fname = LowLevelLogFolder + filename_string;
            } else {
                if (filename_count == 99) {
                    filename_count = 0;
                    letter_num_int++;
                } else {
                    filename_count++;
                }
            }
        }

        LogFileName = fname;
        // The chosen path is also printed to standard output.
        System.out.println(fname);
        return fname;
    }
}
