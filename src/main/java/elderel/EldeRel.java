/*
 * Reads an XML driver configuration, builds the STX system and its devices from it, starts the
 * scheduler, then opens a database connection and serves TCP clients on the configured port.
 * ReadConfigFile must run first, because it fills the database settings, port, log paths and the
 * current system that Init and run then use, and it reads the device files that attach devices to
 * that system. Init connects the database and calls run, which accepts clients on a background
 * thread and gives each socket to an STXTCPServer thread along with the shared container; stop
 * ends that loop and closes every socket. The table rows and tree branches collected while reading
 * feed the JavaFX view. jdriver must be set before run or stop, since both set its button caption.
 */
package elderel;

import com.galmefen.cassettesconfig.Cassette;
import com.galmefen.cassettesconfig.CassettesConfiguration;
import com.galmefen.config.ObjectFactory;
import com.galmefen.config.Parameter;
import com.galmefen.config.ParameterGroup;
import com.galmefen.config.Parameters;
import com.galmefen.db.DBDM;
import com.galmefen.driver.JSTXDriver;
import com.galmefen.hardware.STXDevice;
import com.galmefen.hardware.STXSystem;
import com.galmefen.logging.TCPCommLog;
import com.galmefen.logging.TCPLog;
import com.galmefen.scheduler.OperationsLine;
import com.galmefen.tcp.STXTCPServer;
import com.galmefen.utils.CassetteConfTable;
import com.galmefen.utils.ParameterConfig;
import com.galmefen.utils.TableRecords;
import com.galmefen.utils.TreeBranches;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

import org.apache.logging.log4j.Logger;

public class EldeRel {
	
	private Logger                  log;   //Log
	
	/**
	 * Static, so every EldeRel instance registers its systems, logs and sockets in the same
	 * container.
	 */
	static AppContainer container = new AppContainer();
	/**
	 * Both are set from the DataBase group in ReadConfigFile and stay null when no such parameters
	 * appear; Init passes them to DBDM as they are.
	 */
	private String DB_DRIVER;
	private String DB_URL;
	/**
	 * The last System ID read. It starts empty, so the console line and the "System ID" table row
	 * show nothing when no ID is configured.
	 */
	private String SysId = "";
	/**
	 * The system created for the last ID parameter. Devices, the database manager and the
	 * scheduler are attached to it. It stays null until ReadConfigFile finds an ID.
	 */
	private STXSystem      STXSys = null;    
	private DBDM           DM     = null;
	private OperationsLine OL;
	private List<TreeBranches> MainTreeBranchesList;  
	/**
	 * Zero until the TCPServer group sets it; a ServerSocket built on port 0 binds to any free
	 * port.
	 */
	private int                port = 0;
	/**
	 * Created by the accept thread in run and closed by stop. stop checks it for null because run
	 * may never have been called.
	 */
	private ServerSocket serverSocket = null;	
	/**
	 * Volatile because the accept thread writes it while the calling thread reads it in run and
	 * writes it in stop.
	 */
	private volatile boolean IsRun  = false;	                         // This is flag for run STX. if true then STX Server is running	
	private JSTXDriver     jdriver; 	                             // JavaFX GUI Control	
	/**
	 * Log folders taken from the Logging group. They stay empty strings when a parameter is
	 * absent, and they are shown as rows in the driver table.
	 */
	private String LogLowLevelPath = "";
	private String LogHighLevelPath = "";
	private String LogTCPPath = "";
	private String LogDeviceErrors = "";
	
	private TCPLog          tcpLog;
	private TCPCommLog      tcpCommLog;
	
	private ObservableList<TableRecords> DriverTableData;  // Data for JavaFX Table 
	
	public ObservableList<TableRecords> getDriverTableData() {
		return DriverTableData;
	}
	
	public List<TreeBranches> getMainTreeBranches() {
		return MainTreeBranchesList;
	}
	
	public STXSystem     getSTXSys()  {return this.STXSys;}
	public boolean       isIsRun()    { return IsRun; }
	
