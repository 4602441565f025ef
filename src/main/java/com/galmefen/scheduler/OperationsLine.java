/*
 * Runs a polling scheduler over a shared queue of commands: callers append entries with
 * AddCommand, and RunScheduler starts a background thread that loops in doOperationList forever,
 * waking every second. While isRun is true, each pass removes at most one command flagged for
 * deletion. It then drives only the head of the queue and, with IsParallel set, the second entry:
 * Waiting ones are started, and finished or stopped ones are flagged for deletion. setIsRun pauses
 * and resumes this loop without ending the thread, and every queued entry is cast to Command.
 */
package com.galmefen.scheduler;

import com.galmefen.commands.Command;
import com.galmefen.hardware.STXSystem;
import com.galmefen.status.STATUS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * The constructor assigns instance, so the last object constructed is what getInstance returns;
 * getInstance builds one itself only when none exists yet, passing the static sys and log fields.
 */
public class OperationsLine {  // ------------------------ Singleton   ------------------------
    private static OperationsLine instance;
    public static OperationsLine getInstance() {
        if (instance == null)
            instance = new OperationsLine(sys,log);
        return instance;
    }
    // ------------------------ Main Parameters   ------------------------
    private List OperationList = null;
    /**
     * Static, so it is shared by every instance and overwritten by each constructor call.
     */
    private static STXSystem sys = null;
    /**
     * volatile so that a change made by setIsRun on another thread is seen by the polling thread
     * on its next pass.
     */
    private volatile boolean isRun;
    /**
     * Each call to RunScheduler starts a new thread and replaces this reference.
     */
    private Thread sts = null;
    //--------------------------------- parallel work -----------------------------
    private boolean IsParallel = true;
    // ------------------------ Logger   ------------------------
    private static Logger log;

    // ------------------------ Constructor   ------------------------
    public OperationsLine( STXSystem tsys, Logger log1){
        System.out.println(" ----- Create Scheduler");
        log1.info("Create Scheduler");
        // Wrapped so that each single add, get, remove or size call is atomic while AddCommand
        // runs on other threads; a pass still spans many such calls, so the loops read the size
        // afresh on every step.
        OperationList = Collections.synchronizedList(new ArrayList());
        OperationsLine.sys = tsys;
        OperationsLine.log = log1;
        instance = this;
    }

    /**
     * isRun is set before the thread starts, so the very first pass already processes the queue.
     */
    public void RunScheduler(){
        System.out.println(" ----- Set RUN Scheduler");
        log.info("RUN Scheduler");
        isRun = true;
        sts = new Thread(new StartThrOperationList(this));
        sts.start();
    }

    public boolean getIsRun() {
        return isRun;
    }

    public void setIsRun(boolean r) {
        if (r) {
            System.out.println(" ----- Set RUN Operation");
            log.info("Set RUN Scheduler");
        } else {
            System.out.println(" ----- Set STOP Operation");
            log.info("Set Stop Scheduler");
        }
        this.isRun = r;
    }

    // ------------------------- General Methods -----------------------------
    public void AddCommand(Object CMD){
        // Appends at the tail; the scheduler casts every entry to Command, and an entry is only
        // driven once it reaches index 0 or 1.
        OperationList.add(CMD);
    }

