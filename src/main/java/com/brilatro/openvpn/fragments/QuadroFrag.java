/*
 * Fragment that lets the user pick four servers from a list, records that choice with a remote
 * service and then starts the VPN profile named "q". onCreateView parses the activity's server
 * list text into three parallel lists that back four spinners, whose listeners store the chosen
 * positions in route_id1 to route_id4. A press on the connect button, when the tariff code allows
 * it and the VPNStatus flag is clear, sets that flag and runs save_quad_route and then
 * check_serv_conf_ip on a background thread. check_serv_conf_ip points the q.ovpn config at the
 * first server's host, re-imports the profile if the file changed, and hands off to
 * start_quad_vpn, which fills in credentials and launches LaunchVPN.
 */
package com.brilatro.openvpn.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.brilatro.openvpn.LaunchVPN;
import com.brilatro.openvpn.R;
import com.brilatro.openvpn.VPNStatus;
import com.brilatro.openvpn.VpnProfile;
import com.brilatro.openvpn.activities.ConfigConverter;
import com.brilatro.openvpn.activities.MainActivity;
import com.brilatro.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * route_id1 to route_id4 and serv_lines are written on the UI thread by spinner callbacks and
 * onCreateView, and read by the background thread the connect button starts.
 */
public class QuadroFrag extends Fragment {



    /**
     * Root view inflated in onCreateView, used to look up the button and spinners.
     */
    public View mainView = null;
    public SharedPreferences sp = null;
    /**
     * Country names from field 0 of each kept server line, parallel to serv_img and serv_lines so
     * one index picks the same server in all three.
     */
    public ArrayList<String> serv_country = new ArrayList<String>();
    /**
     * Drawable resource ids looked up by the name in field 3; getIdentifier gives 0 when no
     * drawable of that name exists.
     */
    public ArrayList<Integer> serv_img = new ArrayList<Integer>();
    // the lines that the spinners show, in their order
    public ArrayList<String> serv_lines = new ArrayList<String>();
    /**
     * Host activity, cast once in onCreateView; supplies the server list, tariff code, user
     * credentials, files dir and md5 helper.
     */
    public MainActivity main_activity = null;
    private String[] arraySpinner;

    /**
     * Spinner positions, each an index into serv_lines; route_id1 picks the host, country and
     * route key, while the other three only go into the saved route string.
     */
    public int route_id1;
    public int route_id2;
    public int route_id3;
    public int route_id4;


