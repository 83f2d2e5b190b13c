/*
 * Checks the uploader that b.a builds against the gateway StubServer serves in this JVM: a JSON
 * log string is accepted, blank and empty strings are refused, and a report request yields a
 * non-null result.
 */
package com.alipay.b.a.a.c;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The uploader, through the stand-in RPC client, to the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Test
    public void uploaderSendsLogsAndReportsToTheGateway() throws Exception {
        b uploader = b.a(RuntimeEnvironment.getApplication(), "https://rpc.security.example/gateway");
        assertTrue(uploader.a("{\"type\":\"id\",\"error\":\"20200103\"}"));
        // A single space counts as blank input and must return false just as the empty string
        // does.
        assertFalse(uploader.a(" "));
        assertFalse(uploader.a(""));
        assertNotNull(uploader.a(new DataReportRequest()));
    }
}
