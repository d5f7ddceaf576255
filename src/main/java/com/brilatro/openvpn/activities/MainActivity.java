/*
 * Runs the account and connection flow of a VPN client. On launch it reads the stored email,
 * password and tariff from default shared preferences. With both credentials present, a background
 * thread fetches the server list and the user's key archive, then opens the tabbed main window.
 * Without them it shows a startup carousel leading to sign-in or sign-up, whose success paths run
 * the same fetch chain. Key archives are unpacked under the app's files directory, renamed to
 * fixed profile files and passed to ConfigConverter for import. user_email, user_password,
 * general_tarif_code and serv_base are the state shared between these steps.
 */
package com.brilatro.openvpn.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilatro.openvpn.LaunchVPN;
import com.brilatro.openvpn.R;
import com.brilatro.openvpn.VPNStatus;
import com.brilatro.openvpn.VpnProfile;
import com.brilatro.openvpn.core.ProfileManager;
import com.brilatro.openvpn.fragments.DoubleFrag;
import com.brilatro.openvpn.fragments.MyAccount;
import com.brilatro.openvpn.fragments.QuadroFrag;
import com.brilatro.openvpn.fragments.VPNProfileList;
import com.koushikdutta.ion.Ion;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;
import com.synnapps.carouselview.ViewListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.rauschig.jarchivelib.ArchiveEntry;
import org.rauschig.jarchivelib.ArchiveStream;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;

public class MainActivity extends Activity {
	  /**
	   * Carousel on the startup layout; it is looked up only in startup_view_start, so it stays
	   * null until that view is shown.
	   */
	  CarouselView customCarouselView;
	    TextView carouselLabel;
	    /**
	     * Title array loaded by startup_view_start before the carousel listener is set;
	     * viewListener reads it by page index, so it needs at least as many items as sampleImages.
	     */
	    String[] sampleTitles;
	    /**
	     * Body text array paired by index with sampleTitles and sampleImages; loaded at the same
	     * moment as the titles.
	     */
	    String[] sampletext;
	/**
	 * Set from preferences in onCreate or from the form after a successful sign-in or sign-up;
	 * kept as typed, and each request hashes it with getmd5hex where the form needs a hash.
	 */
	public String user_email="";
	public String user_password="";
	/**
	 * Assigned in onCreate and again in openmainWindow, because the action bar is only given tabs
	 * after the main layout is set.
	 */
	public ActionBar bar = null; 
	/**
	 * Set to this in onCreate and used as the Context from background threads, dialogs, intents
	 * and ProfileManager calls; null before onCreate runs.
	 */
	public Context BrilaTro_Contex = null;
	
	
	/**
	 * Server list text, one server per line, fields separated by ';'; startSvpn reads field 0 as
	 * the country and check_serv_conf_ip reads field 2 as the remote address. Empty until
	 * get_serv_base or get_serv_base_f runs.
	 */
	public String serv_base = "";
	// The account server's base address: the one setting that points every call at it
	public static String server() { return System.getProperty("brilatro.server", "https://service-host.example"); }
	// The fallback proxy's account: settings too, so that no build carries it
	public static UsernamePasswordCredentials proxyCredentials() { return new UsernamePasswordCredentials(System.getProperty("brilatro.proxy.user", ""), System.getProperty("brilatro.proxy.password", "")); }
	/**
	 * Tariff 88 selects the reduced path: f_login and serv_base_f requests, a single profile, the
	 * promo redirect in startSvpn and only two tabs. Any other value takes the full path. onCreate
	 * overwrites this default with the stored value, which itself defaults to 0.
	 */
	public int general_tarif_code=1;
	
    /**
     * Five startup slides; this array's length sets the carousel page count, so positions 0 to 4
     * must also exist in the title and text arrays.
     */
    int[] sampleImages = { R.drawable.startup1,  R.drawable.startup2, R.drawable.startup3, R.drawable.startup4,R.drawable.startup5 };

	//SERVERS CONNECTED
	public String servers_country_connected="";

