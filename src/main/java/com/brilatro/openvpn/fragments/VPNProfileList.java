/*
 * Lists each non-empty server line of MainActivity.serv_base with its flag and country, using the
 * same field layout as the Double VPN tab but without filtering lines out. A tap hands the row
 * position, which counts only non-empty lines, to MainActivity.check_serv_conf_ip. Any exception
 * from that call is printed, and the tap has no other effect.
 */
package com.brilatro.openvpn.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brilatro.openvpn.activities.MainActivity;

import java.util.ArrayList;

// Standard VPN tab: every server of the list; a tap connects to it
public class VPNProfileList extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ArrayList<String> serv_country = new ArrayList<String>();
        ArrayList<Integer> serv_img = new ArrayList<Integer>();
        for (String line : ((MainActivity) getActivity()).serv_base.split(System.getProperty("line.separator"))) {
            if (!line.isEmpty()) {
                serv_country.add(line.split(";")[0]);
                serv_img.add(getResources().getIdentifier(line.split(";")[3], "drawable", getActivity().getPackageName()));
            }
        }
        setListAdapter(new CustomAdapter(getActivity(), serv_img, serv_country));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            ((MainActivity) getActivity()).check_serv_conf_ip(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
