/*
 * Keeps the system list, scheduler line, client socket list and both TCP logs behind getters and
 * setters, so the launcher can fill them and server threads can read them. Both lists are created
 * with the object and handed out live, so callers add to and clear them in place. The scheduler
 * and the logs stay null until they are set.
 */
package elderel;

import com.galmefen.hardware.STXSystem;
import com.galmefen.logging.TCPCommLog;
import com.galmefen.logging.TCPLog;
import com.galmefen.scheduler.OperationsLine;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state handed to every STXTCPServer thread. EldeRel holds one static instance, so all
 * drivers in the process share these systems, sockets and logs.
 */
public class AppContainer {
	private List< STXSystem > STXSystems = new ArrayList<STXSystem>();
	private OperationsLine operationsLine; 
	private TCPLog          tcpLog;
	private TCPCommLog      tcpCommLog;
	
	public AppContainer() {
	
	}
	
	public synchronized List<STXSystem> getSTXSystems() {
		return STXSystems;
	}

	public void setSTXSystems(List<STXSystem> sTXSystems) {
		STXSystems = sTXSystems;
	}

	/**
	 * Accepted client sockets. EldeRel.run adds each socket here, and EldeRel.stop closes them all
	 * and clears the list.
	 */
	private List<Socket> Sockets = new ArrayList<Socket>();
	
	public OperationsLine getOperationsLine() {
		return operationsLine;
	}

	public void setOperationsLine(OperationsLine operationsLine) {
		this.operationsLine = operationsLine;
	}
	
	


	public List<Socket> getSockets() {
		return Sockets;
	}

	public synchronized TCPLog getTcpLog() {
		return tcpLog;
	}

	public void setTcpLog(TCPLog tcpLog) {
		this.tcpLog = tcpLog;
	}

	public synchronized TCPCommLog getTcpCommLog() {
		return tcpCommLog;
	}

	public void setTcpCommLog(TCPCommLog tcpCommLog) {
		this.tcpCommLog = tcpCommLog;
	}
	
	
}