    /**
     * Maps a carousel position straight to its drawable; the position must be below
     * sampleImages.length.
     */
    ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            imageView.setImageResource(sampleImages[position]);
        } 
    };
    /**
     * Inflates a fresh view_custom page for each position and fills its image, title and text from
     * the three parallel arrays at the same index.
     */
    ViewListener viewListener = new ViewListener() {
        @Override 
        public View setViewForPosition(int position) {
            // The null parent means the layout's root attributes are not resolved against a
            // container; the carousel attaches the returned view itself.
            View customView = getLayoutInflater().inflate(R.layout.view_custom, null);
            //set view attributes here
            TextView labelTextView = (TextView) customView.findViewById(R.id.labelTextView);
            ImageView slideImageView = (ImageView) customView.findViewById(R.id.fruitImageView);
            TextView slideTextView = (TextView) customView.findViewById(R.id.textView12);
            slideImageView.setImageResource(sampleImages[position]);
            labelTextView.setText(sampleTitles[position]);
            slideTextView.setText(sampletext[position]);
            return customView;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bar = getActionBar(); 
		// The login layout with the loading image stays up while the background thread below
		// decides between the main window and the startup view.
		setContentView(R.layout.apro_login);
		 
		ImageView new_gif = (ImageView) findViewById(R.id.imageView2);
		Ion.with(new_gif).load("android.resource://com.brilatro.openvpn/" + R.drawable.loading_gif);
		
		
		 BrilaTro_Contex=this;
		 // Default shared preferences hold every persisted value here: apro_email, apro_pass,
		 // apro_tariff, apro_status, apro_servbase and free_acc.
		 final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		 try{
	    user_email = sp.getString("apro_email", "");
	     user_password = sp.getString("apro_pass", "");
	     // A missing tariff reads as 0, which takes the full path rather than the 88 path.
	     general_tarif_code = sp.getInt("apro_tariff", 0);

	     
	   // Auto-login needs both a non-empty email and a non-empty password; if either is empty the
	   // startup carousel is shown instead.
	   if(!user_email.equals("")){if(!user_password.equals(""))
		   {
	    	   //STATUS 1: OPEN MAIN WINDOW AND START VPN AGAIN
	    	   boolean connect_ovpn = true;
	    	    // A stored apro_status of 1 sets connect_ovpn_f to false. That selects the branch
	    	    // that also starts LaunchVPN after the fetch; any other value only opens the main
	    	    // window.
	    	    int connect_now = sp.getInt("apro_status", 0);
	    		if(connect_now==1)
	    			connect_ovpn=false;
	    		 
	    	final boolean connect_ovpn_f = connect_ovpn;
	    	// The fetch chain runs off the main thread, and every exception inside it is
	    	// swallowed, so a failed fetch can leave the loading layout on screen.
	    	new Thread() { public void run() { try { //THE SERVER IS CALLED OFF THE MAIN THREAD
	    	if(connect_ovpn_f)
	    	{
	    	// The server list must be fetched before the keys because get_users_f_kays and
	    	// get_users_kays end in get_subs_tariff, and later steps index into serv_base.
	    	if(general_tarif_code==88)	
	    	{
	    		get_serv_base_f();
	    		get_users_f_kays();
	    		// setContentView and tab setup must run on the UI thread, hence runOnUiThread from
	    		// this worker.
	    		runOnUiThread(new Runnable() { public void run() { openmainWindow(); }});
	    	} 
	    	else
	    	{
	    		get_serv_base();
	    		get_users_kays();
	    		runOnUiThread(new Runnable() { public void run() { openmainWindow(); }});
	    	}
	    	}
	    	else
	    	{
	    		if(general_tarif_code==88)
	    		{
		    		get_serv_base_f();
		    		get_users_f_kays();
		    		runOnUiThread(new Runnable() { public void run() { openmainWindow(); }});
		    		
		    	        // LaunchVPN is started with ACTION_MAIN and no profile extra, right after
		    	        // the main window is queued.
		    	        Intent intent = new Intent(BrilaTro_Contex,LaunchVPN.class);
		    	        intent.setAction(Intent.ACTION_MAIN);
		    	          startActivity(intent);
	    		}
	    			else
	    				{
	    				get_serv_base();
	    				get_users_kays();
	    				runOnUiThread(new Runnable() { public void run() { openmainWindow(); }});
	    		 
	    	    	Intent intent = new Intent(BrilaTro_Contex,LaunchVPN.class);
	    	        intent.setAction(Intent.ACTION_MAIN);
	    	          startActivity(intent);
	    				}
	    		
	    	}
	    	} catch (Exception e) { } }}.start();

		   }
	     else {
	    		// Email present but password empty: fall back to the first-run screen.
	    		startup_view_start();
	    	}
	     }
	     else {
	    		startup_view_start();
	    	}
		 }catch(Exception e)
		 {
			 	// Any failure reading preferences, such as a value stored under a different type,
			 	// also lands on the startup view.
			 	startup_view_start();
		 }
		
		
    }
    
    /**
     * Swaps to the sign-up layout and wires the password field so that the keyboard's Done or
     * Search action behaves like tapping the sign-up button.
     */
    public void signup_view_start()
    { 
    	 
		setContentView(R.layout.apro_signup);
		final EditText psswrd_textviup = (EditText) findViewById(R.id.editText2up);
		psswrd_textviup.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only Search and Done are consumed; any other IME action returns false and keeps
		        // the default behaviour.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH||actionId == EditorInfo.IME_ACTION_DONE) {
		        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            // The keyboard is hidden before ButtonSignUPfnction swaps the button for a
		            // progress bar.
		            imm.hideSoftInputFromWindow(psswrd_textviup.getWindowToken(), 0);
		            ButtonSignUPfnction(findViewById(R.id.buttonup));
		            handled = true;
		        }
		        return handled;
		    }
		});	
    }
    
    public void startup_view_start()
    { 
    	 
		// Resource arrays are read right after the layout is set and before setViewListener,
		// because the listener dereferences them for the first page.
		setContentView(R.layout.startup);
	 
		 sampleTitles = getResources().getStringArray(R.array.sampleTitles);
		 sampletext = getResources().getStringArray(R.array.sampletext);
		// The existing-user button swaps to the sign-in layout in place and wires its password
		// field's Done or Search action to ButtonLoginFunc.
		Button buttonexistuser = (Button)findViewById(R.id.buttonexistuser);
		buttonexistuser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setContentView(R.layout.apro_signin);

				final EditText psswrd_textvi = (EditText) findViewById(R.id.editText2);
				psswrd_textvi.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
				    @Override
				    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				        boolean handled = false;
				        if (actionId == EditorInfo.IME_ACTION_SEARCH||actionId == EditorInfo.IME_ACTION_DONE) {
				            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				            imm.hideSoftInputFromWindow(psswrd_textvi.getWindowToken(), 0);
				            ButtonLoginFunc(findViewById(R.id.button));
				            handled = true;
				        }
				        return handled;
				    }
				});
			} 

			
	}); 	Button button_free2222 = (Button)findViewById(R.id.button_free2222); 
	// The free-account button opens the sign-up layout.
	button_free2222.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) { 	
			signup_view_start(); //SIGN UP START VIEW
		}

		
}); 
        customCarouselView = (CarouselView) findViewById(R.id.customCarouselView);
        carouselLabel = (TextView) findViewById(R.id.carouselLabel);
        // Carousel setup errors are swallowed so the buttons above stay usable even if the
        // carousel cannot be configured.
        try{
           
        	customCarouselView.setPageCount(sampleImages.length);
        	// Pages advance every 4000 ms.
        	customCarouselView.setSlideInterval(4000);
            customCarouselView.setViewListener(viewListener);}catch (Exception e)
            {
            	
            }
    }
    
    /**
     * Set by the first back press on the main or startup screens and cleared 2000 ms later by a
     * posted Runnable.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
    	// findViewById returns null when the sign-in or sign-up layout is not the current content,
    	// so these two checks tell which screen is showing.
    	View needSfocus = findViewById(R.id.apro_signin_id);
    	View needSfocus1 = findViewById(R.id.apro_signup_id);
    	if (needSfocus != null  && needSfocus.getVisibility() == View.VISIBLE) {
    		 // From sign-in or sign-up, back restarts this activity in a cleared task. onCreate
    		 // then runs again, showing the startup carousel or auto-logging in if credentials
    		 // were stored.
    		 Intent intent = new Intent(BrilaTro_Contex, MainActivity.class);
		    	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		         startActivity(intent);
    	}
    	else {
    		if(needSfocus1 != null  && needSfocus1.getVisibility() == View.VISIBLE)
    		{
    			 Intent intent = new Intent(BrilaTro_Contex, MainActivity.class);
    		    	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		         startActivity(intent);
    		}
    		else
    		{
        // A second press inside the 2000 ms window performs the normal back action. Example:
        // presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms only re-arm the
        // flag.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;

        // The Handler binds to the calling thread's looper, which is the UI thread here, so the
        // reset runs there.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    		}
    	}
    }
    
   /**
    * Fetches the user's key name with a get_keyh login post and downloads the archive when the
    * current s.ovpn does not already reference it. A please_gen reply triggers a key_generate
    * post, a 500 ms pause and one more login post. get_subs_tariff runs last, and every failure is
    * swallowed.
    */
   public void get_users_kays()//KEY GENERATE AND DOWNLOAD CALL THIS FUNC
   {
	   try{ 
		   // Lifting the thread policy stops strict mode from flagging the blocking HTTP calls
		   // below if this method runs on the main thread.
		   if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		      }
		   
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(server()+"/clients/vpn_client/login");
		   
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		String curr_login_s =user_email;
		String curr_pass_s = user_password;
		// The server receives the MD5 hex of the password, plus a check value that is the MD5 hex
		// of login, password hash and a fixed suffix joined in that order.
		String curr_pass_smd5 = getmd5hex(curr_pass_s); 
		String check_md = curr_login_s+curr_pass_smd5+"CHECK_SALT_PLACEHOLDER";
		check_md=getmd5hex(check_md);
		   params.add(new BasicNameValuePair("login", curr_login_s));
		   params.add(new BasicNameValuePair("pass", curr_pass_smd5));
		   params.add(new BasicNameValuePair("check", check_md));
		   params.add(new BasicNameValuePair("cmd", "get_keyh"));
		   		      httpPost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
		   		   
		   		      HttpResponse response; 
		   		      HttpEntity respEntity;
		   try {
	    	// The first attempt goes direct. On any exception the same client is switched to the
	    	// proxy with proxyCredentials() and retried once, and a second failure reaches the
	    	// outer catch. The proxy setting stays on this client for every later request in the
	    	// method.
	    	response = httpClient.execute(httpPost);
	    	respEntity = response.getEntity();} catch (Exception e){
	    		//USE PROXY
	  	    	  HttpHost proxy = new HttpHost("203.0.113.10", 7199);
	  	    	  
	  	    		  httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	  	    		 httpClient.getCredentialsProvider().setCredentials( 
	  	  	    	        new AuthScope("203.0.113.10", 7199), 
	  	  	    	        proxyCredentials());
	  	    	  
	  	          response = httpClient.execute(httpPost);
	  	        respEntity = response.getEntity();
	  	      }
		   		      
		   		      String content =EntityUtils.toString(respEntity);
	   
	   		        // A substring test, so any reply containing OK counts. The key name is the
	   		        // text between the first and second '-', e.g. OK-abc gives abc.
	   		        if(content.indexOf("OK")>=0)      	   { 
	   		 
	   		        	String key_name = content.split("-")[1];
	   		    // A download and re-import happen only when s.ovpn is absent or its cert name does
	   		    // not contain the key.
	   		    if(!check_key_user(key_name)) { 
	   		     download_konf(key_name);
	   		    }
	   		        } else { if(content.indexOf("please_gen")>=0) {
	   		   		        	
	   		   		        	 // Asks the account server to create a key, then polls login once
	   		   		        	 // more below.
	   		   		        	 HttpPost httpPost1 = new HttpPost(server()+"/clients/account_f");
	   		   		   		   
	   		   		   		    List<NameValuePair> params1 = new ArrayList<NameValuePair>();
	   		   		   		    
	   		   		   		    params1.add(new BasicNameValuePair("cmd", "key_generate"));
	   		   		   		 params1.add(new BasicNameValuePair("tpch_lang", "en"));
	   		   		   		   	
	   		   		   				      httpPost1.setEntity(new UrlEncodedFormEntity(params1,HTTP.UTF_8));
	   		   		   			
	   		   		   				    try {
	   		   		   			    	response = httpClient.execute(httpPost1);
	   		   		   			    	respEntity = response.getEntity();} catch (Exception e){
	   		   		   			    		//USE PROXY
	   		   		   			    		  HttpHost proxy = new HttpHost("203.0.113.10", 7199);
		   		  	    	    	  
		   		  	    		  httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		   		  	    		 httpClient.getCredentialsProvider().setCredentials( 
		   		  	  	    	        new AuthScope("203.0.113.10", 7199), 
		   		  	  	    	        proxyCredentials());
		   		  	    	  
		   		  	          response = httpClient.execute(httpPost1);
		   		  	        respEntity = response.getEntity();
	   		   		   			    	}
	   		   		   		      String content1 =EntityUtils.toString(respEntity);
	   		   		   		      // The 500 ms pause gives the server time before the same
	   		   		   		      // get_keyh post is sent again.
	   		   		   		      Thread.sleep(500);
	   		   		   		   try {
		   		   		   			    	// The original post is re-executed; its URL-encoded
		   		   		   			    	// form entity is repeatable, so the body is sent again
		   		   		   			    	// unchanged.
		   		   		   			    	response = httpClient.execute(httpPost);
		   		   		   			    	respEntity = response.getEntity();} catch (Exception e){
		   		   		   			    	 
		   		   		   		    		  HttpHost proxy = new HttpHost("203.0.113.10", 7199);
			   		  	    	    	  
			   		  	    		  httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			   		  	    		 httpClient.getCredentialsProvider().setCredentials( 
			   		  	  	    	        new AuthScope("203.0.113.10", 7199), 
			   		  	  	    	        proxyCredentials());
			   		  	    	  
			   		  	          response = httpClient.execute(httpPost);
			   		  	        respEntity = response.getEntity();
		   		   		   			    	}
		   		   		   		      String content2 =EntityUtils.toString(respEntity);
		   		   		   		      // On this retry the archive is downloaded without the
		   		   		   		      // check_key_user test.
		   		   		   		      if(content2.indexOf("OK")>=0) download_konf(content2.split("-")[1]);
	   		   		   		      
	   		   		   		      
	   		   		   		   }
		   		        }   
	   		      
	   		        // Runs after both the OK and please_gen branches, but is skipped if anything
	   		        // earlier threw.
	   		        get_subs_tariff();
	   }catch(Exception e)
	   { 
	   }
	}
    
