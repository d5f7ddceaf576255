/*
 * Shows the signed-in user's VPN account screen: balance, tariff name and time left on the
 * subscription, plus a sign-out button and a button that opens either a payment chooser or the
 * account web page. onCreateView reads the stored email, password and tariff code from the default
 * shared preferences and wires the buttons. It then either starts a background thread running
 * getsynch or, if the last sync began at most 30 seconds ago, calls loadsett to redraw cached
 * strings. getsynch posts hashed credentials to the server, splits the reply, posts label updates
 * to the main thread and stores the same text in the save_* fields that loadsett reads back;
 * get_serv_time and getmd5hex support it.
 */
package com.brilatro.openvpn.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brilatro.openvpn.Item;
import com.brilatro.openvpn.R;
import com.brilatro.openvpn.activities.MainActivity;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MyAccount extends Fragment{

    /**
     * Inflated in onCreateView; getsynch and loadsett find their labels in it and post UI work to
     * it, so both need onCreateView to have run first.
     */
    public View mainView = null;
    public SharedPreferences sp = null;
    public Context BrilaTro_Contex = null;
    public String user_email = "";
    public String user_pass = "";
    /**
     * Copied from the "apro_tariff" preference; the value 88 switches the account button to the
     * payment chooser.
     */
    public int general_tarif_code = 0;
    /**
     * When the last sync was started; null means no sync has run on this fragment instance yet or
     * the last one failed.
     */
    public Date account_synch_t = null;

    /**
     * Display strings cached by getsynch and replayed by loadsett; save_sub_col must be a colour
     * string Color.parseColor accepts, and it defaults to white.
     */
    public String save_money_s = "";
    public String save_tp_s = "";
    public String save_sub_s = "";
    public String save_sub_col = "#FFFFFF";

    @Override
public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
    this.mainView = inflater.inflate(R.layout.apro_account_f, container, false);
    sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    BrilaTro_Contex = getActivity();
    // Missing preferences read as empty strings and tariff 0, so a signed-out user gets an empty
    // name button and the web-page branch of the account button.
    final String username = sp.getString("apro_email","");
    this.general_tarif_code = sp.getInt("apro_tariff",0);
    this.user_email = username;
    this.user_pass = sp.getString("apro_pass","");

    final Button curr_username_btn = (Button)this.mainView.findViewById(R.id.button2);
    curr_username_btn.setText(username);

    final Button signout_btn = (Button)this.mainView.findViewById(R.id.button3);
    signout_btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only email and password are cleared; the stored tariff code stays, and commit writes
            // synchronously before the task is restarted.
            final SharedPreferences.Editor sp_e = MyAccount.this.sp.edit();
            sp_e.putString("apro_email","");
            sp_e.putString("apro_pass","");
            sp_e.commit();

            Intent intent = new Intent(MyAccount.this.getActivity(), MainActivity.class);
            // CLEAR_TASK together with NEW_TASK drops every activity in the task, so Back cannot
            // return to this account screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    });

    final Button account_btn = (Button)this.mainView.findViewById(R.id.button5);

    if(this.general_tarif_code==88) {
        account_btn.setText(R.string.account_btn1);
    }
    account_btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Reads the field when clicked, not when the listener was built, so it follows the
            // value loaded in onCreateView.
            if(general_tarif_code==88) {

                // The array position is the item index passed to the dialog click handler below,
                // so the order here must match the paym branches 0 to 7.
                final Item[] items = {new Item("Bitcoin", R.drawable.bitcoin_icon_100), new Item("BTC-E code", R.drawable.btce_icon_100), new Item("Visa|MC", R.drawable.visa_icon_100), new Item("LiqPay", R.drawable.liqpay_icon_100), new Item("PayPal", R.drawable.paypal_icon_100), new Item("WebMoney", R.drawable.webmoney_icon_100), new Item("Qiwi", R.drawable.qiwi_icon_100), new Item("Payeer", R.drawable.payeer_icon_100)};

                ListAdapter adapter = new ArrayAdapter<Item>(
                        BrilaTro_Contex,
                        android.R.layout.select_dialog_item,
                        android.R.id.text1,
                        items){
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);

                        //Put the image on the TextView
                        tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

                        // Converts 5 dp to pixels with rounding; at density 2.0 it gives (int)(10
                        // + 0.5) = 10 px between icon and text.
                        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                        tv.setCompoundDrawablePadding(dp5);

                        return v;
                    }
                };

                new AlertDialog.Builder(BrilaTro_Contex)
                        .setTitle("Promo 1,5 month - 17$")
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // If MD5 is unavailable this stays null, and string concatenation
                                // then puts the text "null" into both the check value and the URL.
                                String curr_pass_smd5 = null;
                                try {
                                    curr_pass_smd5 = MyAccount.this.getmd5hex(MyAccount.this.user_pass);
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                // The check value is md5(email + md5(password) + salt), so the
                                // server can recompute it from the same three parts.
                                String check_md = MyAccount.this.user_email + curr_pass_smd5 + "YOUR_PAYMENT_CHECK_SALT";
                                try {
                                    check_md = MyAccount.this.getmd5hex(check_md);
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                // The email is URL-encoded because it can hold characters such as
                                // '+' or '@'; both hashes are lowercase hex and need no encoding.
                                String pay_params = "signup_email=" + Uri.encode(MyAccount.this.user_email) + "&signup_pass=" + curr_pass_smd5 + "&check=" + check_md;
                                // Each choice adds only its own paym value; choosing item 2 opens
                                // the payment page with "...&check=<hash>&paym=visa".
                                if(item==0){
                                    pay_params+="&paym=bitcoin";
                                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                            android.net.Uri.parse("https://service.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item==1){
                                    pay_params+="&paym=btce";
                                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                            android.net.Uri.parse("https://service.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item==2){
                                    pay_params+="&paym=visa";
                                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                            android.net.Uri.parse("https://service.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item==3){
                                    pay_params+="&paym=liqpay";
                                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                            android.net.Uri.parse("https://service.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item==4){
                                    pay_params+="&paym=paypal";
                                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                            android.net.Uri.parse("https://service.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item==5){
                                    pay_params+="&paym=webmoney";
                                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                            android.net.Uri.parse("https://service.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item==6){
                                    pay_params+="&paym=qiwi";
                                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                            android.net.Uri.parse("https://service.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item==7){
                                    pay_params+="&paym=payeer";
                                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                                            android.net.Uri.parse("https://service.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }

                                // The warning is shown for every choice right after the browser
                                // intent starts, and its OK button only closes it.
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(BrilaTro_Contex, android.R.style.Theme_Material_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(BrilaTro_Contex);
                                }
                                builder.setTitle("Warning")
                                        .setMessage("After payming, please restart application!")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();

                            }
                        }).show();

            }else{
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://service.example/account/"));
                startActivity(intent);
            }


        }
    });

    // Refresh from the server at most every 30 seconds, otherwise show the cached values
    if(account_synch_t==null){
        // The time is stamped before the thread starts, so reopening within 30 seconds shows the
        // cache even while this sync is still running.
        account_synch_t = new Date();
        new Thread() { public void run() { getsynch(); } }.start();
    }else{
        long diff = new Date().getTime() - account_synch_t.getTime();
        // Integer division floors the seconds: 30999 ms gives 30 and uses the cache, while 31000
        // ms gives 31 and syncs again.
        long diff_s = diff / 1000;
        if(diff_s>30) {
            account_synch_t = new Date();
            new Thread() { public void run() { getsynch(); } }.start();
        }else{
            loadsett();
        }

    }

    return this.mainView;
}

/**
 * Redraws the three labels from the save_* strings without any network call.
 */
public void loadsett(){
try {
    final TextView balanceTextView = (TextView) this.mainView.findViewById(R.id.textView7);
    balanceTextView.setText(save_money_s);

    // The parseInt below throws on an empty save_tp_s, and the catch then leaves the tariff and
    // subscription labels as they were.
    final TextView tariffTextView = (TextView) this.mainView.findViewById(R.id.textView9);

    ((MainActivity) getActivity()).general_tarif_code = Integer.parseInt(save_tp_s);
    // The first matching branch wins; a code of "88" matches none of "1", "2" or "4" and reaches
    // the FreeVPN branch.
    if (save_tp_s.indexOf("1") >= 0) {
        tariffTextView.setText("StandardVPN");
    } else if (save_tp_s.indexOf("2") >= 0) {
        tariffTextView.setText("DoubleVPN");
    } else if (save_tp_s.indexOf("4") >= 0) {
        tariffTextView.setText("QuadroVPN");
    } else if (save_tp_s.indexOf("88") >= 0) {
        tariffTextView.setText("FreeVPN");
    }

    final TextView textViewToChange = (TextView) this.mainView.findViewById(R.id.textView11);
    textViewToChange.setText(save_sub_s);
    // The cached colour is white unless the last sync found the subscription over, in which case
    // it is red.
    textViewToChange.setTextColor(Color.parseColor(save_sub_col));

}catch (Exception e) {
}
}


public void getsynch(){
    // Runs off the main thread (onCreateView starts it); the labels are set on the main thread
    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
        // Lets this thread run network calls under a policy that permits everything; it applies
        // only to the thread that calls it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    try{
        DefaultHttpClient httpClient=new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(MainActivity.server()+"/clients/vpn_client/cabinet");

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The password never goes out as typed: the server gets its MD5 plus md5(email + that MD5
        // + salt) as a check value.
        String user_pass_md5 = this.getmd5hex(this.user_pass);
        String check_sd = this.getmd5hex(this.user_email+user_pass_md5+"YOUR_CLIENT_CHECK_SALT");

        params.add(new BasicNameValuePair("apro_login", this.user_email));
        params.add(new BasicNameValuePair("apro_pass", user_pass_md5));
        params.add(new BasicNameValuePair("apro_check", check_sd));

        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        HttpEntity respEntity = null;
        try{
            // Any failure of the direct request makes the client retry the same post through a
            // fixed proxy with credentials from MainActivity.
            HttpResponse response = httpClient.execute(httpPost);
            respEntity = response.getEntity();
        }catch(Exception e) {
            // Retry through the fallback proxy
            HttpHost proxy = new HttpHost("203.0.113.10", 7199);
            // Proxy and credentials are set on this client only; if the proxied attempt also
            // throws, the outer catch shows ERROR.
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            httpClient.getCredentialsProvider().setCredentials(new AuthScope("203.0.113.10", 7199), MainActivity.proxyCredentials());

            HttpResponse response = httpClient.execute(httpPost);
            respEntity = response.getEntity();
        }

        // Response format: balance;tariff code;subscription end
        final String content = EntityUtils.toString(respEntity);

        // The reply is split on ';', so "12.50;2;unlim" gives balance "12.50$", tariff DoubleVPN
        // and subscription "Unlimited"; fewer than three fields throws and lands in the outer
        // catch.
        final String balance_c = content.split(";")[0];
        final TextView balanceTextView = (TextView) this.mainView.findViewById(R.id.textView7);
        // Runnables posted to the view run on the main thread in posting order, so a later ERROR
        // post overwrites values posted earlier in a failed pass.
        mainView.post(new Runnable() { public void run() { balanceTextView.setText(balance_c+"$"); }});
        this.save_money_s = balance_c+"$";

        final String tarrifcode_c = content.split(";")[1];
        final TextView tariffTextView = (TextView) this.mainView.findViewById(R.id.textView9);

        // The raw code is cached so that loadsett can map it to a name and set the activity's
        // tariff code the same way.
        this.save_tp_s = tarrifcode_c;
        mainView.post(new Runnable() { public void run() {
        if(tarrifcode_c.indexOf("1")>=0){
            tariffTextView.setText("StandardVPN");
        }else if(tarrifcode_c.indexOf("2")>=0){
            tariffTextView.setText("DoubleVPN");
        }else if(tarrifcode_c.indexOf("4")>=0){
            tariffTextView.setText("QuadroVPN");
        }else if(tarrifcode_c.indexOf("88")>=0){
            tariffTextView.setText("FreeVPN");
        }
        }});

        ((MainActivity)getActivity()).general_tarif_code = Integer.parseInt(this.save_tp_s);

        // A third field containing "unlim" anywhere counts as unlimited; anything else must parse
        // as "yyyy-MM-dd HH:mm:ss".
        final String sub_end_c = content.split(";")[2];
        if(sub_end_c.indexOf("unlim")>=0){
            final TextView textViewToChange = (TextView) this.mainView.findViewById(R.id.textView11);
            mainView.post(new Runnable() { public void run() {
            textViewToChange.setText("Unlimited");
            textViewToChange.setTextColor(Color.parseColor("#FFFFFF"));
            }});
            this.save_sub_s = "Unlimited";
            this.save_sub_col = "#FFFFFF";
        }else{
            // A parse failure of the end date is not caught by the inner try, so it goes to the
            // outer catch and shows ERROR on all three labels.
            SimpleDateFormat parserSDF=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date sub_end_date = parserSDF.parse(sub_end_c);
            try{
                // Remaining time is measured against the server's clock, not the device's, so a
                // wrong device clock does not change it.
                String serv_time = this.get_serv_time();
                Date serv_date = parserSDF.parse(serv_time);

                long diff = sub_end_date.getTime() - serv_date.getTime();
                if(diff>0){
                    // Fields are not zero-padded: a difference of 90061000 ms gives 1 day, 1 h, 1
                    // min, 1 s and shows "1 days 1:1:1".
                    long diff_days = diff / (24 * 60 * 60 * 1000);
                    long diff_hours = diff / (60 * 60 * 1000) % 24;
                    long diff_min = diff / (60 * 1000) % 60;
                    long diff_sec = diff / 1000 % 60;
                    final TextView textViewToChange = (TextView) this.mainView.findViewById(R.id.textView11);
                    mainView.post(new Runnable() { public void run() {
                    textViewToChange.setText(( Long.toString(diff_days) + " days "+diff_hours+":"+diff_min+":"+diff_sec) );
                    textViewToChange.setTextColor(Color.parseColor("#FFFFFF"));
                    }});
                    this.save_sub_s = Long.toString(diff_days) + " days "+diff_hours+":"+diff_min+":"+diff_sec;
                    this.save_sub_col = "#FFFFFF";
                }else{
                    final TextView textViewToChange = (TextView) this.mainView.findViewById(R.id.textView11);
                    mainView.post(new Runnable() { public void run() {
                    textViewToChange.setText("Your subscription is over!");
                    textViewToChange.setTextColor(Color.parseColor("#FF0038"));
                    }});
                    this.save_sub_s = "Your subscription is over!";
                    this.save_sub_col = "#FF0038";
                }
            }catch (Exception eee) {
                // Only the label shows the exception text; save_sub_s and save_sub_col keep their
                // earlier values for loadsett.
                final TextView textViewToChange = (TextView) this.mainView.findViewById(R.id.textView11);
                mainView.post(new Runnable() { public void run() { textViewToChange.setText(eee.toString()); }});
            }
        }

    }catch(Exception e) {
        account_synch_t = null; // nothing cached: the next opening asks the server again
        // Label changes are posted because this catch runs on the background thread.
        mainView.post(new Runnable() { public void run() {
        final TextView textViewToChange = (TextView) mainView.findViewById(R.id.textView11);
        textViewToChange.setText("ERROR");
        final TextView balanceTextView = (TextView) mainView.findViewById(R.id.textView7);
        balanceTextView.setText("ERROR");
        final TextView tariffTextView = (TextView) mainView.findViewById(R.id.textView9);
        tariffTextView.setText("ERROR");
        }});
    }

}

/**
 * Fetches the server's current time as text in the format getsynch parses, retrying through the
 * same proxy if the direct request throws.
 */
public String get_serv_time() throws IOException, ParseException {
    DefaultHttpClient httpClient=new DefaultHttpClient();
    HttpGet request=new HttpGet( MainActivity.server()+"/clients/vpn_client/time" );

    HttpResponse response = null;
    try{
       response = httpClient.execute(request);
    }catch(Exception e) {
        // Retry through the fallback proxy
        HttpHost proxy = new HttpHost("203.0.113.10", 7199);
        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

        httpClient.getCredentialsProvider().setCredentials(new AuthScope("203.0.113.10", 7199), MainActivity.proxyCredentials());
        // If the proxied request also throws, the exception goes back to getsynch, whose inner
        // catch shows its text.
        response = httpClient.execute(request);
    }

    // The first character of the response is skipped
    final String content = EntityUtils.toString(response.getEntity(), "UTF-8");
    // An empty reply makes substring(1) throw, which getsynch's inner catch also turns into label
    // text.
    return content.substring(1);

}

    // Hex MD5 digest, zero-padded to 32 characters
    public String getmd5hex(String curr_text) throws NoSuchAlgorithmException {
        MessageDigest m = MessageDigest.getInstance("MD5");
        m.reset();
        // getBytes() uses the platform's default charset, so non-ASCII text hashes according to
        // that charset.
        m.update(curr_text.getBytes());
        byte[] digest = m.digest();
        // Signum 1 reads the 16 digest bytes as a non-negative number, so toString(16) never
        // yields a minus sign but drops leading zero digits.
        BigInteger bigInt = new BigInteger(1,digest);
        String hashtext = bigInt.toString(16);
        // Restores dropped leading zeros: a digest starting with byte 0x0f prints as 31 hex digits
        // and gets one "0" in front.
        while(hashtext.length() < 32 ){
            hashtext = "0"+hashtext;
        }

        return hashtext;
    }



}
