/*
 * Displays the current APR report as one block of scrollable text. onCreateView only inflates the
 * layout. onResume fetches the report again and sets its toString() output, so the text is rebuilt
 * each time the fragment returns to the foreground.
 */
package com.melrolia.stbmonitor.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.stbmonitor.R;
import com.melrolia.stbmonitor.report.APRReport;

public class ErrorInfoFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.apr_info, container, false);
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        TextView reportTV = getView().findViewById(R.id.error_report);
        // This lets the TextView itself scroll a report longer than its visible area.
        reportTV.setMovementMethod(new ScrollingMovementMethod());
        APRReport newReport = APRReport.getAPRReport();
        reportTV.setText(newReport.toString());
    }
}