/**
 * Same key fetch as get_users_kays for tariff 88 accounts, posting to f_login. It has no
 * key-generation fallback and downloads through download_f_konf, which imports only the s profile.
 */
public void get_users_f_kays()//KEY GENERATE AND DOWNLOAD CALL THIS FUNC
  {
	   
	   try{ 
		   if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		      }
		   
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(server()+"/clients/vpn_client/f_login");
		   
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		String curr_login_s =user_email;
		String curr_pass_s = user_password;
		String curr_pass_smd5 = getmd5hex(curr_pass_s); 
		String check_md = curr_login_s+curr_pass_smd5+"CHECK_SALT_PLACEHOLDER";
		check_md=getmd5hex(check_md);
		   params.add(new BasicNameValuePair("login", curr_login_s));
		   params.add(new BasicNameValuePair("pass", curr_pass_smd5));
		   params.add(new BasicNameValuePair("check", check_md));
		   params.add(new BasicNameValuePair("cmd", "get_keyh"));

		   		 httpPost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
		   		   
		   		      HttpResponse response;
		   		      
		   		      HttpEntity respEntity;
		   		     // Direct first, then one retry through the proxy on the same client, as in
		   		     // get_users_kays.
		   		     try {response = httpClient.execute(httpPost);
		   		    respEntity = response.getEntity();
		   		     } catch (Exception e1){
		   		    	 //USE PROXY
					  	    	  HttpHost proxy = new HttpHost("203.0.113.10", 7199);
					  	    	  
					  	    		  httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					  	    		 httpClient.getCredentialsProvider().setCredentials( 
					  	  	    	        new AuthScope("203.0.113.10", 7199), 
					  	  	    	        proxyCredentials());
					  	    	  
					  	          response = httpClient.execute(httpPost);
					  	        respEntity = response.getEntity();
					  	      }
		   		      
		   		      String content =EntityUtils.toString(respEntity); 
		   		       		        // Debug builds only: shows an alert with the raw reply
		   		       		        // followed by the request parameters; both buttons do nothing.
		   		       		        if (com.brilatro.openvpn.BuildConfig.DEBUG) { // the reply and the request shown: debug builds only
		   		       		        android.app.AlertDialog.Builder builder;
		   		       		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		   		       		            builder = new android.app.AlertDialog.Builder(BrilaTro_Contex, android.R.style.Theme_Material_Dialog_Alert);
		   		       		        } else {
		   		       		            builder = new android.app.AlertDialog.Builder(BrilaTro_Contex);
		   		       		        }

		   		       		       builder.setTitle("Delete entry")
		   		                   .setMessage(content+params.toString())
		   		                   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		   		                       public void onClick(DialogInterface dialog, int which) {
		   		                       }
		   		                   })
		   		                   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		   		                       public void onClick(DialogInterface dialog, int which) {
		   		                       }
		   		                   })
		   		                   .setIcon(android.R.drawable.ic_dialog_alert)
		   		                   .show();
		   		       		        }
		   		       		        
		   		 		 // A reply of the form OK-<name> yields <name>, which is downloaded only
		   		 		 // when s.ovpn does not already reference it.
		   		 		 if(content.indexOf("OK")>=0)
		   		        	{ 
		   		 
		   		        	String key_name = content.split("-")[1];
		   		    if(!check_key_user(key_name)) { 
		   		    	download_f_konf(key_name);
		   		    }
		   		        }
		   
get_subs_tariff();
	   }catch(Exception e)
	   { 
	   }
	}

/**
 * Downloads s<key>.tar.gz into files/s.tar.gz and unpacks it into files/config. It renames
 * Czech.ovpn to s.ovpn, removes any stored profile named s and starts ConfigConverter to import
 * the new file. Network and file errors propagate to the caller.
 */
public void download_f_konf(String key_name) throws IOException  
{
	    String apps_dir = getFilesDir().getPath(); 
          URL u = new URL(server()+"/clients/vpn_keys/s"+key_name+".tar.gz");
          HttpURLConnection c = (HttpURLConnection) u.openConnection();
          c.setRequestMethod("GET");
          c.setDoOutput(false);
          c.connect();
 
          // The archive always lands at the same path, so each download overwrites the previous
          // one.
          FileOutputStream f = new FileOutputStream(new File(apps_dir+"/s.tar.gz"));

          InputStream in = c.getInputStream();

          byte[] buffer = new byte[2048];
          int len1 = 0;
          // read returns -1 at end of stream, which ends the loop; chunks are at most 2048 bytes.
          while ((len1 = in.read(buffer)) > 0) {
              f.write(buffer, 0, len1);
          }
          f.close();
          in.close();
          c.disconnect();

          File archive = new File(apps_dir+"/s.tar.gz");
          File destination = new File(apps_dir+"/config/");
         //create the folder if it does not exist
          
          File file = new File(apps_dir+"/config");
          // The config folder must exist before extraction writes into it; mkdirs also creates any
          // missing parents.
          if(!file.isDirectory())
          {
        	  File dir = new File(apps_dir+"/config/");
        	  dir.mkdirs();
          }
          Archiver archiver = ArchiverFactory.createArchiver("tar", "gz");
          // Extraction goes through extractInto, which refuses entries that resolve outside
          // files/config.
          extractInto(archiver, archive, destination);

          File file_r = new File(apps_dir+"/config/Czech.ovpn");
          // renameTo returns false without throwing when Czech.ovpn is absent, and the import
          // below then reads whatever s.ovpn is present.
          file_r.renameTo(new File(apps_dir+"/config/s.ovpn"));

		try{
            ProfileManager profileManager =ProfileManager.getInstance(BrilaTro_Contex);
  		  VpnProfile mProfile = profileManager.getProfileByName("s");
  		  // The old s profile is removed before the import, so a lookup by name afterwards finds
  		  // only the newly imported one; removal errors are ignored.
  		  if(mProfile!=null)
  		 {
 		    ProfileManager.getInstance(this).removeProfile(BrilaTro_Contex, mProfile);
 		    setResult(1);
  		  } 
		}catch (Exception e)
  		  {
  			  
  		  }
          Intent startImport = new Intent(BrilaTro_Contex, ConfigConverter.class);
		  startImport.setAction(ConfigConverter.IMPORT_PROFILE);
		  startImport.setData(Uri.fromFile(new File(BrilaTro_Contex.getFilesDir().getAbsolutePath()+"/config/s.ovpn")));
		  // Request code 231 returns to onActivityResult, which only prints the data; callers wait
		  // on ProfileManager instead.
		  startActivityForResult(startImport, 231);
}  

