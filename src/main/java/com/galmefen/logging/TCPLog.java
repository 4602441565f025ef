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
 * Write TCP log file
 *
 * There is the possibility to set a folder to save log files.
 */
public class TCPLog  {

	private String TCPLogFolder = "";
	private Logger logger;
	private String LogFileName = "";


    /**
     * Constructor for write common log file
     *
     * @param logger - common logger
     */
    public TCPLog(Logger logger) {
        this.logger = logger;
    }

    /**
     * Set folder for logging file
     *
     * @param TCPLogFolder - path to folder
     */
    public void setTCPLogFolder(String TCPLogFolder)
	{
		// Stored as given, with no separator added. The folder must end with one, or "TCP_" is
		// joined onto the folder name: "logs" gives "logsTCP_A_<yyMMdd>00.log".
		this.TCPLogFolder = TCPLogFolder;
	}

    /**
     * Write TCP communication to file
     *  1) Write to new file
     *  2) Set new file if file bigger 2 MB
     *  3) Set new file if can not write to oldest
     *
     * @param value - string to log file
     */
    public synchronized void SaveTCPLog(String value)
	{
		// Until setTCPLogFolder is called the folder is "", and nothing is written.
		if (TCPLogFolder.isEmpty()) return; // do nothing in case of no way to save

        Format formatter = new SimpleDateFormat("HH:mm:ss.SSS");
        String strDate = formatter.format(new Date());
        // Each line starts with the local time and a tab, e.g. "09:05:31.042\tmessage".
        value = strDate + '\t' + value;
		
		boolean isNewFile = false;
		// set new file
		if(LogFileName.length() == 0) {
			SetFileName();
			isNewFile = true;
		// set new file if size bigger than 2 MB
		} else {
			File f = new File(LogFileName);
			if(!f.exists()) {
				SetFileName();
				isNewFile = true;
			} else if(f.length() > 2099000) {
				SetFileName();
				isNewFile = true;
			}
		}
		try
		{
			// The file is opened and closed per call, so each line is flushed immediately.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(LogFileName, true))); //the true will append the new data
			if(isNewFile) {
                // Only a newly started file gets the date line ahead of its first entry.
                formatter = new SimpleDateFormat("dd.MM.yyyy");
                strDate = formatter.format(new Date());
				out.println(strDate);
			}
			out.println(value);
			out.close();
		}
		catch(Exception E)
		{	
			if(logger != null) {
				logger.error("Save Log file: " + E.getMessage());
			}
			// A fresh name is chosen and the line retried once. If that fails too, the error is
			// only logged.
			try {
				// try to set new file if can't open old file
				SetFileName();
				
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(LogFileName, true))); //the true will append the new data
				if(isNewFile) {
                    formatter = new SimpleDateFormat(" dd.MM.yyyy");
                    strDate = formatter.format(new Date());
					out.println(strDate);
				}
				out.println(value);
				out.close();
			} catch(Exception E1) {
				if(logger != null) {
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
    private String SetFileName()
	{	
		String fname = ""; // check cycle
        boolean go_cycle = true;
        int letter_num_int = 65;//ASCII A
        int filename_count = 0;//two-digit sequence number
        // The search starts at "A" and counter 00 every time, e.g. "TCP_A_<yyMMdd>00.log". After
        // counter 99 the letter advances to "B". The loop ends at the first name with no existing
        // file.
        while(go_cycle)
        {
            String filename_string = String.valueOf((char)letter_num_int) + "_";
            Format formatter = new SimpleDateFormat("yy");
            String strDate = formatter.format(new Date());

            filename_string += strDate; //add year
            formatter = new SimpleDateFormat("MMdd");
            strDate = formatter.format(new Date());
            filename_string += strDate; //add month and date
            if(filename_count < 10) {
                filename_string += "0"+String.valueOf(filename_count);
            } else {
                filename_string += String.valueOf(filename_count);
            }

            filename_string += ".log";
            File f = new File(TCPLogFolder+"TCP_"+filename_string);
            if(!f.exists())
            {	//if the file do not exist then exit from cycle
                go_cycle = false;
                fname = TCPLogFolder+"TCP_"+filename_string;
            } else { //try another file name
                //change the sequence number
                if(filename_count == 99) {
                    filename_count = 0;
                    letter_num_int++;
                } else {
                    filename_count++;
                }
            }
        }
		LogFileName = fname;
		// The chosen path is echoed to standard output.
		System.out.println(fname);

		return fname;
	}
}