	public void setJdriver(JSTXDriver jdriver) {
		this.jdriver = jdriver;
	}
	

	
	/**
	 * Creates the two TCP logs over the given logger and registers them in the static container,
	 * replacing any logs an earlier instance put there. The table data and the tree list start
	 * empty and are filled by ReadConfigFile.
	 */
	public EldeRel(Logger log) {
		this.tcpLog = new TCPLog(log);		
		this.tcpCommLog = new TCPCommLog(log);
		container.setTcpCommLog(tcpCommLog);
		container.setTcpLog(tcpLog);
		DriverTableData = FXCollections.observableArrayList();
		MainTreeBranchesList = new ArrayList<TreeBranches>();
		this.log = log;
		
		
	}
	//================================================================================
	//================================================================================
	public  void ReadConfigFile(String PathToConf) {
	      
	       // Unmarshals the main file and acts on each top-level group by name: System, DataBase,
	       // TCPServer and Logging. Groups with any other name are ignored. Any exception, such as
	       // an unreadable file or a non-numeric port, ends the reading at that point and is only
	       // printed and logged; the scheduler below is still created with whatever was read so
	       // far.
	       try
	       {
	              JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
	 
	              // create an Unmarshaller
	              Unmarshaller u = jc.createUnmarshaller();
	 
	              // Get Class structure Parameters.class from XML file
	              File f = new File(PathToConf);
 	              Parameters params = (Parameters) u.unmarshal(f);
 	              
 	              	             // looking for System parameters 
 	             for (int sys_i=0; sys_i<params.getParameterGroup().size(); sys_i++){
	 	                     	                     
	                     // Group order matters. The LowLevel log path is pushed only to devices
	                     // that are already attached, so a Logging group placed before the System
	                     // group does not set that path on these devices.
	                     if (params.getParameterGroup().get(sys_i).getName().equals("System")) {
	                            TreeBranches sysBranches = new TreeBranches("System");
	                            for (int sys_p=0; sys_p<params.getParameterGroup().get(sys_i).getParameter().size(); sys_p++){
	   	                           // STXSys is assigned only here, and device reading attaches
	   	                           // devices to it, so the devices are read after all System
	   	                           // parameters. Each ID parameter adds another system, and STXSys
	   	                           // keeps the last one.
	   	                           if (params.getParameterGroup().get(sys_i).getParameter().get(sys_p).getName().equals("ID")) {
 	                     	             SysId =  params.getParameterGroup().get(sys_i).getParameter().get(sys_p).getValue();
 	                     	             log.info("Sytem ID=" + SysId);
	                                     STXSys = new STXSystem(SysId);
	                                     // Registered in the shared container, so the TCP server
	                                     // threads and the Logging step below can reach the system
	                                     // and its devices.
	                                     container.getSTXSystems().add(STXSys);
	                                     sysBranches.addChildren("ID: \t"+SysId);
	                                     this.MainTreeBranchesList.add(sysBranches);
	                                   }
	                            }
                                    	 
	                                     // look for Devices Parameter Groups
	                                     for (int sys_pg=0; sys_pg<params.getParameterGroup().get(sys_i).getParameterGroup().size(); sys_pg++){
	                                           // This scan follows the System parameter loop, so
	                                           // the Devices config files are read once.
	                                           if (params.getParameterGroup().get(sys_i).getParameterGroup().get(sys_pg).getName().equals("Devices")){
	                                               //look for parameters within Devices Group
	                                        	   for (int dev_p=0; dev_p<params.getParameterGroup().get(sys_i).getParameterGroup().get(sys_pg).getParameter().size(); dev_p++) 	{ 
	                                                     // Each ConfigFile parameter reads one device file.
	                                                     // Every device it defines joins the current STXSys,
	                                                     // so several files add their devices to the same
	                                                     // system.
	                                                     if (params.getParameterGroup().get(sys_i).getParameterGroup().get(sys_pg).getParameter().get(dev_p).getName().equals("ConfigFile")){	                                                        
	                                                    	  log.info("Read Device Config File: " + params.getParameterGroup().get(sys_i).getParameterGroup().get(sys_pg).getParameter().get(dev_p).getValue()  );
	                                                    	  // Read Devices Configuration File	                                                           	                                                        	  
	                                                    	  ReadDeviceConfFile(params.getParameterGroup().get(sys_i).getParameterGroup().get(sys_pg).getParameter().get(dev_p).getValue());
	                                                }
	                                              }
	                                           }
	                                   }
	                                  
	                     }
	                     else if (params.getParameterGroup().get(sys_i).getName().equals("DataBase")){
	                    	// Only Driver and URL are taken. A repeated name overwrites the
	                    	// earlier value, so the last one wins.
	                    	ParameterGroup GroupDataBase = params.getParameterGroup().get(sys_i); 
	                    	for( int db_pg=0; db_pg<GroupDataBase.getParameter().size(); db_pg++)
	                    	{
	                    		Parameter ParamDB = GroupDataBase.getParameter().get(db_pg);  
	                    		if (ParamDB.getName().equals("Driver"))
	                    		{ 
	                    			log.info("Database Driver: " + ParamDB.getValue());
	                    			this.DB_DRIVER = ParamDB.getValue();
	                    		}
	                    		else if (ParamDB.getName().equals("URL"))
	                    		{
	                    			log.info("Database URL: " + ParamDB.getValue());
	                    			this.DB_URL = ParamDB.getValue();
	                    		}
	                    	}
	                     }
	                     else if (params.getParameterGroup().get(sys_i).getName().equals("TCPServer")){
		                    	ParameterGroup GroupTCPServer = params.getParameterGroup().get(sys_i); 
		                    	TreeBranches tcpBranches = new TreeBranches("TCP");
		                    	 for( int db_pg=0; db_pg<GroupTCPServer.getParameter().size(); db_pg++)
		                    	{
		                    		Parameter ParamTCPServer = GroupTCPServer.getParameter().get(db_pg);  
		                    		if (ParamTCPServer.getName().equals("port"))
		                    		{ 
		                    			log.info("TCP Server Port: " + ParamTCPServer.getValue());
		                    			// Integer.valueOf throws on a non-numeric value, and the
		                    			// outer catch then ends the whole read. For example,
		                    			// "5000" sets port 5000 and adds the child "Port: 5000".
		                    			this.port = Integer.valueOf(ParamTCPServer.getValue());
		                    			tcpBranches.addChildren("Port: \t\t"+String.valueOf(this.port));
		                    		}
		                    		
		                    	}
		                    	 // The TCP branch is added even when no port parameter appears,
		                    	 // and then it has no children.
		                    	 this.MainTreeBranchesList.add(tcpBranches);
		                    	 
	              }
	              else if (params.getParameterGroup().get(sys_i).getName().equals("Logging")) {
	            	  
	            	  TreeBranches loggingBranches = new TreeBranches("Logging");
	            	  ParameterGroup GroupLogging = params.getParameterGroup().get(sys_i); 
                  	  for( int lg=0; lg<GroupLogging.getParameter().size(); lg++)
                  	  {
                  		Parameter ParamLogging = GroupLogging.getParameter().get(lg);  
	                    	
	                    	// Only devices already attached to systems in the container get this
	                    	// path. Devices read after this group do not receive it from here.
	                    	if (ParamLogging.getName().equals("LowLevel")) { 
	                    		LogLowLevelPath = ParamLogging.getValue();
	                    		log.info("Log Low Level Path: " + this.LogLowLevelPath);
	                    		loggingBranches.addChildren("LowLevel: \t" + LogLowLevelPath);
	                    		//set devices log low level path
	                    		for (STXSystem sys : container.getSTXSystems()) {
	                    			for (STXDevice dev : sys.getDevices()) 
	                    				dev.setLogLowLevelPath(this.LogLowLevelPath);
	                    		}
	                    	}
	                    	else if (ParamLogging.getName().equals("HighLevel") )
	                    	{	                    		
	                    		LogHighLevelPath = ParamLogging.getValue();
	                    		log.info("Log High Level Path: " + this.LogHighLevelPath);
	                    		// The HighLevel folder goes to the communication log and the TCP
	                    		// folder below goes to the TCP log. Both objects are the ones
	                    		// registered in the container, so the server threads write into
	                    		// these folders.
	                    		this.tcpCommLog.setTCPLogFolder(LogHighLevelPath);
	                    		loggingBranches.addChildren("HighLevel: \t" + LogHighLevelPath);
	                    		
	                    	}else if (ParamLogging.getName().equals("TCP")) {
	                    		LogTCPPath = ParamLogging.getValue();
	                    		log.info("TCP Log Level Path: " + this.LogTCPPath);
	                    		this.tcpLog.setTCPLogFolder(LogTCPPath);
	                    		loggingBranches.addChildren("TCP: \t\t" + LogTCPPath);
	                    	
	                    	}else if (ParamLogging.getName().equals("DevicesErrors")) {
	                    		// Only stored and shown here; nothing in this method passes the
	                    		// devices-error path on to a device.
	                    		LogDeviceErrors = ParamLogging.getValue();
	                    		log.info("Device Error: " + this.LogDeviceErrors);
	                    		loggingBranches.addChildren("DevicesErrors: \t" + LogDeviceErrors);
	                    		
	                    	}
                  	  }
	                    	
                  // One Logging branch is added for each Logging group, after all of that group's
                  // parameters.
                  this.MainTreeBranchesList.add(loggingBranches);
            		
	              }
	              
	      }//end for sys_i
	              System.out.println("SysId: " + SysId);
	                   
	              // The rows are built once, after every group has been read, so they show the
	              // final values: port 0 and empty paths when these were never set. None are added
	              // when reading throws, because the rows sit inside the try.
	              TableRecords newRec = new TableRecords("TCP","");
	              this.DriverTableData.add(newRec);
	              newRec = new TableRecords("Port",String.valueOf(port));
	              this.DriverTableData.add(newRec);
	              newRec = new TableRecords("Logging","");
	              this.DriverTableData.add(newRec);
	              newRec = new TableRecords("Low",LogLowLevelPath);
	              this.DriverTableData.add(newRec);
	              newRec = new TableRecords("High",LogHighLevelPath);
	              this.DriverTableData.add(newRec);
	              newRec = new TableRecords("TCP",LogTCPPath);
	              this.DriverTableData.add(newRec);
	              newRec = new TableRecords("Errors",LogDeviceErrors);
	              this.DriverTableData.add(newRec);
	              newRec = new TableRecords("System ID",SysId);
	              this.DriverTableData.add(newRec);
	       }       		  
	       catch(Exception E){
			   System.out.println(E.getMessage());
			   log.error(E.getMessage());
		   }	   
		   // Start Scheduler
	       OL = new OperationsLine(this.STXSys, this.log);  
	       // This runs after the try, so a scheduler is built and started even when the file
	       // failed to load, and it then gets a null STXSys. The container receives the scheduler
	       // either way.
	       OL.RunScheduler();
	       if (this.STXSys != null)	// no system when the file could not be read
	    	   this.STXSys.setOperationsLine(OL);
	       container.setOperationsLine(OL);
}
	//================================================================================
	public void Init(){		 
		
		// Needs ReadConfigFile first, since it uses the stored driver and URL and attaches the
		// database manager to STXSys. Connect and Run come before run(), so the TCP server starts
		// only when those calls return without an exception. Any exception here, including one
		// from a null STXSys, prints a message and leaves the server stopped.
		try
	       {
			    DM = new DBDM(DB_DRIVER, DB_URL);
			    DM.Connect();
			    DM.Run();
			    STXSys.setDM(DM);
			    run();
	       }       		  
	       catch(Exception E){
			   System.out.println("ERROR: Create KIWI Database connection - " + E.getMessage());
		   }
	}
	