/**
 * Full-tariff version of download_f_konf. It unpacks the archive and maps Czech, Canada and
 * Denmark files to s.ovpn, d.ovpn and q.ovpn, rewrites the ports in d and q, removes any stored s,
 * d and q profiles, then starts one import per file.
 */
public void download_konf(String key_name) throws IOException  
{
	    String apps_dir = getFilesDir().getPath(); 
          URL u = new URL(server()+"/clients/vpn_keys/s"+key_name+".tar.gz");
          HttpURLConnection c = (HttpURLConnection) u.openConnection();
          c.setRequestMethod("GET");
          c.setDoOutput(false);
          c.connect();

          FileOutputStream f = new FileOutputStream(new File(apps_dir+"/s.tar.gz"));

          InputStream in = c.getInputStream();

          byte[] buffer = new byte[2048];
          int len1 = 0;
          while ((len1 = in.read(buffer)) > 0) {
              f.write(buffer, 0, len1);
          }
          f.close();
          in.close();
          c.disconnect();

          File archive = new File(apps_dir+"/s.tar.gz");
          File destination = new File(apps_dir+"/config/");
         //create the folder if it does not exist
          
          File file = new File(apps_dir+"/config");
          if(!file.isDirectory())
          {
        	  File dir = new File(apps_dir+"/config/");
        	  dir.mkdirs();
          }
          Archiver archiver = ArchiverFactory.createArchiver("tar", "gz");
          extractInto(archiver, archive, destination);

          File file_r = new File(apps_dir+"/config/Czech.ovpn");
          file_r.renameTo(new File(apps_dir+"/config/s.ovpn"));

          File file_r2 = new File(apps_dir+"/config/Canada.ovpn");
          file_r2.renameTo(new File(apps_dir+"/config/d.ovpn"));

          File file_r3 = new File(apps_dir+"/config/Denmark.ovpn");
          file_r3.renameTo(new File(apps_dir+"/config/q.ovpn"));
          
          //DOUBLE FIX PORT
          update_ovpn_s("/config/d.ovpn","40238");
          update_ovpn_s("/config/q.ovpn","40338");
          
		try{
            ProfileManager profileManager =ProfileManager.getInstance(BrilaTro_Contex);
  		  VpnProfile mProfile = profileManager.getProfileByName("s");
  		  VpnProfile mProfile1 = profileManager.getProfileByName("d");
  		  VpnProfile mProfile2 = profileManager.getProfileByName("q");
  		  // Each stored profile is removed separately, so a missing one does not stop the others;
  		  // any exception skips the remaining removals but not the imports.
  		  if(mProfile!=null)
  		 {
 		    ProfileManager.getInstance(this).removeProfile(BrilaTro_Contex, mProfile);
 		    setResult(1);
  		  } 
  		  if(mProfile1!=null)
   		 {
  		    ProfileManager.getInstance(this).removeProfile(BrilaTro_Contex, mProfile1);
  		    setResult(1);
   		  } 
  		 if(mProfile2!=null)
    		 {
 		    ProfileManager.getInstance(this).removeProfile(BrilaTro_Contex, mProfile2);
 		    setResult(1);
    		  } 
		}catch (Exception e)
  		  {
  			  
  		  }
          // Three imports are started back to back with the same request code, so their results
          // cannot be told apart by code in onActivityResult.
          Intent startImport = new Intent(BrilaTro_Contex, ConfigConverter.class);
		  startImport.setAction(ConfigConverter.IMPORT_PROFILE);
		  startImport.setData(Uri.fromFile(new File(BrilaTro_Contex.getFilesDir().getAbsolutePath()+"/config/s.ovpn")));
		  startActivityForResult(startImport, 231);
		  startImport = new Intent(BrilaTro_Contex, ConfigConverter.class);
		  startImport.setAction(ConfigConverter.IMPORT_PROFILE);
		  startImport.setData(Uri.fromFile(new File(BrilaTro_Contex.getFilesDir().getAbsolutePath()+"/config/d.ovpn")));
		  startActivityForResult(startImport, 231);
		  startImport = new Intent(BrilaTro_Contex, ConfigConverter.class);
		  startImport.setAction(ConfigConverter.IMPORT_PROFILE);
		  startImport.setData(Uri.fromFile(new File(BrilaTro_Contex.getFilesDir().getAbsolutePath()+"/config/q.ovpn")));
		  startActivityForResult(startImport, 231);  
          
}       

/**
 * Extracts each archive entry only after checking that its canonical target lies inside the
 * destination. Example: entry ../x under files/config resolves to files/x, which neither equals
 * the base nor starts with base plus separator, so IOException stops extraction, leaving earlier
 * entries in place.
 */
private void extractInto(Archiver archiver, File archive, File destination) throws IOException
{
	String basePath = destination.getCanonicalPath();
	// The trailing separator keeps a sibling such as config2/file from passing the prefix test for
	// config.
	String basePrefix = basePath + File.separator;
	ArchiveStream stream = archiver.stream(archive);
	try {
		ArchiveEntry entry;
		while ((entry = stream.getNextEntry()) != null) {
			String targetPath = new File(destination, entry.getName()).getCanonicalPath();
			if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
				throw new IOException("Archive entry outside target folder: " + entry.getName());
			}
			entry.extract(destination);
		}
	} finally {
		// The stream is closed on success and on the rejection exception alike.
		stream.close();
	}
}

/**
 * Rewrites a file under the app's files directory in place. Every occurrence of 40138 on any line
 * containing remote becomes the given port, e.g. remote host 40138 becomes remote host 40238, and
 * other lines are copied unchanged.
 */
public void update_ovpn_s(String file_name, String port) throws IOException
{   
	String apps_dir = getFilesDir().getPath(); 
	FileInputStream fstream = new FileInputStream(new File(apps_dir+file_name));
	BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
	String strLine,contStrLine="";
	  while ((strLine = br.readLine()) != null)   {        
		  if(strLine.indexOf("remote")>=0)
		    {
			  strLine=strLine.replace("40138", port);
		    }
		    // Lines are rejoined with the platform separator, so the rewritten file ends with one
		    // even if the original did not.
		    contStrLine += strLine + System.getProperty("line.separator");
		    
	    
	  }
	  br.close();  
	  // The whole file is held in memory before the output stream truncates it, so reading and
	  // writing the same path is ordered safely.
	  FileOutputStream fdstream = new FileOutputStream(new File(apps_dir+file_name));
	  BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fdstream));
	  bw.write(contStrLine);
	  bw.close();
}

/**
 * Returns true only when files/config/s.ovpn exists and its cert name contains key. With no cert
 * line the name stays empty and matches only an empty key.
 */
public boolean check_key_user(String key) throws IOException
{ 
  
	String apps_dir = getFilesDir().getPath(); 
	
	File file = new File(apps_dir+"/config/s.ovpn");
    if(file.exists()) //CHECK IF s.ovpn file
    {
    		 
	  FileInputStream fstream1 = new FileInputStream(apps_dir+"/config/s.ovpn");
	  BufferedReader br = new BufferedReader(new InputStreamReader(fstream1));
	  String strLine;
	  String cert_name="";
	  while ((strLine = br.readLine()) != null)   {        
	    // The last line containing cert followed by a space wins. The name is the text after it
	    // with the final five characters dropped, e.g. cert abcdefghij gives abcde; a shorter name
	    // throws StringIndexOutOfBoundsException to the caller.
	    if(strLine.indexOf("cert ")>=0)
	    {
	    	cert_name=strLine.split("cert ")[1];
	  	  cert_name=cert_name.substring(0, cert_name.length() - 5);
	    }
	  }
	  br.close();  
	  // A containment test, not equality: key abc matches a name such as xabcy.
	  if(cert_name.indexOf(key)>=0) //IF KEYS IS OK
	  { 
		  return true; 
	  }
	  else {  return false;   }
    }
    else {
        return false;
    }
    
}

/**
 * Fetches the full-tariff server list into serv_base and caches it under apro_servbase; on any
 * failure serv_base falls back to the cached copy, or to an empty string if nothing was cached.
 */
