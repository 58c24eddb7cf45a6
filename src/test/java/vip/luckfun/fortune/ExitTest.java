/*
 * Checks that command 10001 finishes both open activities, kills the process and calls
 * System.exit(0). A SecurityManager records the exit status and refuses the exit so that the test
 * JVM keeps running.
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

import vip.luckfun.fortune.activity.TermsAndPolicyActivity;

public class ExitTest extends AppTestBase {

    /** Refuses System.exit, so that this test's JVM lives on; remembers the status asked for. */
    private static final class NoExit extends SecurityManager {
        /**
         * Null until checkExit runs, then the status passed to System.exit.
         */
        Integer status;

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }

        /**
         * Allows every other permission check, so installing this manager blocks nothing but the
         * exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void exitCommandFinishesTheActivitiesAndEndsTheProcess() {
        launch();
        TermsAndPolicyActivity terms = Robolectric.buildActivity(TermsAndPolicyActivity.class,
                new Intent().putExtra("path", "about:blank")).setup().get();
        NoExit noExit = new NoExit();
        SecurityManager before = System.getSecurityManager();
        // Installed only around the command and restored in finally, so the manager that was set
        // before is back even if an assertion or an exception ends the test.
        System.setSecurityManager(noExit);
        try {
            LuaHelper.luaCommand(10001, "");
            idle();
        } catch (SecurityException expected) {
            // System.exit was asked for and refused
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(terms.isFinishing());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(Integer.valueOf(0), noExit.status);
    }
}
