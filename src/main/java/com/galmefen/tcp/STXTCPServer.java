/*
 * Serves one connected client of a line-based TCP control protocol for STX devices. run calls
 * ReadCommand, which cuts the incoming characters into CR-terminated commands. ParseCommand then
 * matches each command's name prefix, takes the device ID and parameters from between the
 * parentheses, and looks the device up through FindDevice. Quick queries and every error code are
 * answered at once by writeResponse on the reading thread. Longer operations are queued on the
 * container's operations line and awaited on their own threads, which reply once the operation's
 * status reaches Done. When the client stops sending or reading fails, the socket is closed and
 * removed from the container's socket list.
 */
package com.galmefen.tcp;

import com.galmefen.commands.Initialize;
import com.galmefen.commands.Inventory;
import com.galmefen.commands.LoadPlate;
import com.galmefen.commands.ManualAccess;
import com.galmefen.commands.MovePlate;
import com.galmefen.commands.ReadBarcode;
import com.galmefen.commands.ReadBarcodeAtTransfer;
import com.galmefen.commands.SwapIn;
import com.galmefen.commands.SwapOut;
import com.galmefen.commands.UnloadPlate;
import com.galmefen.hardware.STXDevice;
import com.galmefen.status.STATUS;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

import elderel.AppContainer;

/**
 * Runs as the body of one thread per accepted client socket and keeps no state between commands
 * apart from the streams and shared container.
 */
public class STXTCPServer implements Runnable    {
	 // the socket where to listen/talk
	 private Socket socket;
     /**
      * Input stream taken once in the constructor and read only by ReadCommand; it stays null if
      * the constructor's stream lookup fails.
      */
     private InputStream is;
     /**
      * Output stream shared by the reading thread and every waiting operation thread, since all of
      * them reply through writeResponse.
      */
     private OutputStream os;
     private Logger log;
     /**
      * Shared application state that supplies the device systems searched by FindDevice, the
      * operations line that executes queued commands, the two TCP logs and the list of open
      * sockets.
      */
     private AppContainer container;

	 
	 /**
	  * Stores the collaborators and opens both socket streams up front so later reads and replies
	  * need no further socket calls.
	  */
	 public STXTCPServer(Socket socket, Logger log, AppContainer container) {
	  this.socket = socket;
	  this.log = log;
	  this.container = container;
		try {
			is = this.socket.getInputStream();
            os = this.socket.getOutputStream();
		} 
		catch(Exception E) {
			log.error("Socket error:" + E.getMessage());
			System.out.println("Error: " + E.getMessage());
		}
	 }

	 /**
	  * Entry point of the client thread: it returns only after ReadCommand has seen the client go
	  * away or something has thrown.
	  */
	 public void run() {
	  try   {
		   ReadCommand();
	  }
	  catch (Throwable t)   {
		  // a failed session is logged and its socket closed and released
		  log.error("Client processing: " + t);
		  try { socket.close(); } catch (Exception E) {}
		  // Removing the socket from the container's list mirrors the normal shutdown at the end
		  // of ReadCommand, so the list is pruned on both the clean and the failing path.
		  container.getSockets().remove(socket);
	  }
	  System.err.println("Client processing finished");
	 }
	 

	 /**
	  * Sends one reply line for a command and records it on stdout, in the logger and in the
	  * communication log as the command and reply joined by a tab.
	  */
	 private void writeResponse(String cmd, String reply)   {
		 System.out.println("Reply: " + reply);
	     log.info("Reply: " + reply  );
	     // The communication log gets the reply before the line ending is added, so an empty reply
	     // is logged as the command followed by a bare tab.
	     container.getTcpCommLog().SaveTCPLog(cmd + '\t' + reply );
	     
	     // Every reply is terminated by CR LF, matching the CR that ends incoming commands; an
	     // empty reply therefore goes out as just CR LF, which serves as the acknowledgement for
	     // commands with nothing to report.
	     reply += "\r\n";
	     try   {
		         // getBytes uses the platform default charset. Write errors are logged and
		         // swallowed, so a waiting operation thread ends quietly if the client has already
		         // disconnected.
		         os.write(reply.getBytes());
		         os.flush();
		         }
	     catch(Exception E) {
		       log.error(E.getMessage());
	     }
	 }