public void get_serv_base() throws IOException, URISyntaxException
{

	  try{ 
		  if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		      }
		DefaultHttpClient httpclient = new DefaultHttpClient();
		  HttpGet request = new HttpGet();
	        // The email is appended as-is; characters the URI parser rejects throw
	        // URISyntaxException, which lands in the catch and uses the cached list.
	        URI website = new URI(server()+"/clients/vpn_client/serv_base_en?userx="+user_email);
        request.setURI(website);
       
        HttpResponse response;
        try { 
        	response = httpclient.execute(request);}catch (Exception e){
        		//USE PROXY
      	    	  HttpHost proxy = new HttpHost("203.0.113.10", 7199);
      	    	  
      	    		  httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
      	    		 httpclient.getCredentialsProvider().setCredentials( 
      	  	    	        new AuthScope("203.0.113.10", 7199), 
      	  	    	        proxyCredentials());
      	    	  
                 // The retry goes through the proxy configured just above on the same client.
                 response = httpclient.execute(request);
      	      }
        
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String line = "";
        String deno_line ="";
        // Every line, the last included, gets a trailing separator; later splits on that separator
        // drop the trailing empty entry.
        while ((deno_line = in.readLine()) != null) {
            line +=deno_line+System.getProperty("line.separator");
        }
        in.close();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sp_ed =  sp.edit();
     // commit writes synchronously, so the cache is on disk before serv_base is set.
     sp_ed.putString("apro_servbase", line);
     sp_ed.commit();
    	serv_base = line;	
	  }catch(Exception e)
	  {
		  //IF NO RESPONSE FROM THE SERVER USE THE SAVED BASE
		  final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	      serv_base = sp.getString("apro_servbase", "");
	  } 
     
}

/**
 * Tariff 88 version of get_serv_base using serv_base_f. It shares the apro_servbase cache key, so
 * whichever list was fetched last is the one restored on failure.
 */
public void get_serv_base_f() throws IOException, URISyntaxException
{

	  try{ 
		  if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		      }
		DefaultHttpClient httpclient = new DefaultHttpClient();
		  HttpGet request = new HttpGet();
	        URI website = new URI(server()+"/clients/vpn_client/serv_base_f?userx="+user_email);
        request.setURI(website);
       
        HttpResponse response;
        try { 
        	response = httpclient.execute(request);}catch (Exception e){
        		//USE PROXY
      	    	  HttpHost proxy = new HttpHost("203.0.113.10", 7199);
      	    	  
      	    		  httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
      	    		 httpclient.getCredentialsProvider().setCredentials( 
      	  	    	        new AuthScope("203.0.113.10", 7199), 
      	  	    	        proxyCredentials());
      	    	  
                 response = httpclient.execute(request);
      	      }
        
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String line = "";
        String deno_line ="";
        while ((deno_line = in.readLine()) != null) {
            line +=deno_line+System.getProperty("line.separator");
        }
        in.close();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sp_ed =  sp.edit();
     sp_ed.putString("apro_servbase", line);
     sp_ed.commit();
    	serv_base = line;	
	  }catch(Exception e)
	  {
		  //IF NO RESPONSE FROM THE SERVER USE THE SAVED BASE
		  final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	      serv_base = sp.getString("apro_servbase", "");
	  } 
     
}

/**
 * Tariff 88 users are sent to Mpromo with their credentials, serv_base and the chosen index.
 * Otherwise it fills the s profile from serv_base line i_pos_s and starts LaunchVPN with that
 * profile's UUID. VPNStatus's data flag, set to true here, blocks a second start while it stays
 * set.
 */
public void startSvpn(final Integer i_pos_s) throws IOException, InterruptedException
{
	if(general_tarif_code==88)
	{
		    Intent promoIntent = new Intent(BrilaTro_Contex,  Mpromo.class);

	        Bundle basket = new Bundle();
	        basket.putSerializable("user_email", user_email);
	        basket.putSerializable("user_password", user_password);
	        basket.putSerializable("serv_base", serv_base);
	        basket.putSerializable("i_pos_s", i_pos_s);
	        
	        //REDIRECT TO PROMO OFFER
	        promoIntent.putExtras(basket);
	        startActivity(promoIntent); 
	}
	else
	{
		
		VPNStatus g = VPNStatus.getInstance();
		  // The VPNStatus singleton receives the context before its flag is read.
		  g.setCAuth(BrilaTro_Contex);
		  
			  if(!g.getData())
				  {
				  g.setData(true);
    ProfileManager profileManager =ProfileManager.getInstance(BrilaTro_Contex);

	  VpnProfile profile =  profileManager.getProfileByName("s");
	  //WAIT FOR THE PROFILE IMPORT
	  if(profile==null)
	  {
		  Thread.sleep(1000);
		  profile =  profileManager.getProfileByName("s");
	  }
	  // Clearing the flag on this early return lets a later call try again.
	  if(profile==null) { g.setData(false); return; } //NO PROFILE: ANOTHER SERVER MAY BE CHOSEN
	  profile.mUsername=user_email;
	  profile.mPassword=user_password;
	  profile.mCountry=serv_base.split(System.getProperty("line.separator"))[i_pos_s].split(";")[0];

	  Intent intent = new Intent(BrilaTro_Contex,LaunchVPN.class);
	  // The profile is fetched again by name so the intent carries the UUID of the stored s
	  // profile.
	  intent.putExtra(LaunchVPN.EXTRA_KEY,profileManager.getProfileByName("s").getUUID().toString());
	  intent.setAction(Intent.ACTION_MAIN);
	  startActivity(intent);
				  }


}


}

/**
 * Points s.ovpn at field 2 of serv_base line i_pos_s and connects. If any remote line names a
 * different address, it rewrites the file, removes and re-imports the s profile, and a worker
 * waits up to 30000 ms for it before calling startSvpn. With no change it calls startSvpn
 * directly.
 */
