/*
 * Shows a non-cancelable dialog listing ports, each row with a colored status light, a message and
 * a progress bar, and counts how many ports have connected or failed. A caller creates it with
 * newInstance, which makes a fresh port list. The caller then adds ports, sets a delegate and
 * reports each port's progress, connection, failure, loss or close. Once every port is connected
 * the delegate is told; once every port has either connected or failed, the Retry and Cancel
 * buttons are enabled again, and those buttons forward to the delegate. The list, adapter,
 * counters and delegate are static, so all instances share them.
 */
package de.quaribex.iknixlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quaribex.iknixlib.models.Port;

import java.util.ArrayList;

public class PortControlFragment extends DialogFragment {

    int mNum;
    private ListView lv;
    /**
     * Assigned in onCreateDialog; the set* methods call it, so the dialog must be created before
     * any port status is reported.
     */
    static PortAdapter myAdapter;
    static OnPortControlInterface delegate;

    static ArrayList<Port> mPortList;
    /**
     * Both counters are compared against mPortList.size(); clearPorts puts them back to zero.
     */
    static int connectedCount=0;
    static int failedCount=0;

    public static PortControlFragment newInstance(int title) {
        PortControlFragment frag = new PortControlFragment();
        frag.setCancelable(false);
        Bundle args = new Bundle();
        args.putInt("title", title);
        frag.setArguments(args);
        // Replaces the shared list, so ports added for any earlier instance are dropped.
        mPortList = new ArrayList<Port>();
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter reads the static mPortList directly, so the list shows ports whether they
        // were added before or after the dialog was built.
        lv = new ListView(getActivity().getApplicationContext());
        myAdapter = new PortAdapter(getActivity().getApplicationContext());
        lv.setAdapter(myAdapter);

        return new AlertDialog.Builder(getActivity()).setCancelable(false).setView(lv).setPositiveButton(R.string.lbl_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                retryConnection();
            }
        })
                .setNegativeButton(R.string.lbl_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                abortConnection();
                            }
                        }).create();
    }

    public void setDelegate(OnPortControlInterface del) {
        delegate = del;
    }

    /**
     * Skipped while no dialog exists, so early calls do nothing.
     */
    private void enableButtons(boolean enable) {
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negButton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
            positiveButton.setEnabled(enable);
            negButton.setEnabled(enable);
        }
    }

    /** List data- handler and model Adaptor
     */

    public void addPort(Port p) {
        mPortList.add(p);
        // A port added while already connected is counted at once.
        if(p.connected )
        {
            connectedCount++;
        }
    }

    public void clearPorts() {
        connectedCount=0;
        failedCount=0;
        mPortList.clear();
    }

    public boolean hasPorts() {
        return (mPortList.size() != 0);
    }

    /**
     * Example: with 3 ports, the third connect makes connectedCount 3 and fires the delegate. With
     * 2 connected and 1 failed, the sum reaches 3 and only the buttons come back.
     */
    public void setConnected(Port p) {
        connectedCount++;
        myAdapter.notifyDataSetChanged();
        if(connectedCount==mPortList.size()) {
            sendDelayedAllPortsConnectedDelegate();
        } else if(connectedCount+failedCount>=mPortList.size()) {
            enableButtons(true);
        }
    }
    /**
     * Calls the delegate at once on the current thread, so setDelegate must have run first.
     */
    public void sendDelayedAllPortsConnectedDelegate() {
        System.out.println("Send All ports connected\n");
        delegate.portStatusAllPortsConnected();
    }

    public void setFailed(Port p) {
        failedCount++;
        myAdapter.notifyDataSetChanged();
        if(connectedCount+failedCount>=mPortList.size()) {
            enableButtons(true);
        }
    }
    /**
     * A lost port moves from the connected count to the failed count. The floor at zero stops a
     * loss with no matching connect from driving the count negative.
     */
    public void setLost(Port p) {
        if(connectedCount>0) {
            connectedCount--;
        }
        failedCount++;
        myAdapter.notifyDataSetChanged();
        if(connectedCount+failedCount>=mPortList.size()) {
            enableButtons(true);
        }
    }
    /**
     * Unlike setLost, this leaves failedCount, the buttons and the row display unchanged.
     */
    public void setClosed(Port p) {
        if(connectedCount>0) {
            connectedCount--;
        }
    }
    public void retryConnection() {
        delegate.portStatusRetry();
    }
    public void abortConnection() {
        delegate.portStatusCancel();
    }
    /**
     * Progress 1 marks the start of an attempt, so Retry and Cancel stay locked until the counters
     * show every port settled.
     */
    public void setProgress(Port p) {
        if(p.getConnectionProgress() == 1) {
            enableButtons(false);
        }
        myAdapter.notifyDataSetChanged();
    }

    private static class PortAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public PortAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        public int getCount()	 {
            return mPortList.size();
        }

        public Object getItem(int position) {
            return mPortList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its child views are cached in a
            // ViewHolder tag; otherwise the cached holder is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.connect_port_view, null);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.port_name);
                holder.msg = (TextView) convertView.findViewById(R.id.message);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.bar = (ProgressBar) convertView.findViewById(R.id.progress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Port p = mPortList.get(position);
            holder.name.setText(p.name);
            int progValue = p.getConnectionProgress();

            // Values below 8 show the port's status text with the yellow light, 8 and 10 show its
            // last error with the red light, and 9 shows the connected label with the green light.
            // Higher values leave the recycled row's previous text and icon in place.
            if(progValue < 8) {
                holder.msg.setText(p.lastStatus);
                holder.icon.setImageResource(R.drawable.status_led_yellow);
            } else if(progValue == 8) {
                holder.msg.setText(p.lastError);
                holder.icon.setImageResource(R.drawable.status_led_red);
            } else if(progValue == 9) {
                holder.msg.setText(R.string.lbl_connected);
                holder.icon.setImageResource(R.drawable.status_led_green);
            } else if(progValue == 10) {
                holder.msg.setText(p.lastError);
                holder.icon.setImageResource(R.drawable.status_led_red);
            }

            holder.bar.setProgress(progValue);

            return convertView;
        }

        static class ViewHolder {
            TextView name;
            ImageView icon;
            ProgressBar bar;
            TextView msg;
        }
    }
}
