/*
 * Checks the report-facing tabs and the helpers behind them. tab launches a fresh MainActivity on
 * each call, selects a tab by index, idles the looper so the fragment is attached, and looks it up
 * by tag. Two recorded entries feed the APR text report, the categorised APR list and both queue
 * lists. The last two tests call the DropBoxData and APRReport comparators and the Utility number
 * checks directly.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.ListFragment;
import android.os.Build;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.stbmonitor.queue.DropBoxData;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.report.APRReport.ExceptionItem;
import com.melrolia.stbmonitor.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ReportTabsTest {
    private static final long T1 = 1700000000000L;
    private static final long T2 = 1700000600000L;

    @Before
    public void setUp() {
        Host.device();
    }

    private Fragment tab(int index, String tag) {
        MainActivity activity = Host.launch(false);
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(index));
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aprInfoAndLatestTabsShowRecordedEntriesUnderTheirCategory() throws Exception {
        Host.record("data_app_crash", T1, "Process: com.example.foo\n");
        Host.record("system_server_anr", T2, "Subject: Input dispatching timed out\n");

        TextView report = tab(2, "APR_REP").getView().findViewById(R.id.error_report);
        // system_server_anr comes first although it was recorded later. It was recorded with only
        // a Subject line, so package and versions show N/A.
        assertEquals("system_server_anr%N/A%N/A@N/A:1\ndata_app_crash%com.example.foo%12@1.2:1\n",
                report.getText().toString());

        ListView list = tab(6, "APR_INFO").getView().findViewById(R.id.error_list);
        ListAdapter adapter = list.getAdapter();
        // Eight rows: category headers carry a title, and entry rows have none and are named by
        // getTag(). system_server_anr sits under FATAL and data_app_crash under CRASH, while
        // MODEMISU, ANR, WTF and Other appear as empty headers.
        assertEquals(8, adapter.getCount());
        String[] rows = {"FATAL", "system_server_anr", "MODEMISU", "CRASH", "data_app_crash", "ANR", "WTF", "Other"};
        for (int i = 0; i < rows.length; i++) {
            ExceptionItem item = (ExceptionItem) adapter.getItem(i);
            assertEquals(rows[i], item.title != null ? item.title : item.getTag());
        }
        // A header row reuses the total_count view for its category name, while an entry row shows
        // its count there.
        View header = adapter.getView(3, null, list);
        assertEquals("CRASH", text(header, R.id.total_count));
        View crash = adapter.getView(4, null, list);
        assertEquals("1", text(crash, R.id.total_count));
        assertEquals("data_app_crash", text(crash, R.id.tag));
        assertEquals("com.example.foo", text(crash, R.id.pkg_name));
        assertEquals("12(1.2)", text(crash, R.id.version));
        assertEquals(Utility.getDate(T1), text(crash, R.id.last_time));
    }

    @Test
    public void dutInfoTabShowsVersionBuildModelAndFallbacks() {
        PreferenceFragment dut = (PreferenceFragment) tab(3, "DUT_INFO");
        assertEquals("9.0010.05", dut.findPreference("stability_monitor_version").getSummary());
        assertEquals(Build.DISPLAY, dut.findPreference("build_number").getSummary());
        assertEquals(Build.MODEL, dut.findPreference("device_model").getSummary());
        // hw_version has no value in this setup, so its summary falls back to Unavailable.
        assertEquals("Unavailable", dut.findPreference("hw_version").getSummary());
    }

    @Test
    public void queueTabsListEntriesInTimeOrder() throws Exception {
        // T2 is recorded before T1, so the expected order must come from the times, not from
        // insertion order. Both queue tabs are checked against the same two entries.
        Host.record("data_app_crash", T2, "Process: com.example.foo\n");
        Host.record("data_app_anr", T1, "Process: com.example.foo\n");
        for (int tab = 4; tab <= 5; tab++) {
            ListFragment queue = (ListFragment) tab(tab, tab == 4 ? "SHORT_QUEUE" : "LONG_QUEUE");
            ListAdapter adapter = queue.getListAdapter();
            assertEquals(2, adapter.getCount());
            View first = adapter.getView(0, null, queue.getListView());
            assertEquals("1", text(first, R.id.count_tag));
            assertEquals("data_app_anr", text(first, R.id.item_tag));
            assertEquals(Utility.getDate(T1), text(first, R.id.item_time_stamp));
            assertEquals("com.example.foo", text(first, R.id.pkg_name));
            assertEquals("12(1.2)", text(first, R.id.version));
            assertEquals("data_app_crash", text(adapter.getView(1, null, queue.getListView()), R.id.item_tag));
        }
    }

    @Test
    public void queueOrderAndReportSetRules() {
        DropBoxData.TimeComparator byTime = new DropBoxData.TimeComparator();
        // Time decides first (10 before 20 whatever the tag); on equal times the tag decides (a
        // before b).
        assertTrue(byTime.compare(new DropBoxData("b", 10, "x"), new DropBoxData("a", 20, "y")) < 0);
        assertTrue(byTime.compare(new DropBoxData("a", 10, "x"), new DropBoxData("b", 10, "y")) < 0);
        TreeSet<DropBoxData> shown = new TreeSet<>(byTime);
        shown.add(new DropBoxData("a", 10, "x"));
        shown.add(new DropBoxData("a", 10, "y"));
        // Same tag and time with different content compare as equal, so a TreeSet using this
        // comparator keeps only one of them.
        assertEquals(1, shown.size());

        ExceptionItem foo = new ExceptionItem("data_app_crash", "com.foo", "1", "1.0");
        ExceptionItem bar = new ExceptionItem("data_app_crash", "com.bar", "1", "1.0");
        assertNotEquals(0, new APRReport.SimpleComparator(APRReport.SortType.APP).compare(foo, bar));
        // APP sorting separates entries that differ only by package, while SYS sorting compares
        // them as equal.
        assertEquals(0, new APRReport.SimpleComparator(APRReport.SortType.SYS).compare(foo, bar));
    }

    @Test
    public void positiveNumberChecksOfTheSettings() {
        // Zero counts as positive in both checks. Negatives, null, NaN, non-numeric text and, for
        // the integer check, fractions are rejected.
        assertTrue(Utility.isPostiveInteger("0"));
        assertFalse(Utility.isPostiveInteger("-1"));
        assertFalse(Utility.isPostiveInteger("1.5"));
        assertFalse(Utility.isPostiveInteger(null));
        assertTrue(Utility.isPostiveDouble("0.5"));
        assertFalse(Utility.isPostiveDouble("-0.5"));
        assertFalse(Utility.isPostiveDouble("NaN"));
        assertFalse(Utility.isPostiveDouble("abc"));
    }
}
