/*
 * Builds the Double VPN tab from the semicolon-separated server lines of MainActivity.serv_base,
 * skipping lines that contain ";ded;", and lets the user pick two servers for a chain. On the
 * button, tariff codes of 2 or more start a background thread. It saves the route on the server,
 * points config/d.ovpn at the first server, re-imports profile d through ConfigConverter when the
 * file changed, and starts LaunchVPN with d. The VPNStatus flag is set during a connect so
 * repeated taps are ignored. LaunchVPN clears it, or start_double_vpn does when d is missing.
 * Lower tariffs are offered the account page.
 */
package com.brilatro.openvpn.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.brilatro.openvpn.LaunchVPN;
import com.brilatro.openvpn.R;
import com.brilatro.openvpn.VPNStatus;
import com.brilatro.openvpn.VpnProfile;
import com.brilatro.openvpn.activities.ConfigConverter;
import com.brilatro.openvpn.activities.MainActivity;
import com.brilatro.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

// Double VPN tab: two servers in a chain, through profile d
public class DoubleFrag extends Fragment {

    public View mainView = null;
    /**
     * Holds exactly the lines shown, so a spinner position indexes both this list and the
     * adapter's lists.
     */
    public ArrayList<String> serv_lines = new ArrayList<String>();
    public Spinner curr_spiner;
    public Spinner curr_spiner1;
    public MainActivity main;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.double_l, container, false);
        main = (MainActivity) getActivity();

        ArrayList<String> serv_country = new ArrayList<String>();
        ArrayList<Integer> serv_img = new ArrayList<Integer>();
        serv_lines.clear();
        for (String line : ((MainActivity) getActivity()).serv_base.split(System.getProperty("line.separator"))) {
            if (!line.isEmpty() && line.indexOf(";ded;") < 0) {
                serv_lines.add(line);
                serv_country.add(line.split(";")[0]);
                serv_img.add(getResources().getIdentifier(line.split(";")[3], "drawable", getActivity().getPackageName()));
            }
        }

        curr_spiner = (Spinner) mainView.findViewById(R.id.spinner);
        curr_spiner1 = (Spinner) mainView.findViewById(R.id.spinner1);
        // Both spinners share one adapter, so both positions index the same serv_lines entries.
        CustomAdapter customAdapter = new CustomAdapter(getActivity(), serv_img, serv_country);
        curr_spiner.setAdapter(customAdapter);
        curr_spiner1.setAdapter(customAdapter);
        // Random positions are picked only when there is at least one line, because nextInt(0)
        // throws.
        if (!serv_lines.isEmpty()) {
            Random rand = new Random();
            curr_spiner.setSelection(rand.nextInt(serv_lines.size()));
            curr_spiner1.setSelection(rand.nextInt(serv_lines.size()));
        }

        mainView.findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (main.general_tarif_code >= 2) {
                    VPNStatus g = VPNStatus.getInstance();
                    // When getData is true a connect is already under way, and this tap does
                    // nothing.
                    if (!g.getData()) {
                        g.setData(true);
                        // the server is called off the main thread
                        new Thread() {
                            public void run() {
                                try {
                                    // save_double_route runs first. If it throws, the config is
                                    // left untouched and no launch starts.
                                    save_double_route();
                                    check_serv_conf_ip();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                } else {
                    new AlertDialog.Builder(getActivity()).setMessage("Your tariff plan not inclusive DoubleVPN connection, wanna go to Account and change tariff plan?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
            }
        });
        return mainView;
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example/account/")));
            }
        }
    };

    // Points d.ovpn at the first server; re-imports d when its remote changed
    public void check_serv_conf_ip() throws IOException {
        // Only the first spinner sets the address written into d.ovpn; the second spinner reaches
        // the server only through the saved route.
        String need_serv_ip = serv_lines.get(curr_spiner.getSelectedItemPosition()).split(";")[2];
        File file = new File(main.getFilesDir(), "config/d.ovpn");
        BufferedReader br = new BufferedReader(new FileReader(file));
        String strLine, new_config_file = "";
        boolean need_change = false;
        while ((strLine = br.readLine()) != null) {
            if (strLine.startsWith("remote ") && !strLine.split(" ")[1].equals(need_serv_ip)) {
                need_change = true;
                strLine = strLine.replace(strLine.split(" ")[1], need_serv_ip);
            }
            // Lines are joined again with the platform line separator, and the whole file is
            // rewritten even when only one line changed.
            new_config_file += strLine + System.getProperty("line.separator");
        }
        br.close();

        if (need_change) {
            FileWriter fw = new FileWriter(file);
            fw.write(new_config_file);
            fw.close();
            final ProfileManager profileManager = ProfileManager.getInstance(main);
            // The old d is removed before the import, because getProfileByName("d") would
            // otherwise still find it. The import creates a profile with a new UUID.
            VpnProfile old_profile = profileManager.getProfileByName("d");
            if (old_profile != null) {
                profileManager.removeProfile(main, old_profile);
            }
            Intent startImport = new Intent(main, ConfigConverter.class);
            startImport.setAction(ConfigConverter.IMPORT_PROFILE);
            startImport.setData(Uri.fromFile(file));
            // The import activity runs on the main thread while the worker below blocks waiting
            // for it.
            main.startActivityForResult(startImport, 231);
            // wait for the profile import (30 s at most) before launching
            new Thread() {
                public void run() {
                    try {
                        // The returned profile is not used. start_double_vpn looks up d again, and
                        // if the import did not arrive within 30 s it clears the VPN flag and
                        // returns.
                        profileManager.waitForProfile("d", 30000);
                        start_double_vpn();
                    } catch (InterruptedException e) {
                    }
                }
            }.start();
        } else {
            // When the remote is unchanged, the existing d profile is launched directly.
            start_double_vpn();
        }
    }

    public void start_double_vpn() {
        VpnProfile profile = ProfileManager.getInstance(main).getProfileByName("d");
        if (profile == null) {
            VPNStatus.getInstance().setData(false);
            return;
        }
        // Credentials and country are set on the in-memory profile; LaunchVPN's
        // setConnectedVpnProfile then writes them to the profile file.
        profile.mUsername = main.user_email;
        profile.mPassword = main.user_password;
        profile.mCountry = serv_lines.get(curr_spiner.getSelectedItemPosition()).split(";")[0];

        Intent intent = new Intent(main, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        main.startActivity(intent);
    }

    // Keeps the route on the server: <route id of the first>=<index of the second>
    public void save_double_route() throws IOException, NoSuchAlgorithmException {
        // With a first server whose route id is 11 and the second spinner at position 2, the query
        // gets "11=2".
        String route = serv_lines.get(curr_spiner.getSelectedItemPosition()).split(";")[4] + "=" + curr_spiner1.getSelectedItemPosition();
        // The password is sent as its getmd5hex digest. apro_check is the digest of the e-mail,
        // that digest and a fixed suffix joined together.
        String user_pass = main.getmd5hex(main.user_password);
        String check_s = main.getmd5hex(main.user_email + user_pass + "CHECK_SALT");
        HttpGet request = new HttpGet(MainActivity.server() + "/clients/vpn_client/double_save_route?user=" + URLEncoder.encode(main.user_email, "UTF-8")
                + "&pass=" + user_pass + "&apro_check=" + check_s + "&" + route);
        // The reply is read to the end, but its content is not used. A client or network failure
        // throws here and ends the worker before the config step.
        EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity(), "UTF-8");
    }
}
