package com.norteto.activitylogger.derby;

import org.openide.modules.ModuleInstall;
import org.openide.util.Exceptions;

public class Installer extends ModuleInstall {

    @Override
    public void close() {
        try {
            DerbyLogger.flush();
        } catch (InterruptedException ex) {
            //we could print to the console, there is no real harm -- db data
            //remains correct, only the newest activities may get lost
            Exceptions.printStackTrace(ex);
        }
    }
}
