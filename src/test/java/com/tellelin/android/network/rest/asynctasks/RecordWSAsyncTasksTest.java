/*
 * Checks RecordWSAsyncTasks' record list against the test server, first unfiltered and then
 * filtered by organisation ids; the server's record times are offsets from its start time.
 */
package com.tellelin.android.network.rest.asynctasks;

import static org.junit.Assert.assertEquals;

import com.tellelin.android.home.GetRecordListListener;
import com.tellelin.android.network.rest.StandInTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordWSAsyncTasksTest extends StandInTestCase {

    @Test
    public void listsTheRecordsOfAllOrganisationsThenOfTheGivenOnes() throws Exception {
        // Record dates are expected relative to the server's start at 60,000 ms a minute: record 5
        // runs from 300 to 280 minutes before the start, and record 6 from 120 to 100 minutes
        // before it.
        long start = server.state().start();
        new RecordWSAsyncTasks(context).getRecords(listener(GetRecordListListener.class));
        assertEquals("[{\"recordId\":5,\"cameraId\":1,\"beginDate\":" + (start - 300 * 60_000L) + ",\"endDate\":"
                        + (start - 280 * 60_000L) + "},{\"recordId\":6,\"cameraId\":3,\"beginDate\":" + (start - 120 * 60_000L)
                        + ",\"endDate\":" + (start - 100 * 60_000L) + "}]",
                json(await("handleRecordsList")[0]));

        // Filtering by organisations 2 and 3 keeps record 6 only.
        new RecordWSAsyncTasks(context).getRecords(List.of(2L, 3L), listener(GetRecordListListener.class));
        assertEquals("[{\"recordId\":6,\"cameraId\":3,\"beginDate\":" + (start - 120 * 60_000L) + ",\"endDate\":"
                + (start - 100 * 60_000L) + "}]", json(await("handleRecordsList")[0]));
        // The second logged request, index 1, is the filtered one, and each id is sent as a
        // repeated organizationId query parameter.
        assertEquals("GET /vms-portal/vms-api/v1/records/?organizationId=2&organizationId=3", server.received().get(1));
    }
}