public void check_serv_conf_ip(final Integer i_pos_s) throws IOException, InterruptedException
{ 
	String need_serv_ip = serv_base.split(System.getProperty("line.separator"))[i_pos_s].split(";")[2];
	String apps_dir = BrilaTro_Contex.getFilesDir().getPath(); 
	// A missing s.ovpn throws FileNotFoundException to the caller before anything is changed.
	File file = new File(apps_dir+"/config/s.ovpn");
	//READ CONFIG
   FileInputStream fstream1 = new FileInputStream(file);
      BufferedReader br = new BufferedReader(new InputStreamReader(fstream1));
      String strLine,new_onfig_file="";
      boolean need_chenge=false;
      while ((strLine = br.readLine()) != null)   {        
        if(strLine.indexOf("remote ")>=0)
        {
        	String old_ip = strLine.split(" ")[1];
          if(!old_ip.equals(need_serv_ip))
          {
        	  need_chenge=true;
        	  // replace swaps every occurrence of the old address in the line.
        	  strLine = strLine.replace(old_ip,need_serv_ip);
          }
        }
        new_onfig_file+=strLine+System.getProperty("line.separator");
        
      }
      br.close();
      if(need_chenge) {
    	  // The file is written only when at least one remote line changed.
    	  FileOutputStream fdstream = new FileOutputStream(new File(apps_dir+"/config/s.ovpn"));
    	  BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fdstream));
    	  bw.write(new_onfig_file);
    	  bw.close();
          
    	  ProfileManager profileManager =ProfileManager.getInstance(BrilaTro_Contex);
    	  VpnProfile mProfile2 = profileManager.getProfileByName("s");
    	  if(mProfile2!=null)
    	 {
    	    // The stale s profile is removed so the import below can replace it under the same
    	    // name.
    	    ProfileManager.getInstance(BrilaTro_Contex).removeProfile(BrilaTro_Contex, mProfile2);
    	    setResult(1);
    	  } 
          
           Intent startImport = new Intent(BrilaTro_Contex, ConfigConverter.class);
    		 startImport.setAction(ConfigConverter.IMPORT_PROFILE);
    		 startImport.setData(Uri.fromFile(new File(BrilaTro_Contex.getFilesDir().getAbsolutePath()+"/config/s.ovpn")));
    		 startActivityForResult(startImport, 231);  
    		  		try{
    		       // The wait runs on its own thread because it blocks for up to 30 seconds; an
    		       // interrupt silently drops the start.
    		       new Thread() {
    	    	    @Override
    	                public void run() {
    	    	            try {
    	    	                ProfileManager.getInstance(BrilaTro_Contex).waitForProfile("s", 30000); //WAIT FOR THE PROFILE IMPORT (30 S AT MOST)
    	    		            startSvpn(i_pos_s);
    	    	            } catch (InterruptedException e) {
    	    	            } catch (IOException e) {
    							e.printStackTrace();
    						}
    	    	        }
    	    	    }.start();
    		}catch (Exception e)
    		{
    			
    		}
      }
      else {
    	  // Nothing changed, so the existing profile is used without re-import.
    	  startSvpn(i_pos_s);
    	  }
	
}

	/**
	 * Must run on the UI thread: sets the main layout and adds tabs. Tariff 88 gets Standard VPN
	 * and Account; others also get Double VPN and Quadro VPN. Each tab's fragment is managed by a
	 * TabListener keyed by a distinct tag.
	 */
	public void openmainWindow()
{
		
		//ADD TABS
	        setContentView(R.layout.apro_main);
	    
		 bar = getActionBar();  
		// With no action bar, as under a theme without one, the layout is shown without tabs.
		if(bar!=null)
		{
		    bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		    if(general_tarif_code==88)
		    {
		    	ActionBar.Tab tab = bar.newTab()
		    	        .setText("Standard VPN");
		    	    ActionBar.Tab accountTab = bar.newTab()
			    	        .setText("Account");
		    	    tab.setTabListener(new TabListener<VPNProfileList>("profiles", VPNProfileList.class));
		    	    
		    	    accountTab.setTabListener(new TabListener<MyAccount>("account", MyAccount.class));
		    	
		    		    bar.addTab(tab);
		    	    bar.addTab(accountTab);
		    }
		    else
		    {
		    ActionBar.Tab tab = bar.newTab()
		    .setText("Standard VPN");
		    ActionBar.Tab doubleTab = bar.newTab()
		    .setText("Double VPN");
		    ActionBar.Tab quadroTab = bar.newTab()
		    .setText("Quadro VPN");
		    ActionBar.Tab accountTab = bar.newTab()
	    	        .setText("Account");
		    tab.setTabListener(new TabListener<VPNProfileList>("profiles", VPNProfileList.class));
		    
		    doubleTab.setTabListener(new TabListener<DoubleFrag>("doublevpn", DoubleFrag.class));
		    
		    quadroTab.setTabListener(new TabListener<QuadroFrag>("quadrovpn", QuadroFrag.class));
		    
		    accountTab.setTabListener(new TabListener<MyAccount>("account", MyAccount.class));
	
		    bar.addTab(tab);
		    bar.addTab(doubleTab);
		    bar.addTab(quadroTab);
		    bar.addTab(accountTab);
		    }
		    
		}
}

/**
 * Fetches the tariff code from the cabinet endpoint and stores it in general_tarif_code and
 * apro_tariff. Field 1 of the ';'-separated reply is parsed, e.g. x;88;y gives 88. A short or
 * non-numeric reply throws inside the try, leaving the tariff unchanged.
 */
public void get_subs_tariff(){
	
	 	 if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		 StrictMode.setThreadPolicy(policy);
		 }
	 	 
	try{ 
	DefaultHttpClient httpClient = new DefaultHttpClient();
	   HttpPost httpPost = new HttpPost(server()+"/clients/vpn_client/cabinet");
	   List<NameValuePair> params = new ArrayList<NameValuePair>(); 
	   
	   String user_pass_md5 = getmd5hex(user_password);
		  // This check value uses a different fixed suffix than the login check, over the same
		  // login and password hash.
		  String check_sd = getmd5hex(user_email+user_pass_md5+"CLIENT_SALT_PLACEHOLDER"); 
	     
	    params.add(new BasicNameValuePair("apro_login", user_email));
	    params.add(new BasicNameValuePair("apro_pass", user_pass_md5));
	    params.add(new BasicNameValuePair("apro_check", check_sd));
	   httpPost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
	   		   
	      HttpResponse response;
	 String tarrifcode_c;
	 HttpEntity respEntity;
	        try {
	         // Direct first, then one retry through the proxy on the same client.
	         response = httpClient.execute(httpPost);
	        respEntity = response.getEntity();
	        } catch (Exception e){
	        	//USE PROXY
	    	  HttpHost proxy = new HttpHost("203.0.113.10", 7199);
	    	  
	    		  httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	    		 httpClient.getCredentialsProvider().setCredentials( 
	  	    	        new AuthScope("203.0.113.10", 7199), 
	  	    	        proxyCredentials());
	    	  
	          response = httpClient.execute(httpPost);
	        respEntity = response.getEntity();
	      }
	        
	        String content =EntityUtils.toString(respEntity); 
	        
	         tarrifcode_c = content.split(";")[1];
	        
	        general_tarif_code = Integer.parseInt(tarrifcode_c);
	        
	        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	         SharedPreferences.Editor sp_ed = sp.edit();
	        sp_ed.putInt("apro_tariff", Integer.parseInt(tarrifcode_c));
	        sp_ed.commit();
	        }catch(Exception  e)
	        {
	        	 
	        }
}

/**
 * Sign-up handler: swaps the button for a progress bar and, on a worker thread after a pause of up
 * to 1000 ms, posts the form to freesignup. An ok reply saves the credentials with free_acc set to
 * yes, runs the tariff 88 fetch chain and opens the main window. Every failure restores the button
 * and shows an error.
 */