    /**
     * Raw server list text copied from MainActivity.serv_base, one semicolon-separated server per
     * line.
     */
    public String serv_base_s = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.quadro_l, container, false);

        main_activity = (MainActivity) getActivity();
        serv_base_s = main_activity.serv_base;

        Button connect_btn =  (Button)mainView.findViewById(R.id.button4);
        connect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tariff codes below 4 get the prompt to change plan instead of a connection.
                if (main_activity.general_tarif_code >= 4){

                    VPNStatus g = VPNStatus.getInstance();
                    // The flag keeps a second press from starting another connect while one is
                    // under way; start_quad_vpn clears it when profile q is missing.
                    if (!g.getData()) {
                        g.setData(true);
                        // Each step has its own catch, so a failed route save still lets the
                        // config check and connect go ahead.
                        new Thread() { public void run() {
                        try {
                            save_quad_route();
                        } catch (Exception e) {

                        }
                        try {
                            check_serv_conf_ip();
                        } catch (Exception e) {

                        }
                        }}.start();
                    }

                }else
                {
                    // Both buttons share dialogClickListener, which acts only for Yes.
                    new AlertDialog.Builder(getActivity()).setMessage("Your tariff plan not inclusive QuadroVPN connection, wanna go to Account and change tariff plan?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }



            }});

        // Lines containing ";ded;" or with fewer than four fields are skipped; for example
        // "Germany;a;hostA;flag_de" is kept with country Germany and drawable flag_de, and all
        // three lists grow together.
        BufferedReader bufReader = new BufferedReader(new StringReader(serv_base_s));
        String line = null;
        // Clearing first keeps the lists from growing each time the view is recreated.
        serv_country.clear();
        serv_img.clear();
        serv_lines.clear();
        try {
            while( (line = bufReader.readLine()) != null ) {
                if (line.indexOf(";ded;") < 0 && line.split(";").length > 3){
                    serv_lines.add(line);
                    serv_country.add(line.split(";")[0]);
                    serv_img.add(getResources().getIdentifier( line.split(";")[3], "drawable", getActivity().getPackageName()));
                }
            }
        } catch(Exception e) {

        }

        Spinner curr_spiner = (Spinner)mainView.findViewById(R.id.spinner);
        Spinner curr_spiner1 = (Spinner)mainView.findViewById(R.id.spinner1);
        Spinner curr_spiner2 = (Spinner)mainView.findViewById(R.id.spinner2);
        Spinner curr_spiner3 = (Spinner)mainView.findViewById(R.id.spinner3);


        // Each listener only records the position; nothing acts on it until the connect button
        // reads the four fields.
        curr_spiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                route_id1 = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        curr_spiner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                route_id2 = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        curr_spiner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                route_id3 = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        curr_spiner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                route_id4 = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        try {
                // One adapter over the image and country lists serves all four spinners, so each
                // lists the servers in serv_lines order and a position maps straight into
                // serv_lines.
                CustomAdapter customAdapter = new CustomAdapter(getActivity(), serv_img, serv_country);

                curr_spiner.setAdapter(customAdapter);
                curr_spiner1.setAdapter(customAdapter);
                curr_spiner2.setAdapter(customAdapter);
                curr_spiner3.setAdapter(customAdapter);

        } catch (Exception e) {

        }


        // Each spinner starts on a random server; with an empty list nextInt throws
        // IllegalArgumentException, which is caught and leaves the default selections.
        try {
            int serv_size = serv_country.size();
            Random rand = new Random();
            curr_spiner.setSelection(rand.nextInt(serv_size));
            curr_spiner1.setSelection(rand.nextInt(serv_size));
            curr_spiner2.setSelection(rand.nextInt(serv_size));
            curr_spiner3.setSelection(rand.nextInt(serv_size));
        } catch (Exception e) {

        }

        return mainView;
    }




    /**
     * Yes opens the account page with an ACTION_VIEW intent; No just closes the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/account/"));
                    startActivity(intent);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };


/**
 * Points every "remote" line of files/config/q.ovpn at the host in field 2 of the first spinner's
 * server, then connects. The file is rebuilt in memory; only when some host differed is it written
 * back and the profile re-imported before start_quad_vpn, otherwise start_quad_vpn runs at once. A
 * missing file throws FileNotFoundException to the caller.
 */
