package jp.co.lorrinia.michi_radi;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests that reach the judge server stand-in: it runs on this machine for the whole class. */
public abstract class WithJudgeServer {

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.settle();
    }
}
