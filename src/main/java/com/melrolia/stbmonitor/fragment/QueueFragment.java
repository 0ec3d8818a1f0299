/*
 * Shows the entries of one STBMonitorQueue as a list. onCreate takes the queue type from the
 * "QUEUE_TYPE" argument and falls back to SHORT_QUE when it is missing. Each onResume copies that
 * queue, drops null entries, and sorts the rest with DropBoxData.TimeComparator. It then wraps the
 * result in a new DropBoxDataAdapter, whose getView fills reused rows through a ViewHolder and
 * numbers them from 1.
 */
package com.melrolia.stbmonitor.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrolia.stbmonitor.R;
import com.melrolia.stbmonitor.queue.DropBoxData;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class QueueFragment extends ListFragment {
    public static final String TAG = "StabilityMonitor";
    public static final String SUB_TAG = "QueueFragment";
    private Context mContext;
    private CopyOnWriteArrayList<DropBoxData> mQueList;
    private DropBoxDataAdapter mDropBoxDataAdapter;
    /**
     * The queue type is an int that is passed to STBMonitorQueue.getQue on every resume.
     */
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle bundle = getArguments();

        if (bundle != null) {
            DLog.i(TAG, SUB_TAG, "bundle != null");
            // getInt returns SHORT_QUE when the bundle exists but lacks "QUEUE_TYPE", the same
            // result as having no bundle.
            mType = bundle.getInt("QUEUE_TYPE", STBMonitorQueue.SHORT_QUE);
        } else {
            DLog.i(TAG, SUB_TAG, "bundle == null");
            mType = STBMonitorQueue.SHORT_QUE;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // ListFragment binds its adapter to the ListView with id android:id/list, so the
        // queue_info layout must contain one.
        return inflater.inflate(R.layout.queue_info, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt from a fresh copy of the queue on every resume, so it shows any
        // changes made while the screen was hidden.
        mQueList = new CopyOnWriteArrayList<DropBoxData>(STBMonitorQueue.getQue(mType));
        // TreeSet keeps TimeComparator order and keeps only one of any entries that compare as
        // equal. Null entries are skipped before insertion.
        Set<DropBoxData> comparedList = new TreeSet<DropBoxData>(
                new DropBoxData.TimeComparator());
        for (DropBoxData dropBoxData : mQueList) {
            if (dropBoxData != null) {
                comparedList.add(dropBoxData);
            }
        }
        // The ArrayList takes the TreeSet's iteration order, so row positions follow
        // TimeComparator.
        mDropBoxDataAdapter = new DropBoxDataAdapter(mContext, new ArrayList<DropBoxData>(
                comparedList));
        setListAdapter(mDropBoxDataAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        DLog.i(TAG, SUB_TAG, "onStop()");
    }

    public static class DropBoxDataAdapter extends ArrayAdapter<DropBoxData> {
        private LayoutInflater mInflater;
        private List<DropBoxData> mDropBoxDataList;
        private Context mContext;

        public DropBoxDataAdapter(Context context, List<DropBoxData> objects) {
            // The resource id 0 is never used for inflation, because getView inflates
            // queue_item_row itself.
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);

            mDropBoxDataList = objects;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A new row is inflated and gets its ViewHolder only when there is no view to reuse;
            // reused rows already carry their holder as a tag.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.queue_item_row, null);
                ViewHolder holder = new ViewHolder();
                holder.timeStampView = view.findViewById(R.id.item_time_stamp);
                holder.tagView = view.findViewById(R.id.item_tag);
                holder.countView = view.findViewById(R.id.count_tag);
                holder.packageNameView = view.findViewById(R.id.pkg_name);
                holder.versionView = view.findViewById(R.id.version);
                view.setTag(holder);
            }
            ViewHolder hold = (ViewHolder) view.getTag();
            DropBoxData dropBoxData = mDropBoxDataList.get(position);
            hold.tagView.setText(dropBoxData.tag);
            hold.timeStampView.setText(Utility.getDate(dropBoxData.timeTAG));
            // The version shows as the code followed by the name in parentheses; for example, code
            // 12 and name "1.2" display as "12(1.2)".
            hold.versionView
                    .setText(dropBoxData.versionCode + "(" + dropBoxData.versionName + ")");
            hold.packageNameView.setText(dropBoxData.packageName);
            // The row number is position + 1, so the first row shows "1".
            hold.countView.setText(Integer.toString(position + 1));
            return view;
        }
    }

    /**
     * ViewHolder caches the row's five text views so that reused rows skip the findViewById
     * lookups.
     */
    private static class ViewHolder {
        TextView timeStampView;
        TextView tagView;
        TextView countView;
        TextView packageNameView;
        TextView versionView;
    }
}