	 /**
	  * Reads the client stream until it is exhausted, passing each complete command to
	  * ParseCommand in arrival order. A partly received command is kept in Command between reads.
	  */
	 private void ReadCommand() throws Throwable {
     	String Command = "";
        
         // The reader decodes bytes with the platform default charset, the same charset
         // writeResponse encodes with.
         BufferedReader in = 
                 new BufferedReader(new InputStreamReader(is));
         char  [] ReadBuffer;
         int EmptyCount;

         // a buffer that stays completely empty means the client has gone
         do
         {
              // A fresh array is allocated on every pass because its slots start as 0. Slots the
              // read did not fill are then recognised as empty instead of repeating characters
              // from the previous read.
              ReadBuffer = new char[1024];
              // The loop condition compares this count with the full buffer length of 1024.
              EmptyCount =0;
              // The return value is ignored. At end of stream nothing is written, so all 1024
              // slots stay 0 and the loop ends. A short read of, say, 14 characters leaves 1010
              // zeros and continues.
              in.read(ReadBuffer);
              for (int i = 0; i < ReadBuffer.length; i++)
              {
            	  int val = ReadBuffer[i];
            	  // Character 13 is CR. For "STX2Reset(D1)\r\n" the CR triggers parsing of
            	  // "STX2Reset(D1)", and the LF that follows is dropped by the next branch.
            	  if (val == 13)
            	  {
            		  System.out.println("Command: " + Command );
            		  // The raw command is logged before parsing, so malformed and unknown
            		  // commands are recorded too.
            		  container.getTcpLog().SaveTCPLog(Command);
            		  // Parsing runs synchronously on this thread, so an immediate reply is
            		  // written before any later character in the buffer is examined. Queued
            		  // operations return here at once and reply later from their own threads.
            		  ParseCommand(Command);
            		  Command = "";
            	  } else if (val != 0 && val != 10)	// the LF of a CR LF ending is skipped
            	  {
            		  Command += ReadBuffer[i];
            	  } else if (val == 0) EmptyCount++;
              }
              // a command not yet ended by CR waits for the rest in the next read
    	     
         }
         while (EmptyCount != ReadBuffer.length);
         
		 
		 // Reached only when a read yields no characters. Closing here and deregistering from the
		 // container ends the session normally.
		 try {
		   socket.close();
		   container.getSockets().remove(socket);
		 } catch (Exception E)
		 {
			 System.out.println("Error of Closing Client Socket " + E.getMessage());
	         log.error("Error of Closing Client Socket " + E.getMessage());
		 }
     }