public void ButtonSignUPfnction(View v){//SIGN UP BUTTON MAIN FUNC
	 
	 
		final Button curr_login_btn = (Button)this.findViewById(R.id.buttonup);
	   	  final ProgressBar curr_login_gif = (ProgressBar)this.findViewById(R.id.imageView2up);
	   	  curr_login_btn.setVisibility(View.GONE);
	   	  curr_login_gif.setVisibility(View.VISIBLE);
	   	  	// The policy is lifted on the UI thread; the network calls themselves run on the
	   	  	// worker below.
	   	  	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
	   	  			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	   	  			StrictMode.setThreadPolicy(policy);
	   	  			      }
	   	  	   
			Thread thread = new Thread()
		    {
		        @Override
		        public void run() {
		            try {
		                // wait requires holding the Thread object's own monitor; it serves as a
		                // pause of up to 1000 ms.
		                synchronized (this) {
		                    wait(1000); 
		                     
		                //RUN FUNC 
		                    new Runnable() {
							    @Override
							    public void run() {
							    	try{
							    		DefaultHttpClient httpClient = new DefaultHttpClient();
							    		HttpPost httpPost = new HttpPost(server()+"/clients/vpn_client/freesignup");
							    		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
							    		// The fields are read from the worker thread; only the
							    		// later view updates are posted back to the UI thread.
							    		EditText user_email_field = (EditText)findViewById(R.id.editTextup);
							    		String curr_login_s = user_email_field.getText().toString();
							    		EditText user_pass_field = (EditText)findViewById(R.id.editText2up);
							    		String curr_pass_s = user_pass_field.getText().toString();
							    		String curr_pass_smd5 = getmd5hex(curr_pass_s);
							    	   // An empty email or an empty password shows the
							    	   // wrong-credentials message without contacting the server.
							    	   if(!curr_login_s.isEmpty())
							    	   {
								    	   if(!curr_pass_s.isEmpty())
								    	   {
								    		   String check_md = curr_login_s+curr_pass_smd5+"CHECK_SALT_PLACEHOLDER";
								    		   check_md=getmd5hex(check_md);
								    		   params.add(new BasicNameValuePair("signup_email", curr_login_s));
								    		   // Unlike login, sign-up sends the password as typed,
								    		   // while the check value is built from its hash.
								    		   params.add(new BasicNameValuePair("signup_pass", curr_pass_s));
								    		   params.add(new BasicNameValuePair("check", check_md));
								    		   httpPost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
								    		   
								    		   		      HttpResponse response ;
								    		   		      
								    		   		      HttpEntity respEntity;
								    		   		    try {
								    		   		    	response = httpClient.execute(httpPost);
								    		   		    		respEntity = response.getEntity();} catch (Exception e){
								    		   		   // USE PROXY
								    		   		    	  HttpHost proxy = new HttpHost("203.0.113.10", 7199);
								    		   		    	  
								    		   		    		  httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
								    		   		    		 httpClient.getCredentialsProvider().setCredentials( 
								    		   		    				 new AuthScope("203.0.113.10", 7199), 
								    		   		  	    	        proxyCredentials());
								    		   		    	  
								    		   		    	 response = httpClient.execute(httpPost);
								    		   		    	 respEntity = response.getEntity();
								    		   		    }
								    		   		    	 
									    		   		  String content =EntityUtils.toString(respEntity);
									    		   		  
									    		   		  // A case-sensitive substring test on lower-case ok;
									    		   		  // the order ok, then bad, then anything else decides
									    		   		  // the message.
									    		   		  if(content.indexOf("ok")>=0)
									    		   		  { 
									    		   			  user_email=curr_login_s;
									    		   			  user_password=curr_pass_s;
									    		              final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BrilaTro_Contex);
									                          SharedPreferences.Editor sp_ed =  sp.edit();
									                          sp_ed.putString("apro_email", user_email);
									                          sp_ed.putString("apro_pass", user_password);
									                          sp_ed.putString("free_acc", "yes");
									                          sp_ed.commit();
									                          // Sign-up always takes the tariff 88 endpoints,
									                          // whatever tariff is stored.
									                          get_serv_base_f();
									                      		get_users_f_kays();
									    		         		runOnUiThread(new Runnable() { public void run() { openmainWindow(); }});
									    		   		  }
									    		   		  else
									    		   		  {
									    		   			  // A reply containing bad gets the wrong-credentials
									    		   			  // message; any other reply gets the connection
									    		   			  // error.
									    		   			  if(content.indexOf("bad")>=0)
									    	  			{
									    	  				
								    		   			  runOnUiThread(new Runnable() { public void run() {
								    		   			  TextView newstxt = (TextView)findViewById(R.id.textView2up);
							    		                     newstxt.setText("Wrong e-mail | password!");
							    		                     	 newstxt.setTextColor(Color.RED);
									    	  				curr_login_btn.setVisibility(View.VISIBLE);
									    		  	    		 curr_login_gif.setVisibility(View.GONE);
									    		  	    		 }});
									    	  			}
									    	  			else
									    	  			{
									    	  				
								    		   			  runOnUiThread(new Runnable() { public void run() {
								    		   			  TextView newstxt = (TextView)findViewById(R.id.textView2up);
							    		                     newstxt.setText("Connect error!");
							    		                     	 newstxt.setTextColor(Color.RED);
									    	  				curr_login_btn.setVisibility(View.VISIBLE);
									    		  	    		 curr_login_gif.setVisibility(View.GONE);
									    		  	    		 }});
									    	  				
									    	  			}
									    		   		  }
								    	   }
								    	   else
								    	   {
								    runOnUiThread(new Runnable() { public void run() {
								    TextView newstxt = (TextView)findViewById(R.id.textView2up);
		                     newstxt.setText("Wrong e-mail | password!");
		                     	 newstxt.setTextColor(Color.RED);
				    	  				curr_login_btn.setVisibility(View.VISIBLE);
				    		  	    		 curr_login_gif.setVisibility(View.GONE);
				    		  	    		 }});
								    		   		  
								    	   }
							    	   }
							    	    	   else
							    	   {
								    runOnUiThread(new Runnable() { public void run() {
								    TextView newstxt = (TextView)findViewById(R.id.textView2up);
		                     newstxt.setText("Wrong e-mail | password!");
		                     	 newstxt.setTextColor(Color.RED);
				    	  				curr_login_btn.setVisibility(View.VISIBLE);
				    		  	    		 curr_login_gif.setVisibility(View.GONE); 
				    		  	    		 }});
						    		   		  
						    	   }
							    	} catch (Exception e1) {
					    		   		    	// Exceptions from the network or hashing reset the
					    		   		    	// button and show the generic connection error.
					    		   		    	runOnUiThread(new Runnable() { public void run() {
					    		   		    	TextView newstxt = (TextView)findViewById(R.id.textView2up);
                					newstxt.setText("Connect error!");
                					newstxt.setTextColor(Color.RED);
                					curr_login_btn.setVisibility(View.VISIBLE);
                					curr_login_gif.setVisibility(View.GONE);
                					}});
			    		   		    }
							    
							}
		                	   }.run();
		                }
		            } catch (Exception e) {
		                e.printStackTrace(); 
		            }
		        }
		    };
		    
		    thread.start();    
}

	
/**
 * Sign-in handler: like the sign-up handler but posts the hashed password to login. An ok reply
 * saves credentials and runs the full fetch chain. An expired-subscription reply either continues
 * as a free account or offers the account page. Any other reply, or an exception, restores the
 * button with a message.
 */
