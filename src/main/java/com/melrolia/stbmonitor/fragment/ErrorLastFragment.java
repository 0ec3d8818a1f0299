/*
 * Lists recorded exceptions grouped by category. On each resume it asks the APRReport for the set
 * belonging to each ExceptionCategory, in enum order. It places a header item built from the
 * category name in front of that category's items, then hands the flat list to NormalAdapter. The
 * adapter draws headers and records with the same row layout and tells them apart by whether an
 * item's title is non-null.
 */
package com.melrolia.stbmonitor.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.stbmonitor.R;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class ErrorLastFragment extends Fragment {

    APRReport mAPRReport;
    Context mContext ;
    HashMap<ExceptionCategory, TreeSet<APRReport.ExceptionItem>> exceptionCategotyMap;
    NormalAdapter mAdapter;

    /**
     * Each constant carries its matching APRReport value as rank. The order of declaration fixes
     * the order of the list sections, because values() returns constants in that order.
     */
    public enum ExceptionCategory {
        FATAL (APRReport.FATAL),
        MODEMISU (APRReport.MODEMISU),
        CRASH (APRReport.CRASH),
        ANR (APRReport.ANR),
        WTF (APRReport.WTF),
        Other (APRReport.Other);

        public int rank;

        ExceptionCategory(int rank) {
            this.rank = rank;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This Context is set before onResume runs, and onResume passes it to the adapter to get
        // its inflater.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.apr_last, container, false);
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        mAPRReport = APRReport.getAPRReport();
        ListView exceptionList = getView().findViewById(R.id.error_list);
        ArrayList<APRReport.ExceptionItem> exceptionItemList = new ArrayList<>();
        TreeSet<APRReport.ExceptionItem> exceptionTreeSet;
        for (ExceptionCategory type : ExceptionCategory.values()) {
            exceptionTreeSet = mAPRReport.getSpecificExceptionSet(type);
            // A header is added for every category, even one whose set is empty, so all six
            // section titles always appear.
            exceptionItemList.add(new APRReport.ExceptionItem(type.toString()));
            if(exceptionTreeSet.size() != 0){
                exceptionItemList.addAll(exceptionTreeSet);
            }
        }
        // A fresh adapter is built on each resume, so the list shows the report as fetched at that
        // moment.
        mAdapter = new NormalAdapter(mContext, exceptionItemList);
        exceptionList.setAdapter(mAdapter);
    }

    /***
     * Holds the text views of one list row.
     */
    public class ViewHolder{
        TextView tagTV;
        TextView versionTV;
        TextView pkgTV;
        TextView countTV;
        TextView lastTimeTV;
    }

    /***
     * A normal adapter for listview in 'Exception Page'.
     */
    public class NormalAdapter extends BaseAdapter{
        private ArrayList<APRReport.ExceptionItem> mExceptionList;
        private LayoutInflater myInflater;


        public NormalAdapter(Context context, ArrayList<APRReport.ExceptionItem> exceptionList) {
            myInflater = LayoutInflater.from(context);
            this.mExceptionList = exceptionList;
        }

        @Override
        public int getCount() {
            return mExceptionList.size();
        }

        @Override
        public Object getItem(int position) {
            return mExceptionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id. Ids are therefore not stable across the rebuild that
            // happens on resume.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder ;
            View view = convertView;
            // Row views are inflated, and their text views looked up, only when there is no
            // recycled view. A recycled row reuses the holder stored in its tag.
            if(convertView == null)
            {
                holder = new ViewHolder();
                view=myInflater.inflate(R.layout.apr_item_row, null);
                holder.versionTV = view.findViewById(R.id.version);
                holder.pkgTV = view.findViewById(R.id.pkg_name);
                holder.countTV =view.findViewById(R.id.total_count);
                holder.tagTV=view.findViewById(R.id.tag);
                holder.lastTimeTV=view.findViewById(R.id.last_time);
                view.setTag(holder);
            }
            else{
                holder = (ViewHolder) view.getTag();
            }
            // A header row shows its title in green in the count column and clears the other
            // fields. The clearing matters because a recycled view may still hold a previous
            // record's text.
            if(mExceptionList.get(position).title != null) {
                holder.countTV.setTextColor(Color.GREEN);
                holder.countTV.setText(""+ mExceptionList.get(position).title);
                holder.tagTV.setText("");
                holder.lastTimeTV.setText("");
                holder.pkgTV.setText("");
                holder.versionTV.setText("");
            } else {
                holder.countTV.setTextColor(Color.RED);
                holder.countTV.setText("" + mExceptionList.get(position).getCount());
                holder.tagTV.setText(mExceptionList.get(position).getTag());
                holder.lastTimeTV.setText(Utility.getDate(mExceptionList.get(position).getLatestTimeTag()));
                holder.pkgTV.setText(mExceptionList.get(position).getPackageName());
                // The version code comes first, with the version name in parentheses, for example
                // code "12" and name "1.2" give "12(1.2)".
                holder.versionTV.setText(mExceptionList.get(position).getVersionCode()+"("+ mExceptionList.get(position).getVersionName()+")");
            }
            return view;
        }

    }
}
