package com.fenvozo.stovesdkcore.utils;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.stovesdkcore.models.online.OnlineSettingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AnalysisWrapperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recordsReachTheLoggingEndpointOnSend() throws Exception {
        OnlineSettingTest.load(context, new String[1]);
        MessengerSDK.getInstance().setLaunchingZone(context, "live");
        AnalysisWrapper.getInstance().send(context, AnalysisWrapper.FunnalCode.Main.code("04", "03"), AnalysisWrapper.ResultCode.NetworkError);
        String record = "\"funnel_code\":\"030403\",\"result_code\":\"004\"";
        LoggerService.getInstance(context).send();
        // The bulk post runs on the logger's own thread: wait for the server to have the record.
        for (int i = 0; i < 1000 && !hasLog(record); i++)
            Thread.sleep(10);
        assertTrue(hasLog(record));
    }

    private static boolean hasLog(String text) {
        // Locks the shared log list while iterating, so the scan does not overlap with code that
        // holds the same lock while adding to it.
        synchronized (PlatformServer.logs) {
            for (String log : PlatformServer.logs)
                if (log.contains(text) && log.contains("\"market_game_id\":\"GAME001_GOOGLE_PLAY\"") && log.contains("\"member_no\":\"-1\"")) return true;
        }
        return false;
    }
}
