/*
 * Promo screen that shows a four-slide auto-advancing carousel and offers two actions for the user
 * whose details arrive in the launching Intent's extras. One button fills the VPN profile named
 * "s" with the user's credentials and a country taken from the chosen server row, passes that
 * profile's UUID to LaunchVPN and closes this screen. The shared VPNStatus flag keeps repeated
 * taps from starting that launch twice. The other button opens a dialog of eight payment entries,
 * and picking one opens a payment page whose query holds the email, an MD5 of the password and an
 * MD5 check value, then shows a warning dialog.
 */
package com.brilatro.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brilatro.openvpn.Item;
import com.brilatro.openvpn.LaunchVPN;
import com.brilatro.openvpn.R;
import com.brilatro.openvpn.VPNStatus;
import com.brilatro.openvpn.VpnProfile;
import com.brilatro.openvpn.core.ProfileManager;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;
import com.synnapps.carouselview.ViewListener;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Mpromo extends Activity {

    /**
     * One drawable per slide. Its length (4) sets the page count, and sampleTitles and sampletext
     * are read at the same positions, so those arrays need at least four entries.
     */
    int[] sampleImages = {R.drawable.sc1, R.drawable.sc2, R.drawable.sc3, R.drawable.sc4};
    String[] sampleTitles;
    String[] sampletext;
    /**
     * The activity itself, kept so the anonymous listeners can pass it wherever a Context is
     * needed. It is assigned in onCreate before any listener can fire.
     */
    Context BrilaTro_Contex = null;

    CarouselView customCarouselView;
    TextView carouselLabel;

    ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            imageView.setImageResource(sampleImages[position]);
        }
    };

    /**
     * Builds each slide from the view_custom2 layout and fills its image, title and text for the
     * given position. It relies on sampleTitles and sampletext having been loaded in onCreate.
     */
    ViewListener viewListener = new ViewListener() {

        @Override
        public View setViewForPosition(int position) {

            // Get carouselView layout programmatically
            View customView = getLayoutInflater().inflate(R.layout.view_custom2, null);

            TextView labelTextView = customView.findViewById(R.id.labelTextView);
            ImageView slideImageView = customView.findViewById(R.id.fruitImageView);
            TextView slideTextView = customView.findViewById(R.id.textView12);


            slideImageView.setImageResource(sampleImages[position]);
            labelTextView.setText(sampleTitles[position]);
            slideTextView.setText(sampletext[position]);

            return customView;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mini_promo);

        BrilaTro_Contex = this;


        // Each extra is read with getSerializable and cast. The launching Intent must supply a
        // String under each of the first three keys and an Integer server index under the fourth.
        final String user_email =(String) getIntent().getExtras().getSerializable("user_email");
        final String user_password =(String) getIntent().getExtras().getSerializable("user_password");
        final String serv_base =(String) getIntent().getExtras().getSerializable("serv_base");
        final Integer i_pos_s = (Integer) getIntent().getExtras().getSerializable("i_pos_s");




        Button buttonexistuser1 = findViewById(R.id.buttonexistuser1);

        buttonexistuser1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores this activity in the shared singleton. The singleton's flag then works as
                // a latch: the first tap sets it before any other work, so later taps skip the
                // block, unless the profile lookup sets it back to false.
                VPNStatus g = VPNStatus.getInstance();
                g.setCAuth(BrilaTro_Contex);
                if(!g.getData())
                {
                    g.setData(true);
                    ProfileManager profileManager = ProfileManager.getInstance(BrilaTro_Contex);
                    VpnProfile profile = profileManager.getProfileByName("s");
                    if (profile==null) { g.setData(false); return; } // no profile s: another try may follow
                    profile.mUsername = user_email;
                    profile.mPassword = user_password;
                    // serv_base holds one server per line with semicolon-separated fields. The
                    // line at index i_pos_s is picked and its first field becomes the country; for
                    // example, with serv_base "A;1\nB;2" and i_pos_s 1 the country is "B". The
                    // split uses the platform line separator, a newline on Android.
                    profile.mCountry = serv_base.split(System.getProperty("line.separator"))[i_pos_s].split(";")[0];

                    Intent intent = new Intent(BrilaTro_Contex, LaunchVPN.class);
                    // LaunchVPN finds the profile through the UUID string given under EXTRA_KEY.
                    // After the launch is requested, finish() removes this screen from the back
                    // stack.
                    intent.putExtra(LaunchVPN.EXTRA_KEY,profileManager.getProfileByName("s").getUUID().toString());
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                    finish();
                }
            }
        });

        Button button_free22221 = findViewById(R.id.button_free22221);
        button_free22221.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The order here sets the row index the dialog handler receives: index 0 is the
                // first entry and index 7 the last. Each index matches the branch below that
                // appends the corresponding paym value.
                final Item[] items = {
                        new Item("Bitcoin",R.drawable.bitcoin_icon_100),
                        new Item("BTC-E code",R.drawable.btce_icon_100),
                        new Item("Visa|MC",R.drawable.visa_icon_100),
                        new Item("LiqPay",R.drawable.liqpay_icon_100),
                        new Item("PayPal",R.drawable.paypal_icon_100),
                        new Item("WebMoney",R.drawable.webmoney_icon_100),
                        new Item("Qiwi",R.drawable.qiwi_icon_100),
                        new Item("Payeer",R.drawable.payeer_icon_100)
                };


                // select_dialog_item is the platform's row layout for list dialogs. getView keeps
                // its text1 TextView and places the entry's icon to the left of the label.
                ListAdapter adapter = new ArrayAdapter<Item>(
                        BrilaTro_Contex,
                        android.R.layout.select_dialog_item,
                        android.R.id.text1,
                        items){
                    public View getView(int position, View convertView, ViewGroup parent) {
                        //User super class to create the View
                        View v = super.getView(position, convertView, parent);
                        TextView tv = v.findViewById(android.R.id.text1);
                        //Put the image on the TextView
                        tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

                        //Add margin between image and text (support various screen densities)
                        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                        // dp5 turns 5 dp into pixels, adding 0.5 before the int cast so the value
                        // rounds. At density 1.5 this gives 5 * 1.5 + 0.5 = 8.0, so 8 px; at
                        // density 2.0 it gives 10.5, so 10 px.
                        tv.setCompoundDrawablePadding(dp5);


                        return v;
                    }
                };

                new AlertDialog.Builder(BrilaTro_Contex)
                        .setTitle("Promo 1,5 month - 17$")
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                String curr_pass_smd5 = null;
                                try {
                                    // The query built below carries the password only as this MD5
                                    // hex digest.
                                    curr_pass_smd5 = getmd5hex(user_password);
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                // The check value takes two steps: the email, the hashed password
                                // and a fixed suffix are joined here, and the result is replaced
                                // by its own MD5 hex just below.
                                String check_md = user_email + curr_pass_smd5 + "vpn-provider.example_check";


                                try {
                                    check_md = getmd5hex(check_md);
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }


                                // Values are appended as they are. Each branch below then adds its
                                // own paym value and opens the same endpoint.
                                String pay_params = "signup_email=" + user_email + "&signup_pass=" + curr_pass_smd5 + "&check=" + check_md;
                                // item is the tapped row index in items. An index outside 0 to 7
                                // opens no page but still reaches the warning dialog.
                                if(item == 0) {
                                    pay_params = pay_params + "&paym=bitcoin";
                                    // ACTION_VIEW with an https Uri hands the page to whichever
                                    // installed app handles web links.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                } else if(item == 1) {
                                    pay_params = pay_params + "&paym=btce";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item == 2) {
                                    pay_params = pay_params + "&paym=visa";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item == 3) {
                                    pay_params = pay_params + "&paym=liqpay";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item == 4) {
                                    pay_params = pay_params + "&paym=paypal";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item == 5) {
                                    pay_params = pay_params + "&paym=webmoney";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item == 6) {
                                    pay_params = pay_params + "&paym=qiwi";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }else if(item == 7) {
                                    pay_params = pay_params + "&paym=payeer";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-provider.example/clients/payments/create_tran_f_f?" + pay_params));
                                    startActivity(intent);
                                }


                                // The warning is built right after the payment page is requested,
                                // whichever entry was picked.
                                AlertDialog.Builder builder;
                                // Theme_Material_Dialog_Alert exists only from API 21 (Lollipop),
                                // so older devices use the default dialog theme.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(BrilaTro_Contex, android.R.style.Theme_Material_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(BrilaTro_Contex);
                                }
                                builder.setTitle("Warning")
                                        .setMessage(R.string.mpromo_info)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            // Nothing needs doing here, because AlertDialog closes
                                            // itself when a button is tapped.
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        }).show();




            }
        });


        Resources res = getResources();
        // These arrays are loaded before the view listener is attached, because viewListener reads
        // them when the carousel builds its slides.
        sampleTitles = res.getStringArray(R.array.sampleTitles1);
        sampletext = res.getStringArray(R.array.sampletext1);

        customCarouselView = findViewById(R.id.customCarouselView);
        carouselLabel = findViewById(R.id.carouselLabel);

        try {
            // Four pages, advancing every 4000 ms. The view listener supplies whole slide layouts
            // rather than images only.
            customCarouselView.setPageCount(sampleImages.length);
            customCarouselView.setSlideInterval(4000);
            customCarouselView.setViewListener(viewListener);
        } catch (Exception e) {


        }




    }
    // Returns the MD5 digest of the text as 32 lowercase hex characters.
    public String getmd5hex(String curr_text) throws NoSuchAlgorithmException {

        // Hashes the text's bytes in the platform default charset.
        MessageDigest m = MessageDigest.getInstance("MD5");
        m.reset();
        m.update(curr_text.getBytes());
        byte[] digest = m.digest();
        // Signum 1 makes the 16-byte digest read as a non-negative number, so toString(16) adds no
        // minus sign, though it does drop leading zero digits.
        BigInteger bigInt = new BigInteger(1, digest);
        String hashtext = bigInt.toString(16);
        // Now we need to zero pad it if you actually want the full 32 chars.
        while (hashtext.length() < 32) {
            // For example, a digest whose first byte is 0x0a gives 31 hex digits, so one 0 is
            // added at the front to reach 32.
            hashtext = "0" + hashtext;
        }
        return hashtext;
    }
}
