package com.norteto.example;

import ca.odell.glazedlists.EventList;

import com.norteto.activitylogger.api.ActivityRetriever;
import com.norteto.activitylogger.api.GuiActivityLogger;
import com.norteto.activitylogger.derby.Installer;

import java.util.Date;

import org.openide.util.Lookup;

/**
 * Stand-in for the NetBeans Platform, which is not part of this project: reaches
 * the module's services through the default Lookup as the platform's module
 * system does, logs the activity named on the command line (type id, subject,
 * info), closes the module as the platform does at exit and prints the log.
 */
public final class Example {

    public static void main(final String[] args) {
        Lookup.getDefault().lookup(GuiActivityLogger.class).logActivity(args[0], args[1], args[2]);
        final ActivityRetriever retriever = Lookup.getDefault().lookup(ActivityRetriever.class);
        final EventList<ActivityRetriever.Activity> activities = retriever.getActivities();
        Installer.findObject(Installer.class, true).close();
        for (ActivityRetriever.Activity a : activities) {
            System.out.printf("%tF %<tT  %s / %s  user: %s  subject: %s  info: %s%n",
                    new Date(a.getTimestamp()), a.getCategoryName(), a.getTypeName(),
                    a.getUserName(), a.getSubjectName(), a.getInfo());
        }
        System.exit(0);
    }
}