	/**
	 * Unmarshals one device file and builds devices in the order of its groups. A Device group
	 * creates a device. The Hardware, Sensors, CassettesConfiguration and Parameters groups that
	 * follow configure the most recent device, so they must come after a Device group. Before any
	 * Device group, dev is null, and the resulting exception ends the reading of this file in the
	 * catch below.
	 */
	private void ReadDeviceConfFile(String Path) {
		STXDevice 		dev = null;
		// Each Device group starts with no ID and no ports of its own.
		String DevId = "";
		String ComPort = "";
		String BCPort = "";
		
		
		try{
			  // create JAXBContext
			  JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
			 
			  // create an Unmarshaller
			  Unmarshaller u = jc.createUnmarshaller();
			 
			  // Get Class structure Parameters.class from XML file
			  File f = new File(Path);
			  Parameters params = (Parameters) u.unmarshal(f);
	
			  
	             // looking for Device parameters 
	             for (int dev_i=0; dev_i<params.getParameterGroup().size(); dev_i++){
	                    if (params.getParameterGroup().get(dev_i).getName().equals("Device")) {	                    	
	                    	   TreeBranches branches = new TreeBranches("Device");
	                    	   DevId = ""; ComPort = ""; BCPort = "";
	                    	   //look for Device Parameters
	                    	   for (int dev_p=0; dev_p<params.getParameterGroup().get(dev_i).getParameter().size(); dev_p++)
	                    	   {
	                    		   if (params.getParameterGroup().get(dev_i).getParameter().get(dev_p).getName().equals("ID")) 
	                    		   { 	                    			 
	                    			   DevId = params.getParameterGroup().get(dev_i).getParameter().get(dev_p).getValue();
	                    			   log.info("Device ID: " + DevId );	                    			   
	                    			   branches.addChildren("ID: \t" + DevId );
	                    			   
	                    		   }
	                    		   else if (params.getParameterGroup().get(dev_i).getParameter().get(dev_p).getName().equals("DeviceComPort"))
	                    		   {
	                    			   ComPort = params.getParameterGroup().get(dev_i).getParameter().get(dev_p).getValue();
	                    			   log.info("Device Port: " + ComPort );
	                    			   branches.addChildren("Port: \t" + ComPort);
	                    		   }
	                    		   else if (params.getParameterGroup().get(dev_i).getParameter().get(dev_p).getName().equals("BCReaderComPort"))
	                    		   {
	                    			   BCPort = params.getParameterGroup().get(dev_i).getParameter().get(dev_p).getValue();
	                    			   log.info("Device BCPort: " + BCPort );
	                    			   branches.addChildren("BCPort: \t" + BCPort);
	                    		   }
	                    	   }
	                    	   // create new Device
	                     	   dev = new STXDevice(this.STXSys, DevId, ComPort, BCPort, log);
	                     	   // Missing ID or port parameters reach the device as empty strings.
	                     	   // The device joins STXSys, the system from the last ID in the main
	                     	   // file.
	                     	   dev.addTreeBranch(branches);
	                     	   this.STXSys.getDevices().add(dev);   
	                     	           		   
	                    }
	                    else if (params.getParameterGroup().get(dev_i).getName().equals("Hardware")){	                    	              
	                    	ParameterGroup GroupHardware = params.getParameterGroup().get(dev_i); 
	                    	for( int db_pg=0; db_pg<GroupHardware.getParameter().size(); db_pg++)
	                    	{
	                    		Parameter ParamHardware = GroupHardware.getParameter().get(db_pg);  	                    	
		                    	if (ParamHardware.getName().equals("Door"))
		                    	{ 
		                    		// Boolean.valueOf gives true only for "true", in any letter
		                    		// case; any other text, including an empty value, gives false.
		                    		dev.setIsDoor(Boolean.valueOf(ParamHardware.getValue()));		                    		 		                    		  	                    		
		                    	} 		                    	
	                    	}
	                    }
	                    else if (params.getParameterGroup().get(dev_i).getName().equals("Sensors")) {
	                    	ParameterGroup GroupSensors = params.getParameterGroup().get(dev_i); 
	                    	// Unknown sensor names are ignored, and each known name sets only its
	                    	// own flag.
	                    	for (Parameter ParamSensors : GroupSensors.getParameter()) {
	                    		if (ParamSensors.getName().equals("ShovelPlateSensor")) {
	                    			dev.setIsShovelSensor(Boolean.valueOf(ParamSensors.getValue()));
	                    		}
	                    		else if (ParamSensors.getName().equals("PlatePresenceSensor")) {
	                    			dev.setIsPPSensor(Boolean.valueOf(ParamSensors.getValue()));
	                    		}
	                    		else if (ParamSensors.getName().equals("1TransferStationPlateSensor")) {
	                    			dev.setIs1XferSensor(Boolean.valueOf(ParamSensors.getValue()));
	                    		}
	                    		else if (ParamSensors.getName().equals("2TransferStationPlateSensor")) {
	                    			dev.setIs2XferSensor(Boolean.valueOf(ParamSensors.getValue()));
	                    		}
	                    	}
	                    }
	                    else if (params.getParameterGroup().get(dev_i).getName().equals("CassettesConfiguration"))
	                    {
	                    	ParameterGroup GroupCassConf = params.getParameterGroup().get(dev_i); 
	                    	List<CassetteConfTable> CassConf = null;
	                    	TreeBranches CassConfBranches = null; 
	                    	// Order within this group matters. The Yes/No line is added to the
	                    	// branch only when ConfigFile has already been read, while
	                    	// setIsUseCassConfTable is applied in either case.
	                    	for( int db_pg=0; db_pg<GroupCassConf.getParameter().size(); db_pg++)
	                    	{
	                    		Parameter ParamCassConf = GroupCassConf.getParameter().get(db_pg);  	                    	
		                    	if (ParamCassConf.getName().equals("ConfigFile"))
		                    	{ 
		                    		log.info("Device Cassettes ConfigFile: " + ParamCassConf.getValue() );
		                    		// ReadCassetteConfTable always returns a list, which is empty
		                    		// or partial when its file fails, and that list is set on the
		                    		// device as is.
		                    		CassConf = this.ReadCassetteConfTable(ParamCassConf.getValue());
		                    		if (CassConf != null) {
		                    			dev.setCassettesConfTable(CassConf);
		                    			CassConfBranches = new TreeBranches("Cassettes Configuration");
		                    			CassConfBranches.addChildren("Path: " + ParamCassConf.getValue());
		                    			// One tree line per cassette ID. For example, ID 3 with 10
		                    			// levels and pitch 5 shows as "3: Levels: 10 Pitch :5",
		                    			// with tabs between the parts.
		                    			for (int i=0; i<CassConf.size(); i++) {
		                    				CassetteConfTable confTable = CassConf.get(i);
		                    				CassConfBranches.addChildren(String.valueOf(confTable.getId()) + ": \t" + 
	                    					"Levels: " + String.valueOf(confTable.getLevels())+ "  \tPitch :" + 
		                    				String.valueOf(confTable.getZPitch()));
		                    				
		                    			}		    		                    			
		                    		}		                    			                    		  	                   
		                    		
		                    	} 
		                    	
		                    	else if (ParamCassConf.getName().equals("UseCassConfTable")) {
		                    		// A failure here is logged, and the rest of the group's
		                    		// parameters are still processed.
		                    		try {
		                    			dev.setIsUseCassConfTable(Boolean.valueOf(ParamCassConf.getValue()) );
		                    			if (CassConfBranches != null) 
		                    				if (Boolean.valueOf(ParamCassConf.getValue())) {
		                    					CassConfBranches.addChildren("Use Cassettes Config: Yes");
		                    					log.info("Use Cassettes Config: Yes");
		                    				}
		                    				else {
		                    					CassConfBranches.addChildren("Use Cassettes Config: No");		                    				
		                    					log.info("Use Cassettes Config: No");	
		                    				}		                    					
		                    		} catch(Exception E) {
		                    			log.error("Error of reading UseCassConfTable: " + E.getMessage());
		                    		}
		                    		
		                    	}
		                    	
		                    	
	                    	}
	                    	// Added after the loop, so the branch already holds the Yes/No line
	                    	// when it reaches the device.
	                    	if (CassConfBranches != null) 
	                    		dev.addTreeBranch(CassConfBranches);
	                    }
	                    else if (params.getParameterGroup().get(dev_i).getName().equals("Parameters")) {
	                     	ParameterGroup GroupParamFile = params.getParameterGroup().get(dev_i); 
	                     	for (Parameter ParamParams : GroupParamFile.getParameter()) {	
		                    	if (ParamParams.getName().equals("ParametersFile")) {
		                    		log.info("Device Parameter File: " + ParamParams.getValue() );
		                    		ReadParamFile(dev, ParamParams.getValue());
		                    		// ReadParamFile sets the table only after its whole file is
		                    		// read. On failure the device keeps its earlier table, which
		                    		// may be null, and the check then skips the branch.
		                    		if (dev.getParametersTable() != null) {		                    			
		                    			if (!dev.getParametersTable().isEmpty()) {
		                    				TreeBranches ParamsBranches = new TreeBranches("Parameters");		                    			
		                    				for (ParameterConfig config : dev.getParametersTable()) {
		                    					// A name containing "ST" or "RS" (case-sensitive) is
		                    					// shown alone; any other name is shown with its
		                    					// value. For example, "Speed" with value 20 appears
		                    					// as "Speed 20".
		                    					if ((config.getParameter().indexOf("ST") >=0 ) || (config.getParameter().indexOf("RS") >=0 )) {
		                    						ParamsBranches.addChildren(config.getParameter());
		                    					}
		                    					else {
		                    						ParamsBranches.addChildren(config.getParameter() + " " + config.getValue());
		                    					}
		                    			
		                    				}
		                    				dev.addTreeBranch(ParamsBranches);
		                    			}
		                    		}
		                    	}
	                     	}		                    		
	                    }
	             }
	                
	              
	             		   
	             System.out.println("SysId: " + SysId );         
	       }  
	       catch(Exception E){
			    System.out.println(E.getMessage()); 
			    log.error(E.getMessage());
			    
		   }	   
	   
	}
	