     /**
      * Dispatches one command by its name prefix. Each branch validates its parameters, the device
      * and the device state in a fixed order and sends exactly one reply, either directly or
      * through a TCP helper thread; the Inventory branch alone sends its acknowledgement before
      * queuing work that sends no later reply.
      */
     private void ParseCommand(String CMD) {
         
        // Requires a "(" with a ")" somewhere after the first "(". A missing ")" gives -1, which
        // is less than any "(" index. "STX2Reset" and "STX2Reset)D1(" (")" at 9, "(" at 12) are
        // both answered E1.
        if ( (CMD.indexOf("(") == -1) || (CMD.indexOf(")") < CMD.indexOf("(")) )
        {
        	writeResponse(CMD, "E1");
        	return;
        }
        
    	// Every branch below extracts the text between the first "(" and the first ")". For
    	// "STX2Reset(D1)" that is "D1", passed either straight to FindDevice or split into
    	// parameters first.
    	String SRCDevId = "";
        // Prefix matching makes branch order matter. "STX2ActivateShaker(...)" also starts with
        // "STX2Activate" and is excluded here so that it reaches its own branch further down. Each
        // length check requires at least one character after the prefix, which keeps substring in
        // range.
        if( (CMD.length() > 12) && (CMD.substring(0, 12).equals("STX2Activate")) && !CMD.contains("STX2ActivateShaker")) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	// An unknown device ID gets E1, the same code as a malformed or unknown command.
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            // Activation is the one single-device command that is not gated on getIsInitialized,
            // since Initialize is what brings the device up.
            TCPInit(CMD, SRCDevice);
        	
        } else if( (CMD.length() > 9) && (CMD.substring(0, 9).equals("STX2Reset")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            // Most device commands reply E2 when the device has not been initialized yet.
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }
 	    	
         SRCDevice.Reset();
           	 writeResponse(CMD, "");
             
        } else if( (CMD.length() > 14) && (CMD.substring(0, 14).equals("STX2Deactivate")) && !CMD.contains("STX2DeactivateShaker")) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }
            SRCDevice.Deactivate();
           	 writeResponse(CMD, "");
             
        } else if( (CMD.length() > 21) && (CMD.substring(0, 21).equals("STX2ReadActualClimate")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

           	 // The device's climate reading is returned verbatim as the reply text.
           	 writeResponse(CMD, SRCDevice.ReadActualClimate());            
        	
        } else if( (CMD.length() > 19) && (CMD.substring(0, 19).equals("STX2WriteSetClimate")) ) {
        	String params = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	// String.split drops trailing empty fields, so "D1,37,90,5," yields four items and is
        	// rejected with E3 like any other wrong count. "D1,37.0,90,5,0" yields the five
        	// required items.
        	List<String> items = Arrays.asList(params.split(","));
        	if(items.size() != 5) { 
          	 writeResponse(CMD, "E3");
          	 return;
          }
        	// @Temp,Humid,CO2Perc,N2Perc
        	SRCDevId = items.get(0); 
        	// The fields are parsed before the device lookup, so a malformed number gets E3 even
        	// when the device ID is also unknown.
        	float Temp,Humid, N2Perc,CO2Perc;
        	try {
        	// Float.valueOf throws NumberFormatException for text such as "abc" or an empty field,
        	// which the catch turns into E3.
        	Temp = Float.valueOf(items.get(1));
        	Humid = Float.valueOf(items.get(2));
        	// Field 3 is the CO2 value and field 4 the N2 value, and they are passed to
        	// WriteSetClimate in that CO2-then-N2 order.
        	CO2Perc = Float.valueOf(items.get(3));
        	N2Perc = Float.valueOf(items.get(4));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }
        	
 	    	
         SRCDevice.WriteSetClimate(Temp, Humid, CO2Perc, N2Perc);
           	 writeResponse(CMD, "");        	
        	
        } else if( (CMD.length() > 18) && (CMD.substring(0, 18).equals("STX2ReadSetClimate")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            writeResponse(CMD, SRCDevice.ReadSetClimate());        	
            
        } else if( (CMD.length() > 18) && (CMD.substring(0, 18).equals("STX2ActivateShaker")) ) {
            	String params = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
            	// Expects exactly two fields, device ID and an integer speed, for example
            	// "D1,300".
            	List<String> items = Arrays.asList(params.split(","));
            	if(items.size() != 2) { 
              	 writeResponse(CMD, "E3");
              	 return;
              }
            	SRCDevId = items.get(0); 
            	int ShkSpeed;
            	try {
            		// Integer.valueOf rejects decimals such as "300.5" as well as non-numeric
            		// text, both answered E3.
            		ShkSpeed = Integer.valueOf(items.get(1));
            	} catch (Exception E) {
            		log.error(E.getMessage());
            		writeResponse(CMD, "E3");
            		return;
            	} 
            	STXDevice SRCDevice = FindDevice(SRCDevId);
                if( SRCDevice == null ) 
                {
               	 writeResponse(CMD, "E1");
                    return;
                }
                if( !SRCDevice.getIsInitialized() ) {
               	 writeResponse(CMD, "E2");
                    return;
                }
            	
     	    	
             SRCDevice.ActivateShaker(ShkSpeed);
               writeResponse(CMD, ""); 
        	
        } else if( (CMD.length() > 20) && (CMD.substring(0, 20).equals("STX2DeactivateShaker")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }
     	    	
             SRCDevice.DeactivateShaker();
             writeResponse(CMD, ""); 
        	
        } else if( (CMD.length() > 22) && (CMD.substring(0, 22).equals("STX2ReadSetShakerSpeed")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            writeResponse(CMD, SRCDevice.ReadSetShakerSpeed());        	
            
        } else if( (CMD.length() > 22) && (CMD.substring(0, 22).equals("STX2IsOperationRunning")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            // The boolean running state is sent as "1" or "0".
            if (SRCDevice.IsOperationRunning())
            	writeResponse(CMD, "1");
            else writeResponse(CMD, "0");        	
            
        } else if( (CMD.length() > 20) && (CMD.substring(0, 20).equals("STX2ReadUserDoorFlag")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            writeResponse(CMD, SRCDevice.ReadUserDoorFlag());        	
            
        } else if( (CMD.length() > 22) && (CMD.substring(0, 22).equals("STX2ReadShovelDetector")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            writeResponse(CMD, SRCDevice.ReadShovelDetector());        	
        	
        } else if( (CMD.length() > 28) && (CMD.substring(0, 28).equals("STX2ReadXferStationDetector1")) ) {
            SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }            
            
            writeResponse(CMD, SRCDevice.ReadXferStationDetector1());        	
            
        } else if( (CMD.length() > 28) && (CMD.substring(0, 28).equals("STX2ReadXferStationDetector2")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            writeResponse(CMD, SRCDevice.ReadXferStationDetector2());        	
            
        } else if( (CMD.length() > 12) && (CMD.substring(0, 12).equals("STX2BeeperOn")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            SRCDevice.BeeperOn();
            writeResponse(CMD, ""); 
        	
        } else if( (CMD.length() > 13) && (CMD.substring(0, 13).equals("STX2BeeperOff")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            SRCDevice.BeeperOff();
            writeResponse(CMD, ""); 
        	
        } else if( (CMD.length() > 13) && (CMD.substring(0, 13).equals("STX2SoftReset")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            SRCDevice.SoftReset();
            writeResponse(CMD, ""); 
        	
        } else if( (CMD.length() > 17) && (CMD.substring(0, 17).equals("STX2ReadErrorCode")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            // The numeric error code is sent as its decimal text via String.valueOf.
            writeResponse(CMD, String.valueOf(SRCDevice.ReadErrorCode()));        	
        	
        } else if( (CMD.length() > 10) && (CMD.substring(0, 10).equals("STX2SwapIn")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }
            
    	    // No reply is sent here; the SwapIn helper thread answers once the queued operation is
    	    // Done.
    	    TCPSwapIn(CMD, SRCDevice);

        } else if( (CMD.length() > 11) && (CMD.substring(0, 11).equals("STX2SwapOut")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }
    	    
    	    TCPSwapOut(CMD, SRCDevice);

        } else if( (CMD.length() > 8) && (CMD.substring(0, 8).equals("STX2Lock")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            // The result of Lock is sent back as text via String.valueOf, whereas Unlock below
            // replies with an empty line.
            writeResponse(CMD, String.valueOf(SRCDevice.Lock()));        	
        	
        } else if( (CMD.length() > 10) && (CMD.substring(0, 10).equals("STX2Unlock")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            SRCDevice.Unlock();
            writeResponse(CMD, "");         	
        	
        } else if( (CMD.length() > 17) && (CMD.substring(0, 17).equals("STX2AbandonAccess")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            SRCDevice.AbandonAccess();
            writeResponse(CMD, "");         	
        	
        } else if( (CMD.length() > 18) && (CMD.substring(0, 18).equals("STX2ContinueAccess")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            SRCDevice.ContinueAccess();
            writeResponse(CMD, "");         	
        	
        } else if( (CMD.length() > 16) && (CMD.substring(0, 16).equals("STX2GetSysStatus")) ) {
        	
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            writeResponse(CMD, SRCDevice.GetSysStatus());         	
        	
        } else if( (CMD.length() > 16) && (CMD.substring(0, 16).equals("STX2ManualAccess")) ) {
        	// Expects exactly two fields: device ID and an integer cassette number.
        	String params = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	List<String> items = Arrays.asList(params.split(","));
        	if(items.size() != 2) { 
          	 writeResponse(CMD, "E3");
          	 return;
          }
        	SRCDevId = items.get(0); 
        	int cassette;
        	try {
        		cassette = Integer.valueOf(items.get(1));
        	} catch (Exception E) {
        		// A bad cassette value is logged at info level before the E3 reply.
        		log.info(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 

            STXDevice SRCDevice = FindDevice(SRCDevId);
                if( SRCDevice == null ) 
                {
               	 writeResponse(CMD, "E1");
                    return;
                }
                if( !SRCDevice.getIsInitialized() ) {
               	 writeResponse(CMD, "E2");
                    return;
                }
        	
    	    // The reply comes later from the ManualAccess helper thread.
    	    TCPManualAccess(CMD, SRCDevice, cassette);

        } else if( (CMD.length() > 32) && (CMD.substring(0, 32).equals("STX2ReadBarcodeAtTransferStation")) ) {
        	SRCDevId = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	STXDevice SRCDevice = FindDevice(SRCDevId);
            if( SRCDevice == null ) 
            {
           	 writeResponse(CMD, "E1");
                return;
            }
            if( !SRCDevice.getIsInitialized() ) {
           	 writeResponse(CMD, "E2");
                return;
            }

            TCPReadBarcodeAtTransfer(CMD, SRCDevice); 	

        } else if( (CMD.length() > 22) && (CMD.substring(0, 22).equals("STX2ServiceReadBarcode")) ) {
        	// Expects three fields: device ID, cassette and level, for example "D1,2,5".
        	String params = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	List<String> items = Arrays.asList(params.split(","));
        	if(items.size() != 3) { 
          	 writeResponse(CMD, "E3");
          	 return;
          }
        	SRCDevId = items.get(0); 
        	int cassette;
        	try {
        		cassette = Integer.valueOf(items.get(1));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 
        	int level;
        	try {
        		level = Integer.valueOf(items.get(2));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 

            STXDevice SRCDevice = FindDevice(SRCDevId);
                if( SRCDevice == null ) 
                {
               	 writeResponse(CMD, "E1");
                    return;
                }
                if( !SRCDevice.getIsInitialized() ) {
               	 writeResponse(CMD, "E2");
                    return;
                }

                // Cassette and level go unchecked into the ReadBarcode command; the reply comes
                // from the helper thread.
                TCPReadBarcode(CMD, SRCDevice, cassette, level); 	

            
        } else if( (CMD.length() > 13) && (CMD.substring(0, 13).equals("STX2Inventory")) ) {
        	String params = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	// Expects device ID, file name and two flags, for example "D1,inv.txt,1,0". A comma
        	// inside the file name would change the field count and give E3.
        	List<String> items = Arrays.asList(params.split(","));
        	if(items.size() != 4) { 
          	 writeResponse(CMD, "E3");
          	 return;
          }
        	SRCDevId = items.get(0); 
        	String FileName;
        	try {
        		FileName = items.get(1);
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 
        	boolean isPP;
        	try {
        		// Only the exact text "1" sets the flag; "0", "true" or any other value leaves it
        		// false.
        		if(items.get(2).equals("1"))
        			isPP = true;
        		else isPP = false;
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 

        	boolean isBCR;
        	try {
        		if(items.get(3).equals("1"))
        			isBCR = true;
        		else isBCR = false;
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 

            STXDevice SRCDevice = FindDevice(SRCDevId);
                if( SRCDevice == null ) 
                {
               	 writeResponse(CMD, "E1");
                    return;
                }
                // The checks run in the order initialized, busy, error status, ready, so a device
                // that is both busy and in error reports -2.
                if( !SRCDevice.getIsInitialized() ) {
               	 writeResponse(CMD, "-1");
                    return;
                }
                if( SRCDevice.IsOperationRunning()) {
                	 writeResponse(CMD, "-2");
                     return;
                }
                if( SRCDevice.getIsErrorStatus()) {
               	 writeResponse(CMD, "-4");
                    return;
                }
                if(!SRCDevice.IsReady()) {
                	 writeResponse(CMD, "-3");
                     return;
                }
                // The acceptance reply is sent before the inventory is queued, and TCPInventory
                // sends nothing further, so the client is not told when the inventory finishes.
                writeResponse(CMD, "1");
                TCPInventory(SRCDevice, FileName, isPP, isBCR);
        	
        } else if( (CMD.length() > 13) && (CMD.substring(0, 13).equals("STX2LoadPlate")) ) {
        	// Same three-field layout as the service barcode read: device ID, cassette, level.
        	String params = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	List<String> items = Arrays.asList(params.split(","));
        	if(items.size() != 3) { 
          	 writeResponse(CMD, "E3");
          	 return;
          }
        	SRCDevId = items.get(0); 
        	int cassette;
        	try {
        		cassette = Integer.valueOf(items.get(1));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 
        	int level;
        	try {
        		level = Integer.valueOf(items.get(2));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 

            STXDevice SRCDevice = FindDevice(SRCDevId);
                if( SRCDevice == null ) 
                {
               	 writeResponse(CMD, "E1");
                    return;
                }
                if( !SRCDevice.getIsInitialized() ) {
               	 writeResponse(CMD, "E2");
                    return;
                }

                TCPLoadPlate(CMD, SRCDevice, cassette, level);

        } else if( (CMD.length() > 15) && (CMD.substring(0, 15).equals("STX2UnloadPlate")) ) {
        	// Same three-field layout as LoadPlate; the reply comes from the UnloadPlate helper
        	// thread.
        	String params = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	List<String> items = Arrays.asList(params.split(","));
        	if(items.size() != 3) { 
          	 writeResponse(CMD, "E3");
          	 return;
          }
        	SRCDevId = items.get(0); 
        	int cassette;
        	try {
        		cassette = Integer.valueOf(items.get(1));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 
        	int level;
        	try {
        		level = Integer.valueOf(items.get(2));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "E3");
        		return;
        	} 

            STXDevice SRCDevice = FindDevice(SRCDevId);
                if( SRCDevice == null ) 
                {
               	 writeResponse(CMD, "E1");
                    return;
                }
                if( !SRCDevice.getIsInitialized() ) {
               	 writeResponse(CMD, "E2");
                    return;
                }

                TCPUnloadPlate(CMD, SRCDevice, cassette, level);
        	
        } else if( (CMD.length() > 20) && (CMD.substring(0, 20).equals("STX2ServiceMovePlate")) ) {
        	String params = CMD.substring(CMD.indexOf("(") + 1, CMD.indexOf(")"));
        	List<String> items = Arrays.asList(params.split(","));
        	// A wrong field count still gets E3, while any non-integer field after that gets -2.
        	if(items.size() != 12) { 
          	 writeResponse(CMD, "E3");
          	 return;
          }
        	SRCDevId = items.get(0); 
        	int SrcPos;
        	try {
        		SrcPos = Integer.valueOf(items.get(1));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "-2");
        		return;
        	} 

        	int SrcCassette;
        	try {
        		SrcCassette = Integer.valueOf(items.get(2));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "-2");
        		return;
        	} 
        	
        	int SrcLevel;
        	try {
        		SrcLevel = Integer.valueOf(items.get(3));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "-2");
        		return;
        	} 

            int TransSrcSlot;
        	try {
        		TransSrcSlot = Integer.valueOf(items.get(4));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "-2");
        		return;
        	} 
        	
        	int SrcPlType;
        	try {
        		SrcPlType = Integer.valueOf(items.get(5));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "-2");
        		return;
        	} 

        	// The target device ID is taken as text and only checked by FindDevice below.
        	String TrgDevId  = items.get(6);
        	
        	int TrgPos;
        	try {
        		TrgPos = Integer.valueOf(items.get(7));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "-2");
        		return;
        	} 

        	int TrgCassette;
        	try {
        		TrgCassette = Integer.valueOf(items.get(8));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "-2");
        		return;
        	} 

        	int TrgLevel;
        	try {
        		TrgLevel = Integer.valueOf(items.get(9));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "-2");
        		return;
        	} 
        	
            int TransTrgSlot;
        	try {
        		TransTrgSlot = Integer.valueOf(items.get(10));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "-2");
        		return;
        	} 

            int TrgPlType;
        	try {
        		TrgPlType= Integer.valueOf(items.get(11));
        	} catch (Exception E) {
        		log.error(E.getMessage());
        		writeResponse(CMD, "-2");
        		return;
        	} 

            // Both devices are checked for existence (-4) and initialization (-3) before either is
            // checked for a running operation (-1), so an unknown target is reported even when the
            // source is busy.
            STXDevice SRCDevice = FindDevice(SRCDevId);
                if( SRCDevice == null ) 
                {
               	 writeResponse(CMD, "-4");
                    return;
                }
                if( !SRCDevice.getIsInitialized() ) {
               	 writeResponse(CMD, "-3");
                    return;
                }
            STXDevice TRGDevice = FindDevice(TrgDevId);
                if( TRGDevice == null ) 
                {
               	 writeResponse(CMD, "-4");
                    return;
                }
                if( !TRGDevice.getIsInitialized() ) {
               	 writeResponse(CMD, "-3");
                    return;
                }
                
                if( SRCDevice.IsOperationRunning()) 
                { 
               	 writeResponse(CMD, "-1");
                    return;
                }

                if( TRGDevice.IsOperationRunning()) { 
                	writeResponse(CMD, "-1");
                 return;
             }
                
        	// Position and range checks happen inside TCPServiceMovePlate, after the device checks
        	// above.
        	TCPServiceMovePlate(CMD, SRCDevice,SrcPos,SrcCassette,SrcLevel, TransSrcSlot, SrcPlType, TRGDevice,
       	    TrgPos,TrgCassette,TrgLevel,TransTrgSlot,TrgPlType);
        	
        	
        } else  { 
        	// Any command whose name matches none of the prefixes above gets E1.
        	writeResponse(CMD, "E1");
        }         
    }
    
    /**
     * Searches every device of every STX system for an exact, case-sensitive ID match and returns
     * null when none matches. The break leaves only the inner loop, so the search continues
     * through later systems and a later system holding the same ID overrides an earlier match.
     */
    private STXDevice FindDevice(String DeviceId)
    {
        STXDevice dev = null;
        for (int i = 0; i < container.getSTXSystems().size(); i++) 
        	for (int j = 0; j < container.getSTXSystems().get(i).getDevices().size(); j++) 
        		if (container.getSTXSystems().get(i).getDevices().get(j).getID().equals(DeviceId))
        		{
        			dev = container.getSTXSystems().get(i).getDevices().get(j);
        			break;
        		}
        
        return dev;
    }
    
    /**
     * Builds the Initialize command now but queues it from a new thread, so ParseCommand returns
     * at once and the client keeps sending while the device initializes.
     */
    private void TCPInit(String CMD, STXDevice Device) {
		
		Initialize init = new Initialize(Device, log);
	    
	    Thread sys_thr = 
	       new Thread(new Runnable()  {
	        public void run()  {	        	
        		container.getOperationsLine().AddCommand(init);
        		// Polls every 10 ms until the operations line marks the command Done. An
        		// interrupted sleep is swallowed and polling simply continues.
        		while (init.getStatus() != STATUS.Done)
        			try   {
        		      Thread.sleep(10L);
        			}
        			catch(Exception E) {}

    		// The reply is written from this thread, so replies to long operations can arrive
    		// after replies to commands sent later.
    		writeResponse(CMD, init.getReply());
	        }
	     });
	    
	    sys_thr.start();
	 }
	
	
    /**
     * Same queue, wait and reply pattern as TCPInit, for a SwapIn command.
     */
    private void TCPSwapIn(String CMD, STXDevice Device) {
		
		SwapIn swapin = new SwapIn(Device, log);
	    
	    Thread sys_thr = 
	       new Thread(new Runnable()  {
	        public void run()  {	        	
        		container.getOperationsLine().AddCommand(swapin);
        		while (swapin.getStatus() != STATUS.Done)
        			try   {
        		      Thread.sleep(10L);
        			}
        			catch(Exception E) {}

    		writeResponse(CMD, swapin.getReply());
	        }
	     });
	    
	    sys_thr.start();
	 }
	
    /**
     * Same queue, wait and reply pattern as TCPInit, for a SwapOut command.
     */
    private void TCPSwapOut(String CMD, STXDevice Device) {
		
		SwapOut swapout = new SwapOut(Device, log);
	    
	    Thread sys_thr = 
	       new Thread(new Runnable()  {
	        public void run()  {	        	
        		container.getOperationsLine().AddCommand(swapout);
        		while (swapout.getStatus() != STATUS.Done)
        			try   {
        		      Thread.sleep(10L);
        			}
        			catch(Exception E) {}

    		writeResponse(CMD, swapout.getReply());
	        }
	     });
	    
	    sys_thr.start();
	 }

    /**
     * Same pattern as TCPInit; ManualAccess is built without the logger, and its reply is
     * converted with String.valueOf before sending.
     */
    private void TCPManualAccess(String CMD, STXDevice Device, int cassette) {
		
		ManualAccess manualAccess = new ManualAccess(Device, cassette);
	    
	    Thread sys_thr = 
	       new Thread(new Runnable()  {
	        public void run()  {	        	
        		container.getOperationsLine().AddCommand(manualAccess);
        		while (manualAccess.getStatus() != STATUS.Done)
        			try   {
        		      Thread.sleep(10L);
        			}
        			catch(Exception E) {}

    		writeResponse(CMD, String.valueOf(manualAccess.getReply()));
	        }
	     });
	    
	    sys_thr.start();
	 }

    /**
     * Same queue, wait and reply pattern, for a barcode read at a given cassette and level.
     */
    private void TCPReadBarcode(String CMD, STXDevice Device, int cassette, int level) {
		
		ReadBarcode readBarcode = new ReadBarcode(Device, cassette, level, log);
	    
	    Thread sys_thr = 
	       new Thread(new Runnable()  {
	        public void run()  {	        	
        		container.getOperationsLine().AddCommand(readBarcode);
        		while (readBarcode.getStatus() != STATUS.Done)
        			try   {
        		      Thread.sleep(10L);
        			}
        			catch(Exception E) {}

    		writeResponse(CMD, readBarcode.getReply());
	        }
	     });
	    
	    sys_thr.start();
	 }
	
    /**
     * Same queue, wait and reply pattern, for loading a plate into a given cassette and level.
     */
    private void TCPLoadPlate(String CMD, STXDevice Device, int cassette, int level) {
		
		LoadPlate loadPlate = new LoadPlate(Device, cassette, level, log);
	    
	    Thread sys_thr = 
	       new Thread(new Runnable()  {
	        public void run()  {	        	
        		container.getOperationsLine().AddCommand(loadPlate);
        		while (loadPlate.getStatus() != STATUS.Done)
        			try   {
        		      Thread.sleep(10L);
        			}
        			catch(Exception E) {}

    		writeResponse(CMD, loadPlate.getReply());
	        }
	     });
	    
	    sys_thr.start();
	 }
	
    /**
     * Same queue, wait and reply pattern, for unloading a plate from a given cassette and level.
     */
    private void TCPUnloadPlate(String CMD, STXDevice Device, int cassette, int level) {
		
		UnloadPlate unloadPlate = new UnloadPlate(Device, cassette, level, log);
	    
	    Thread sys_thr = 
	       new Thread(new Runnable()  {
	        public void run()  {	        	
        		container.getOperationsLine().AddCommand(unloadPlate);
        		while (unloadPlate.getStatus() != STATUS.Done)
        			try   {
        		      Thread.sleep(10L);
        			}
        			catch(Exception E) {}

    		writeResponse(CMD, unloadPlate.getReply());
	        }
	     });
	    
	    sys_thr.start();
	 }
	
    
    /**
     * Screens the source and target positions, then queues a MovePlate for the remaining cases.
     * Only positions, cassettes and levels reach MovePlate; the transfer slots and plate types are
     * accepted but not passed on.
     */
    private void TCPServiceMovePlate(String CMD, STXDevice SRCDevice, int SrcPos, int SrcCassette,
    	int SrcLevel, int TransSrcSlot, int SrcPlType, STXDevice TRGDevice,
       	int TrgPos, int TrgCassette, int TrgLevel, int TransTrgSlot, int TrgPlType) {

    	// Position 4 or 5 on either side is answered "1" at once without queuing a move. Because
    	// these checks come first, SrcPos 4 with TrgPos 0 still gets "1" rather than -9.
    	if ((SrcPos == 4) || (TrgPos == 4))
    	{
       	 	writeResponse(CMD, "1");
            return;
    	}

    	if ((SrcPos == 5) || (TrgPos == 5))
    	{
       	 	writeResponse(CMD, "1");
            return;
    	}

    	// A source position of 0 or above 5 gets -8. Example: SrcPos 7, TrgPos 2 gives -8.
    	if ((SrcPos == 0) || (SrcPos > 5))
    	{
       	 	writeResponse(CMD, "-8");
            return;
    	}
    	
    	// Checked only after the source position, so SrcPos 0 with TrgPos 9 reports -8, not -9.
    	if ((TrgPos == 0) || (TrgPos > 5))
    	{
       	 	writeResponse(CMD, "-9");
            return;
    	}


    // Reached with both positions in 1 to 3 under the checks above, or negative, since negatives
    // pass those checks.
    MovePlate moveplate = new MovePlate(SRCDevice, SrcPos, SrcCassette, SrcLevel,
    		TRGDevice, TrgPos, TrgCassette, TrgLevel, log);
    
    Thread sys_thr = 
       new Thread(new Runnable()  {
        public void run()  {	        	
        	// As in the other helpers, the thread queues the move and polls its status every 10 ms
        	// before replying with the command's own reply.
        	container.getOperationsLine().AddCommand(moveplate);
        	while (moveplate.getStatus() != STATUS.Done)
        		try   {
        		      Thread.sleep(10L);
        		}
        		catch(Exception E) {}

    	writeResponse(CMD, moveplate.getReply());
        }
     });
    
    sys_thr.start();
    

 }

    /**
     * Same queue, wait and reply pattern, for a barcode read at the transfer station.
     */
    private void TCPReadBarcodeAtTransfer(String CMD, STXDevice Device) {
		
		ReadBarcodeAtTransfer readBarcode = new ReadBarcodeAtTransfer(Device, log);
	    
	    Thread sys_thr = 
	       new Thread(new Runnable()  {
	        public void run()  {	        	
        		container.getOperationsLine().AddCommand(readBarcode);
        		while (readBarcode.getStatus() != STATUS.Done)
        			try   {
        		      Thread.sleep(10L);
        			}
        			catch(Exception E) {}

    		writeResponse(CMD, readBarcode.getReply());
	        }
	     });
	    
	    sys_thr.start();
	 }
	
    /**
     * Queues the inventory on a new thread without waiting for it. The client has already received
     * "1" from ParseCommand, and no reply is written when the inventory ends.
     */
    private void TCPInventory(STXDevice Device, String FileName, boolean PP, boolean BCR) {
		
		Inventory inventory = new Inventory(Device, FileName, PP, BCR, log);
	    
	    Thread sys_thr = 
	       new Thread(new Runnable()  {
	        public void run()  {
	        	
        		container.getOperationsLine().AddCommand(inventory);
	        }
	     });
	    
	    sys_thr.start();
	 }

}