    /**
     * Never returns; a pass with isRun false only sleeps, so pausing keeps the thread alive. Each
     * running pass has three ordered steps: purge one deletable command, drive the first one or
     * two entries, then ask for new work when the queue is empty or holds a single entry.
     */
    public void doOperationList(){
        System.out.println(" ----- RUN Operation");
        while(true) {

            // Run Operation List
            try {
                // One-second polling period between passes; an interrupt is ignored and the loop
                // goes on.
                Thread.sleep(1000);
            } catch (Exception E) {
            }

            if (isRun) {
                try {
                // delete one command marked to delete
                if (OperationList.size() > 0) {
                    // Removes only the first flagged entry per pass and then breaks, because a
                    // removal shifts later indices; a second flagged entry goes on the next pass.
                    // An exception while checking an entry skips it silently.
                    for (int i = 0; i < OperationList.size(); i++) {
                        Command cmd = (Command) OperationList.get(i);

                        try {
                            // ------------- delete commands marked delete
                            if (cmd.getIsToDelete()) {
                                System.out.println("Delete " + cmd.getId() + " i=" + i);
                                LogDeleteCommand(cmd,i);
                                OperationList.remove(i);
                                break;
                            }

                        } catch (Exception E) {
                        }
                    }

                    // run command
                    for (int i = 0; i < OperationList.size(); i++) {
                        // Only index 0, and index 1 when IsParallel is true, are driven, so at
                        // most two commands run at once. Example: with [A Running, B Waiting], A
                        // hits continue and B.Run() is called at i=1.
                        if (i == 0 || (i == 1 && IsParallel)) {
                            try {
                                Thread.sleep(200);
                            } catch (Exception E) {
                            }

                            Command cmd = (Command) OperationList.get(i);

                            // marked stop command
                            if (cmd.getIsStop()) {
                                // A stop request takes precedence over status: the entry is
                                // skipped until it reports stopped, then flagged so the next pass
                                // removes it.
                                if (cmd.getIsStopped()) {
                                    cmd.setIsToDelete(true);
                                }
                                continue;
                            }

                            // Run is called only for the ten listed class names. An entry of any
                            // other class stays Waiting and is retried every pass; LogRunCommand
                            // is still called for it but writes nothing.
                            if (cmd.getStatus().equals(STATUS.Waiting)) {
                                if (cmd.getClass().getName().equals("com.galmefen.commands.Initialize")) {
                                    System.out.println("Run " + cmd.getId() + " i=" + i);
                                    cmd.Run();
                                } else if (cmd.getClass().getName().equals("com.galmefen.commands.LoadPlate")) {
                                    System.out.println("Run " + cmd.getId() + " i=" + i);
                                    cmd.Run();
                                } else if (cmd.getClass().getName().equals("com.galmefen.commands.UnloadPlate")) {
                                    System.out.println("Run " + cmd.getId() + " i=" + i);
                                    cmd.Run();
                                } else if (cmd.getClass().getName().equals("com.galmefen.commands.ReadBarcode")) {
                                    System.out.println("Run " + cmd.getId() + " i=" + i);
                                    cmd.Run();
                                } else if (cmd.getClass().getName().equals("com.galmefen.commands.MovePlate")) {
                                    System.out.println("Run " + cmd.getId() + " i=" + i);
                                    cmd.Run();
                                } else if (cmd.getClass().getName().equals("com.galmefen.commands.SwapIn")) {
                                    System.out.println("Run " + cmd.getId() + " i=" + i);
                                    cmd.Run();
                                } else if (cmd.getClass().getName().equals("com.galmefen.commands.SwapOut")) {
                                    System.out.println("Run " + cmd.getId() + " i=" + i);
                                    cmd.Run();
                                } else if (cmd.getClass().getName().equals("com.galmefen.commands.ManualAccess")) {
                                    System.out.println("Run " + cmd.getId() + " i=" + i);
                                    cmd.Run();
                                } else if (cmd.getClass().getName().equals("com.galmefen.commands.Inventory")) {
                                    System.out.println("Run " + cmd.getId() + " i=" + i);
                                    cmd.Run();
                                } else if (cmd.getClass().getName().equals("com.galmefen.commands.ReadBarcodeAtTransfer")) {
                                    System.out.println("Run " + cmd.getId() + " i=" + i);
                                    cmd.Run();
                                }

                                LogRunCommand(cmd,i);
                            } else if (cmd.getStatus().equals(STATUS.Run)) {
                                // A running command is left to finish and the next index is
                                // checked, which is what lets entry 1 start while entry 0 runs.
                                continue;
                            } else if (cmd.getIsError()) {
                                // An error at index 0 stops the scan, so entry 1 is not started in
                                // this pass.
                                break;
                            } else if (cmd.getStatus().equals(STATUS.Done)) {
                                System.out.println("Set to delete " + cmd.getId() + " i=" + i);
                                cmd.setIsToDelete(true);
                                // Example: with [A Done, B Waiting], A is flagged and the scan
                                // breaks without touching B. The next pass purges A, B moves to
                                // index 0 and is started, so a finished head costs one extra pass.
                                break;
                            }
                        }
                    }

                    // check for new command during command executing
                    if (OperationList.size() == 1) {
                        // With one entry left and parallel work allowed, new work is requested
                        // only when that entry has priority 0, passing its job ID.
                        if (IsParallel && CheckSystemForCommand()) {
                            if (((Command) OperationList.get(0)).getPriority() == 0) {
                                try {
                                    Thread.sleep(250);
                                } catch (Exception E) {
                                }
                                CheckForNewTask(((Command) OperationList.get(0)).getJobID());
                            }
                        }
                    }

                } else {
                    // Empty queue: new work is requested with job ID 0.
                    if (CheckSystemForCommand()) {
                        try {
                            Thread.sleep(250);
                        } catch (Exception E) {
                        }
                        CheckForNewTask(0);
                    }

                }
                } catch (Exception E) {
                    // Any exception from a pass, such as a failed cast of a non-Command entry, is
                    // printed and the loop continues with the next pass.
                    System.out.println(E.getMessage());
                }
            }

        }

    }


