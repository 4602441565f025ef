package com.galmefen.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Logger;

/**
 * Write TCP Comm log file
 * <p/>
 * There is the possibility to set a folder to save log files.
 */

public class TCPCommLog {
    private String TCPLogFolder = "";
    private String LogFileName = "";
    private Logger logger;

    /**
     * Initialize logger
     *
     * @param logger - working logger
     */
    public TCPCommLog(Logger logger) {
        this.logger = logger;
    }

    /**
     * Set folder to save log files
     *
     * @param TCPLogFolder - path
     */
    public void setTCPLogFolder(String TCPLogFolder) {
        // The platform's separator is always appended, so the folder becomes non-empty even when
        // given "" and logging switches on.
        this.TCPLogFolder = TCPLogFolder + File.separator;
    }

    /**
     * Write full path log file
     *
     * @param value - massage to log
     */
    public synchronized void SaveTCPLog(String value) {
        // Until setTCPLogFolder is called the folder is "", and every call returns without
        // writing.
        if (TCPLogFolder.isEmpty()) return;

        Format formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        String strDate = formatter.format(new Date());
        // Each line starts with the local time, then a tab, e.g. "09:05:31.042\tmessage".
        value = strDate + '\t' + value;

        boolean isNewFile = false;
        // set new file
        if (LogFileName.length() == 0) {
            SetFileName();
            isNewFile = true;
        // set new file if size bigger than 2 MB
        } else {
            File f = new File(LogFileName);
            if (!f.exists()) {
                SetFileName();
                isNewFile = true;
            } else if (f.length() > 2099000) {
                SetFileName();
                isNewFile = true;
            }
        }
        try {
            // The file is opened and closed on every call, so each line reaches disk at once and a
            // newly chosen name takes effect immediately.
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(LogFileName, true)));
            //the true will append the new data
            if (isNewFile) {
                // A new file starts with one line holding the date, before the first entry.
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
            // On failure a fresh name is picked and the same line is tried once more. A second
            // failure only goes to the logger, and the line is not written.
            try {
                // try to set new file if can't open old file
                SetFileName();

                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(LogFileName, true)));
                //the true will append the new data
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
     * Set new log file name depends on current date
     *
     * @return - full log file pach
     */
    private String SetFileName() {
        String fname = ""; // check cycle

        boolean go_cycle = true;

        int letter_num_int = 65;//ASCII A

        int filename_count = 0;//two-digit sequence number
        // Names have the form letter + "_" + yyMMdd + two-digit counter + ".log", e.g.
        // "A_<yyMMdd>00.log" to "A_<yyMMdd>99.log", then "B_<yyMMdd>00.log". The first name that
        // does not exist wins, so a deleted file's name is reused before later numbers.
        while (go_cycle) {
            String filename_string = String.valueOf((char) letter_num_int) + "_";
            Format formatter = new SimpleDateFormat("yy");
            String strDate = formatter.format(new Date());

            filename_string += strDate; //add year

            formatter = new SimpleDateFormat("MMdd");
            strDate = formatter.format(new Date());
            filename_string += strDate; //add month and date

            if (filename_count < 10) {
                filename_string += "0" + String.valueOf(filename_count);
            } else {
                filename_string += String.valueOf(filename_count);
            }

            filename_string += ".log";

            File f = new File(TCPLogFolder + filename_string);
            if (!f.exists()) { //if the file do not exist then exit from cycle
                go_cycle = false;
                fname = TCPLogFolder + filename_string;
            } else { //try another file name
                //change the sequence number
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