public void ButtonLoginFunc(View v){//LOGIN BUTTON MAIN FUNC
	 
  	final Button curr_login_btn = (Button)this.findViewById(R.id.button);
  	  final ProgressBar curr_login_gif = (ProgressBar)this.findViewById(R.id.imageView2);
  	  curr_login_btn.setVisibility(View.GONE);
  	  curr_login_gif.setVisibility(View.VISIBLE);
  	  	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
  	  			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
  	  			StrictMode.setThreadPolicy(policy);
  	  			      }
  	  	   
		Thread thread = new Thread()
	    {
	        @Override
	        public void run() {
	            try {
	                synchronized (this) {
	                    // A pause of up to 1000 ms on the worker before the request, holding the
	                    // Thread's monitor as wait requires.
	                    wait(1000); 
	                     
	                //RUN FUNC
	                    new Runnable() {
						    @Override
						    public void run() {
						    	try{
						    		DefaultHttpClient httpClient = new DefaultHttpClient();
						    		HttpPost httpPost = new HttpPost(server()+"/clients/vpn_client/login");
						    		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
						    		EditText user_email_field = (EditText)findViewById(R.id.editText);
						    		String curr_login_s = user_email_field.getText().toString();
						    		EditText user_pass_field = (EditText)findViewById(R.id.editText2);
						    		String curr_pass_s = user_pass_field.getText().toString();
						    		String curr_pass_smd5 = getmd5hex(curr_pass_s);
						    	   if(!curr_login_s.isEmpty())
						    	   {
							    	   if(!curr_pass_s.isEmpty())
							    	   {
							    		   String check_md = curr_login_s+curr_pass_smd5+"CHECK_SALT_PLACEHOLDER";
							    		   check_md=getmd5hex(check_md);
							    		   params.add(new BasicNameValuePair("login", curr_login_s));
							    		   params.add(new BasicNameValuePair("pass", curr_pass_smd5));
							    		   params.add(new BasicNameValuePair("check", check_md));
							    		   httpPost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
							    		   
							    		   		      HttpResponse response ;
							    		   		      
							    		   		      HttpEntity respEntity;
							    		   		    try {
							    		   		    	response = httpClient.execute(httpPost);
							    		   		    		respEntity = response.getEntity();} catch (Exception e){
							    		   		   // USE PROXY
							    		   		    		  HttpHost proxy = new HttpHost("203.0.113.10", 7199);
							    		   		    	  
								    		   		    		  httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
								    		   		    		 httpClient.getCredentialsProvider().setCredentials( 
								    		   		    				 new AuthScope("203.0.113.10", 7199), 
								    		   		  	    	        proxyCredentials());
								    		   		    	  
								    		   		    	 response = httpClient.execute(httpPost);
								    		   		    	respEntity = response.getEntity();
							    		   		    }
								    		   		  String content =EntityUtils.toString(respEntity);
								    		   		  // Checked first, so any reply containing ok takes
								    		   		  // the success path even if it also holds other
								    		   		  // markers.
								    		   		  if(content.indexOf("ok")>=0)
								    		   		  { 
								    		   			  user_email=curr_login_s;
								    		   			  user_password=curr_pass_s;
								    		              final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BrilaTro_Contex);
								                          SharedPreferences.Editor sp_ed =  sp.edit();
								                          sp_ed.putString("apro_email", user_email);
								                          sp_ed.putString("apro_pass", user_password);
								                          sp_ed.commit();
								                          // The list is fetched before the keys, and
								                          // get_users_kays ends by refreshing the tariff.
								                          get_serv_base();
								                          get_users_kays();
								    		              runOnUiThread(new Runnable() { public void run() { openmainWindow(); }});
								    		   		  }
								    		   		  else
								    		   		  {//IF SUBSCRIPTION IS OVER
								    		   			// Expired subscription: a reply also containing
								    		   			// podpiska_end?f is treated as a free account and
								    		   			// stored with free_acc set to yes; otherwise the
								    		   			// credentials are kept in memory only and the raw
								    		   			// reply is shown.
								    		   			if(content.indexOf("podpiska_end")>= 0)
								    		   			  {
								    		   				  if(content.indexOf("podpiska_end?f")>= 0)
									    		   			    {
										    		   				 user_email=curr_login_s;
											    		   			  user_password=curr_pass_s;
											    		              final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BrilaTro_Contex);
											                          SharedPreferences.Editor sp_ed =  sp.edit();
											                          sp_ed.putString("apro_email", user_email);
											                          sp_ed.putString("apro_pass", user_password);
											                          sp_ed.putString("free_acc", "yes");
											                          sp_ed.commit();
											                          // Free-account continuation uses the tariff 88 list
											                          // and key endpoints.
											                          get_serv_base_f();
											                      		get_users_f_kays();
											    		         		runOnUiThread(new Runnable() { public void run() { openmainWindow(); }});
									    		   			    }
									    		   				  else
									    		   				  {	  user_email=curr_login_s;
											    		   			  user_password=curr_pass_s;
											    		              runOnUiThread(new Runnable() { public void run() {
											    		              ((TextView)findViewById(R.id.textView2)).setText(content);
											    		              //SUGGEST USER TO GO TO ACCOUNT AND ACTIVATE SUBS
											    		              try {
													    		            	  // The dialog's Yes button goes through
													    		            	  // dialogClickListener to the account page; No does
													    		            	  // nothing. Builder errors are swallowed so the
													    		            	  // button still comes back.
													    		            	  android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BrilaTro_Contex);
													    		            	  builder.setMessage("Your subscription OVER wanna go to Account and activate subscription?")
													    		            	  .setPositiveButton("Yes", dialogClickListener)
													    		            	  .setNegativeButton("No", dialogClickListener).show();
													    		              
													    		              }
													    		              catch(Exception e){}
											    		              curr_login_btn.setVisibility(View.VISIBLE);
					    		  	    		 curr_login_gif.setVisibility(View.GONE);
					    		  	    		 }});
								    		   				  }
								    		   			  }
								      			else
								    	  			{if(content.indexOf("bad")>=0)
								    	  			{
								    	  				
								    		   			  runOnUiThread(new Runnable() { public void run() {
								    		   			  TextView newstxt = (TextView)findViewById(R.id.textView2);
							    		                     newstxt.setText("Wrong e-mail | password!");
							    		                     	 newstxt.setTextColor(Color.RED);
									    	  				curr_login_btn.setVisibility(View.VISIBLE);
									    		  	    		 curr_login_gif.setVisibility(View.GONE);
									    		  	    		 }});
									    	  			}
									    	  			else
									    	  			{
									    	  				
								    		   			  runOnUiThread(new Runnable() { public void run() {
								    		   			  TextView newstxt = (TextView)findViewById(R.id.textView2);
							    		                     newstxt.setText("Connect error!");
							    		                     	 newstxt.setTextColor(Color.RED);
									    	  				curr_login_btn.setVisibility(View.VISIBLE);
									    		  	    		 curr_login_gif.setVisibility(View.GONE);
									    		  	    		 }});
									    	  				
									    	  			}
								    		   		  }
								    		   		  }
								    	   }
								    	   else
								    	   {
								    runOnUiThread(new Runnable() { public void run() {
								    TextView textView2 = (TextView)findViewById(R.id.textView2);
		                     textView2.setText("Wrong e-mail | password!");
		                     	 textView2.setTextColor(Color.RED);
				    	  				curr_login_btn.setVisibility(View.VISIBLE);
				    		  	    		 curr_login_gif.setVisibility(View.GONE);
				    		  	    		 }});
								    		   		  
								    	   }
							    	   }
							    	    	   else
							    	   {
								    runOnUiThread(new Runnable() { public void run() {
								    TextView textView2 = (TextView)findViewById(R.id.textView2);
		                     textView2.setText("Wrong e-mail | password!");
		                     	 textView2.setTextColor(Color.RED);
				    	  				curr_login_btn.setVisibility(View.VISIBLE);
				    		  	    		 curr_login_gif.setVisibility(View.GONE);
				    		  	    		 }});
						    		   		  
						    	   }
							    	} catch (Exception ee) {
			    		   		    	runOnUiThread(new Runnable() { public void run() {
			    		   		    	TextView textView2 = (TextView)findViewById(R.id.textView2);
                     // Unlike sign-up, the exception text itself is shown.
                     textView2.setText(ee.toString());
                     	 textView2.setTextColor(Color.RED);
		    	  				curr_login_btn.setVisibility(View.VISIBLE);
		    		  	    		 curr_login_gif.setVisibility(View.GONE);
		    		  	    		 }});
					    		   		    }
						    
						}
	                	   }.run();
	                }
	            } catch (Exception e) {
	                e.printStackTrace(); 
	            }
	        }
	    };
	    
	    thread.start();    
}

/**
 * Returns the 32-character lowercase hex MD5 of the text's default-charset bytes. Signum 1 makes
 * BigInteger read the digest as positive, and toString(16) drops leading zeros, which the loop
 * restores. Example: a digest whose first byte is 0x0a gives 31 hex digits, so one 0 is prepended.
 */
public String getmd5hex(String curr_text) throws NoSuchAlgorithmException
{
MessageDigest m = MessageDigest.getInstance("MD5");
m.reset();
		m.update(curr_text.getBytes());
byte[] digest = m.digest();
BigInteger bigInt = new BigInteger(1,digest);
String hashtext = bigInt.toString(16);
// zero pad to the full 32 chars
while(hashtext.length() < 32 ){
	hashtext = "0"+hashtext;
}
 return hashtext;
}

/**
 * Opens the password recovery page in whatever app handles the view intent.
 */
public void ButtonForgotPassFunc(View v){//FORGOT PASS BUTTON MAIN FUNC

	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example/lost-password/"));
startActivity(intent);
    
}

 

/**
 * Opens the terms of use page the same way.
 */
public void Buttontermsofuse(View v){//TERMS OF USE BUTTON MAIN FUNC

	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example/terms-of-use/"));
	startActivity(intent);
    
}

/**
 * Same effect as the startup screen's free-account button.
 */
public void ButtonSignUpFunc(View v){//SIGN UP BUTTON MAIN GO TO SIGN UP WINDOW
	signup_view_start(); //SIGN UP START VIEW
}

/**
 * Receives the ConfigConverter results for request code 231 and only prints them; startSvpn and
 * check_serv_conf_ip poll ProfileManager instead of relying on this callback.
 */
@Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {// OVPN FILE CALLBACK AFTER SAVE
	     super.onActivityResult(requestCode, resultCode, data);

	     System.out.println(data);

	 }  
 /**
  * Keeps one fragment per tab, found by tag, and swaps it in and out of android.R.id.content with
  * attach and detach, so its instance survives switching tabs.
  */
 protected class TabListener<T extends Fragment> implements ActionBar.TabListener {
	    private Fragment mFragment;
	    private String mTag;
	    private Class<T> mClass;
	     
	    public TabListener(String tag, Class<T> clz) {
	        mTag = tag;
	        mClass = clz;
	         
	        // Check to see if we already have a fragment for this tab, probably
	        // from a previously saved state.  If so, deactivate it, because our
	        // initial state is that a tab isn't shown.
	        mFragment = MainActivity.this.getFragmentManager().findFragmentByTag(mTag);
	        if (mFragment != null && !mFragment.isDetached()) {
	            FragmentTransaction ft = getFragmentManager().beginTransaction();
	            ft.detach(mFragment);
	            ft.commit();
	        }
	    }
	 
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        if (mFragment == null) {
	            // Created lazily on first selection; Fragment.instantiate needs the class to have
	            // a public no-argument constructor.
	            mFragment = Fragment.instantiate(MainActivity.this, mClass.getName());
	            ft.add(android.R.id.content, mFragment, mTag);
	        } else {
	            // Later selections reattach the same instance, which rebuilds its view but keeps
	            // its fields.
	            ft.attach(mFragment);
	        }
	    }
	 
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	        if (mFragment != null) {
	            ft.detach(mFragment);
	        }
	    }
	 
	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    }
	}

	/**
	 * Only the positive button acts, opening the account page; the negative button falls through
	 * and closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {//TO GO IN ACCOUNT MENU
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example/account/"));
	        			startActivity(intent);
	            break;
	        }
	    }

	};

}