public void check_serv_conf_ip() throws IOException, InterruptedException {


        String need_serv_ip = serv_lines.get(route_id1).split(";")[2];

        String apps_dir = main_activity.getFilesDir().getPath();

        File file = new File(apps_dir+"/config/q.ovpn");
        FileInputStream fstream1 = new FileInputStream(file);
        BufferedReader br  = new BufferedReader(new InputStreamReader(fstream1));
        String strLine;
        String new_onfig_file = "";
        boolean need_chenge = false;

        while ((strLine = br.readLine()) != null)   {
            // Matches any line containing "remote " anywhere, not only at its start.
            if (strLine.indexOf("remote ") >= 0 )
            {
                                // line format: remote <host> <port> <proto>
                String old_ip = strLine.split(" ")[1];
                // Example: need_serv_ip hostB and line "remote hostA 1194 udp" gives "remote hostB
                // 1194 udp"; String.replace swaps every occurrence of hostA in that line.
                if (!old_ip.equals(need_serv_ip)){
                    need_chenge = true;
                    strLine = strLine.replace(old_ip,need_serv_ip);
                }
            }
            // Lines are rejoined with the platform line separator, so the rewritten file uses it
            // throughout.
            new_onfig_file += strLine+System.getProperty("line.separator");
        }

        br.close();


    if (need_chenge) {

        FileOutputStream fdstream = new FileOutputStream(new File(apps_dir + "/config/q.ovpn"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fdstream));
        bw.write(new_onfig_file);
        bw.close();


        ProfileManager profileManager = ProfileManager.getInstance(main_activity);
        VpnProfile mProfile2 = profileManager.getProfileByName("q");
        if (mProfile2 != null) {

            // Removing the old q first means a later lookup of q can only find the profile
            // imported from the edited file.
            ProfileManager.getInstance(main_activity).removeProfile(main_activity, mProfile2);
            main_activity.setResult(1);
        }

        Intent startImport = new Intent(main_activity, ConfigConverter.class);
        startImport.setAction(ConfigConverter.IMPORT_PROFILE);
        startImport.setData(Uri.fromFile( new File(main_activity.getFilesDir().getAbsolutePath() + "/config/q.ovpn")));
        // ConfigConverter runs as a separate activity under request code 231, so the new profile
        // is not ready when this call returns.
        startActivityForResult(startImport, 231);


        // wait for the profile import (30 s at most) before launching
        try {
            new Thread() {
                public void run() {
                    try {
                        ProfileManager.getInstance(main_activity).waitForProfile("q", 30000);
                        // If the wait is interrupted, the catch skips start_quad_vpn.
                        start_quad_vpn();
                    } catch (InterruptedException e) {
                    }
                }
            }.start();
        } catch (Exception e){

        }

      } else {
        // Config already matches, so the existing q profile is launched directly.
        start_quad_vpn();
    }

    }


    /**
     * Launches profile q with the user's credentials and the first server's country; onCreateView
     * must have run so serv_lines and main_activity are set.
     */
    public void start_quad_vpn(){


        ProfileManager profileManager = ProfileManager.getInstance(main_activity);
        VpnProfile profile = profileManager.getProfileByName("q");
        if (profile == null) { VPNStatus.getInstance().setData(false); return; } // no profile q: another try may follow
        profile.mUsername = main_activity.user_email;
        profile.mPassword = main_activity.user_password;
        profile.mCountry= serv_lines.get(route_id1).split(";")[0];

        Intent intent = new Intent(main_activity, LaunchVPN.class);
        // LaunchVPN receives the profile as its UUID string under EXTRA_KEY.
        intent.putExtra(LaunchVPN.EXTRA_KEY, profileManager.getProfileByName("q").getUUID().toString() );
        intent.setAction(Intent.ACTION_MAIN);
        main_activity.startActivity(intent);

    }


    /**
     * Sends the chosen route to the server as a GET; route_id1 gives the route key, and route_id4,
     * route_id3 and route_id2 follow in that order.
     */
    public void save_quad_route() throws IOException, NoSuchAlgorithmException {
        // Permits network access on the calling thread under StrictMode on releases after
        // Gingerbread.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        // Example: field 4 "k" with route_id4 2, route_id3 0 and route_id2 5 gives the query
        // parameter "k=2-0-5"; a line with fewer than five fields makes split's index throw
        // ArrayIndexOutOfBoundsException.
        String saved_route = serv_lines.get(route_id1).split(";")[4] +"=" + Integer.toString(route_id4) + "-"+Integer.toString(route_id3) + "-"+Integer.toString(route_id2);

        String user_mail = main_activity.user_email;
        String user_pass = main_activity.user_password;
        user_pass = main_activity.getmd5hex(user_pass);
        // The check value is the md5 hex of the email, the hashed password and a fixed salt,
        // joined in that order, and is sent as apro_check.
        String check_s = main_activity.getmd5hex(user_mail + user_pass + "CHECK_SALT");

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Only the email is URL-encoded; the hex values and the route string go in as they are.
        HttpGet request = new HttpGet( MainActivity.server()+"/clients/vpn_client/quad_save_route?user="+URLEncoder.encode(user_mail, "UTF-8")+"&pass="+user_pass+"&apro_check="+check_s+"&"+saved_route);
        HttpResponse response;

        try {
            response = httpClient.execute(request);
        } catch(Exception e) {
            // retry through the fallback proxy
            HttpHost proxy = new HttpHost("203.0.113.10", 7199);
            // A failed first attempt is retried once on the same client through the proxy, with
            // credentials from MainActivity.proxyCredentials; a second failure propagates.
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy );
            httpClient.getCredentialsProvider().setCredentials(new AuthScope("203.0.113.10", 7199), MainActivity.proxyCredentials());
            response = httpClient.execute(request);
        }

        // Reads the response body as UTF-8 text, which consumes the entity; the text is not kept.
        EntityUtils.toString(response.getEntity(), "UTF-8");

    }


}