	/**
	 * Flattens every group of the parameter file into one list of name/value pairs in file order,
	 * dropping the group names and keeping duplicate names. The list is set on the device only
	 * after the whole file is read; on any error nothing is set and the error is logged.
	 */
	private void ReadParamFile(STXDevice device, String FileName) {
		List<ParameterConfig> ParametersTable = new ArrayList<ParameterConfig>();
		try{
			  JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
			  
			  Unmarshaller u = jc.createUnmarshaller();
			 
			  // Get Class structure Parameters.class from XML file
			  File f = new File(FileName);
			  Parameters params = (Parameters) u.unmarshal(f);
			  			  
			  for (ParameterGroup pg : params.getParameterGroup()) {
				  for (Parameter param : pg.getParameter()) {
					  ParameterConfig pc = new ParameterConfig(param.getName(), param.getValue());
					  ParametersTable.add(pc);
				  }
			  }
			  device.setParametersTable(ParametersTable);	
	
				
		} catch (Exception E) {
			  log.error("Error reading device parameters: " + E.getMessage());
		}
		
						
	}
	
	//=========================================================================
	public void run() {
		// Accepts clients on a separate thread so that the blocking accept() does not hold the
		// caller. Each accepted socket is stored in the container and served by its own
		// STXTCPServer thread, which shares that container.
		Thread t = new Thread(new Runnable()
		{
		        public void run()
		        {
		        	Socket socket1; 
		        	try {		        			
		        			System.out.println("Client wait");
			        		// The socket is bound inside the thread, so a port already in use
			        		// surfaces as an IOException below: a dialog is shown, IsRun becomes
			        		// false and the thread ends.
			        		serverSocket = new ServerSocket(port);
				        	IsRun = true;
				        	
		        			while (IsRun)
		        			{
		        						 socket1 = serverSocket.accept();
		        						
		        					// IsRun is checked again after accept because stop clears it
		        					// and then connects once to wake this call. That last
		        					// connection is closed instead of served, and the loop exits.
		        					if (IsRun)
		        					{	
		        						container.getSockets().add(socket1);
		        						System.out.println("Client accepted");
		        						log.info("Client accepted");
		        						new Thread(new STXTCPServer(socket1, log, container)).start();
		        										
		        					} else socket1.close();	// the dummy connection of stop()
		        			}//while
		        	} catch (IOException E) {
		        		JOptionPane.showMessageDialog(null, "Error of running STX Driver: \r" + E.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
		        		
		                IsRun = false; 
		                log.error("Run: " + E.getMessage());
		                System.out.println("Error: " + E.getMessage() );
		        	}	
		        	
		        }
		});
		
		      t.start();
            try
              {
                   // Waits 400 ms for the thread to bind and set IsRun, then chooses the caption
                   // from the flag: "Stop" when the server came up, "Run" otherwise. The caption
                   // reflects only the state reached within that wait.
                   Thread.sleep(400);
              }
            catch(Exception E){};
            if (this.IsRun)
              {
            	  jdriver.SetBtnCaption("Stop"); 
            	  System.out.println("Caption STOP");
              }
            else {
            	jdriver.SetBtnCaption("Run");
            	System.out.println("Caption RUN");
            }
            		
	}
	//=====================================================================
	public void stop()  {		
		
			     // Cleared before the wake-up connection, so the accept loop closes that
			     // connection and exits instead of serving it.
			     IsRun = false;
			    
              // Null when run was never called or its thread has not yet created the socket; in
              // that case only the caption is reset.
              if (serverSocket != null) {
            	try {
            		// connect once to release the blocking accept()
            		try
      			    {
		        		// Connects to the server's own address and port. A failure here is
		        		// printed, and the clean-up below still runs.
		        		Socket tempSocket = new Socket(serverSocket.getInetAddress(), serverSocket.getLocalPort());
		        		tempSocket.close();
      			    } catch (IOException e) {
      			    	  e.printStackTrace();
      			    	   System.out.println("Error1: " + e.getMessage());
      			    	               			    	                   
      			    }  
		        	
		        	 try {		        		 
		        		 // Closing a socket makes any read blocked on it throw in its server
		        		 // thread. An exception from one socket skips the remaining sockets and
		        		 // the clear, and is logged.
		        		 for (Socket sck : container.getSockets())
		        			 sck.close();
		        		 container.getSockets().clear();
		        			
		        	} catch(Exception E){
		        		System.out.println("Error Clean Socket Pull "+ E.getMessage());
		        		log.error("Error Clean Socket Pull "+ E.getMessage());
		        	}
		        	
		        	
			        // Closed last, after the accept loop has been woken. An IOException here shows
			        // an error dialog.
			        serverSocket.close();
			        
                } 
			    
                catch (IOException E) {
                	log.error("Stop: " + E.getMessage());
                	JOptionPane.showMessageDialog(null, "Error of stopping STX Driver:\r" + E.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE); 
                }
              }
              // Reset on every call, whether or not a server socket existed.
              jdriver.SetBtnCaption("Run");
	}	
	
	// Read Cassette Configuration Table file.
	// Return CassetteConfTable Type List
	private List<CassetteConfTable> ReadCassetteConfTable(String Path)
	{
		// Expands the cassette file into one record per cassette ID, each with its entry's levels
		// and pitch. An entry with an Id gives one record; an entry with Min and Max gives one
		// record for each ID in that inclusive range. For example, Min 3, Max 5, 10 levels and
		// pitch 7 give IDs 3, 4 and 5, each with 10 levels and pitch 7.
		List<CassetteConfTable> list = new ArrayList<CassetteConfTable>();
		int maxId=0;
		int minId=0;
		CassetteConfTable  cct = null;
		
		try{
			  // create JAXBContext
			  JAXBContext jc = JAXBContext.newInstance(com.galmefen.cassettesconfig.ObjectFactory.class);
			 
			  // create an Unmarshaller
			  Unmarshaller u = jc.createUnmarshaller();
			 
			  // Get Class structure CassettesConfiguration.class from XML file
			  File f = new File(Path);
			  
			  CassettesConfiguration CC = (CassettesConfiguration) u.unmarshal(f);
	             // looking for Cassettes Configuration		                    
             
				for (int i=0; i<CC.getCassettes().size(); i++)
				{	
					Cassette cassette =CC.getCassettes().get(i);  // Get Cassette Configuration , Level, Pitch, Id or Min/Max
					int ZPitch = cassette.getZPitch();
					int levels = cassette.getLevels();
					
					//if Id!=null It means that Cassette Configuration is for single Id
					if (cassette.getId()!=null) {
						JAXBElement<Integer> jelement = cassette.getId(); // Get Id, getId  return JAXBElement<Integer>
						int id = jelement.getValue().intValue();                       // Get ID as int 
						cct = new CassetteConfTable(id, levels, ZPitch); //create Cassette configuration
						list.add(cct);									// Add it to list
					} 
					else   // if them Cassette configuration for Min-Max Ids
					{
						JAXBElement<Integer> jelement;
						try{							
							jelement = cassette.getMin();
							minId    = jelement.getValue().intValue();
						}catch(Exception E) {
							minId=0;
							log.error("Error of reading Cassettes Min Value, " + E.getMessage());
						}
						try{							
							jelement = cassette.getMax();
							maxId    = jelement.getValue().intValue();
						}catch(Exception E) {
							maxId=0;
							log.error("Error of reading Cassettes Max Value, " + E.getMessage());
						}
						
						// If we have Max and Min value	 then create Cassettes for every Id				
						if ((maxId!=0)&(minId!=0))
						{
						    for (int j=minId; j<=maxId; j++)
						    {
							    cct = new CassetteConfTable(j, levels, ZPitch);
							    list.add(cct);
						    }						    
						}
						
					}
				}                   					 
	      }  
	      catch(Exception E){
			    // Records built before the failure are kept and still returned.
			    System.out.println(E.getMessage());
			    log.error("Error reading device cassettes config: " + E.getMessage());
		   }
		 // Never null; the list is empty when the file cannot be read at all.
		 return list;
	}
}
