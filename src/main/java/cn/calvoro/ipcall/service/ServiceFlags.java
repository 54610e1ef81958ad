/*
 * Holds one process-wide flag behind a lazily created singleton with synchronized access;
 * MsgDlgService raises it and StartReceiver reads and clears it.
 */
package cn.calvoro.ipcall.service;

public class ServiceFlags {

    static ServiceFlags instance;

    public synchronized static ServiceFlags getInstance() {
        if (instance == null) {
            instance = new ServiceFlags();
        }

        return instance;
    }

    boolean sysCall = false;

    public synchronized boolean isSysCall() {
        return sysCall;
    }

    public synchronized void markSysCall(boolean value) {
        sysCall = value;
    }
}