    /**
     * Always true, so each guard that calls it depends only on its other conditions.
     */
    private boolean CheckSystemForCommand() {
        return true;
    }


    /**
     * Empty body, so the calls above add only their 250 ms delay.
     */
    private void CheckForNewTask(int JobId) {

    }

    /**
     * Handed as a Runnable to a new Thread in RunScheduler; although it extends Thread, this
     * object itself is never started.
     */
    private static class StartThrOperationList extends Thread {
        private OperationsLine OperLine;

        public StartThrOperationList(OperationsLine nOperLine) {
            OperLine = nOperLine;
        }

        @Override
        public void run() {
            OperLine.doOperationList();
        }
    }


    // getter and setters
    public List getOperationList()
    {
        // Returns the live synchronized list, so callers see and can change the scheduler's queue
        // directly.
        return OperationList;
    }

    // ---------------------------------------------- logger ----------------------------------------------
    private void LogRunCommand(Command cmd, int count) {
        // Matches the class name against the same ten names as the run step; count is the queue
        // index, and other classes produce no log line.
        if (cmd.getClass().getName().equals("com.galmefen.commands.Initialize")) {
            log.info("Run Initialize, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.LoadPlate")) {
            log.info("Run LoadPlate, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.UnloadPlate")) {
            log.info("Run UnloadPlate, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.ReadBarcode")) {
            log.info("Run ReadBarcode, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.MovePlate")) {
            log.info("Run MovePlate, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.SwapIn")) {
            log.info("Run SwapIn, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.SwapOut")) {
            log.info("Run SwapOut, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.ManualAccess")) {
            log.info("Run ManualAccess, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.Inventory")) {
            log.info("Run Inventory, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.ReadBarcodeAtTransfer")) {
            log.info("Run ReadBarcodeAtTransfer, Id="+cmd.getId()+", "+count);
        }


    }

    private void LogDeleteCommand(Command cmd, int count) {
        // Same matching as LogRunCommand, called just before the entry at index count is removed.
        if (cmd.getClass().getName().equals("com.galmefen.commands.Initialize")) {
            log.info("Delete Initialize, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.LoadPlate")) {
            log.info("Delete LoadPlate, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.UnloadPlate")) {
            log.info("Delete UnloadPlate, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.ReadBarcode")) {
            log.info("Delete ReadBarcode, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.MovePlate")) {
            log.info("Delete MovePlate, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.SwapIn")) {
            log.info("Delete SwapIn, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.SwapOut")) {
            log.info("Delete SwapOut, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.ManualAccess")) {
            log.info("Delete ManualAccess, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.Inventory")) {
            log.info("Delete Inventory, Id="+cmd.getId()+", "+count);
        } else if (cmd.getClass().getName().equals("com.galmefen.commands.ReadBarcodeAtTransfer")) {
            log.info("Delete ReadBarcodeAtTransfer, Id="+cmd.getId()+", "+count);
        }
    }
}
