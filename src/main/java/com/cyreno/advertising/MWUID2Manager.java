/*
 * Keeps a user's email, Base64-encoded, in the private "MWAds" preferences and uses the UID2 SDK
 * to turn it into an advertising token held in uid2Token. activate records the subscription ID and
 * public key and fetches a token if an email is already stored. setUserEmail stores or clears the
 * email and then asks for a new identity. No SDK call happens until activate has set activated,
 * and initialize runs UID2Manager.init before each SDK use until one init succeeds. getToken and
 * generateNewIdentity call each other: a missing token triggers generation, and the generation
 * callback reads the token with gen false, which ends the cycle.
 */
package com.cyreno.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.uid2.UID2Manager;
import com.uid2.data.IdentityRequest;
import com.uid2.data.IdentityStatus;

public class MWUID2Manager {
  protected boolean activated;
  private Context context;
  private boolean initialized;
  private String pubKey, subID;
  private static String EMAILKEY = "MWAC2Info1";
  /**
   * Latest advertising token from the SDK; set to null when the email is cleared or rejected.
   */
  protected String uid2Token;
  
  private void generateIdentify(String email){
  }
  
  public MWUID2Manager(Context context){
    this.context = context;
    
  }
  
  /**
   * Encodes the UTF-8 bytes without line breaks; if anything throws, the input is returned
   * unchanged.
   */
  private String base64Encode(String str){
    try{
      byte[] data = str.getBytes("UTF-8");
      return Base64.encodeToString(data, Base64.NO_WRAP);
    }
    catch(Throwable t){
      t.printStackTrace();
      return str;
    }
  }

  /**
   * Decodes with the platform default charset; on failure the stored text is returned as is.
   */
  private String base64Decode(String str){
    try{
      byte[] data = Base64.decode(str, Base64.DEFAULT);
      return new String(data);
    }
    catch(Throwable t){
      t.printStackTrace();
      return str;
    }
  }
  
  /**
   * True only when some value exists under EMAILKEY; any exception counts as not stored.
   */
  private boolean isEmailStored(){
    boolean rtn = true;
    try {
       SharedPreferences mwAdPrefs = context.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
       String tmp = mwAdPrefs.getString(EMAILKEY, null);
       if(tmp == null){
         rtn = false;
       }
    }
    catch(Throwable t){
      rtn = false;
    }
    return rtn;
  }
  
  public void setUserEmail(String email){
    // Input that is null or shorter than 3 characters clears both the token and the stored email
    // instead of generating: "ab" is cleared, "a@b" is stored.
    if(email == null || email.length() < 3){
      uid2Token = null;
      try {
        SharedPreferences mwAdPrefs = context.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = mwAdPrefs.edit();
        prefEdit.remove(EMAILKEY);
        prefEdit.commit();
      }
      catch(Throwable t){}
      return;
    }
    String encVal = base64Encode(email);
    if(encVal == null){
      uid2Token = null;
      return;
    }
    try {
      SharedPreferences mwAdPrefs = context.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
      SharedPreferences.Editor prefEdit = mwAdPrefs.edit();
      prefEdit.putString(EMAILKEY, encVal);
      prefEdit.commit();
    }
    catch(Throwable t){}
    // Runs after the write because generateNewIdentity reads the email back from preferences; it
    // does nothing before activate.
    generateNewIdentity();
  }
  
  private void generateNewIdentity(){
    if(!activated){
      return;
    }
    try {
      initialize();
      SharedPreferences mwAdPrefs = context.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
      String encVal = mwAdPrefs.getString(EMAILKEY, null);
      if(encVal == null){
        return;
      }
      String tmp = base64Decode(encVal);
      if(tmp == null){
        return;
      }
      UID2Manager uid2Manager = UID2Manager.getInstance();
      IdentityRequest request = new IdentityRequest.Email(tmp);
      // The callback runs once the SDK has set the identity; getToken(false) only reads the token,
      // so it cannot start another generation.
      uid2Manager.generateIdentity(request, subID, pubKey, (result) -> {
        // Getting latest advertising token after identity is set.
        getToken(false);
        return null;
      });
    }
    catch(Throwable t){
      t.printStackTrace();
    }
  }
  
  private void getToken(boolean gen){
    if(!activated){
      return;
    }
    try {
      initialize();
      UID2Manager uid2Manager = UID2Manager.getInstance();
      uid2Token = uid2Manager.getAdvertisingToken();
      // Generation is attempted only when requested and no token exists, and it is skipped if the
      // user has opted out.
      if(uid2Token == null && gen) {
        IdentityStatus stats = uid2Manager.getCurrentIdentityStatus();
        if (stats == IdentityStatus.OPT_OUT) {
          return;
        }
        generateNewIdentity();
      }
    }
    catch(Throwable t){
      t.printStackTrace();
    }
  }
  
  private void initialize(){
    try {
      if(initialized){
        return;
      }
      UID2Manager.init(context);
      // Set only after init returns, so a failed init is tried again on the next call.
      initialized = true;
    }
    catch(Throwable t){
      t.printStackTrace();
    }
  }
  
  public void activate(String subID, String pubKey){
    this.subID = subID;
    this.pubKey = pubKey;
    try {
      // Must be set before getToken, which returns early while not activated.
      activated = true;
      if(isEmailStored()){
        getToken(true);
      }
    }
    catch(Throwable t){
      t.printStackTrace();
    }
  }

}
