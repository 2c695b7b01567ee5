/*
 * Holds details of one served ad in public mutable fields and renders them as text, one field per
 * line. Only the ad unit is set at construction. The other strings start null and the two ints
 * start 0 until a caller fills them.
 */
package com.cyreno.advertising;

public class MWMoPubAdInfo {
  public String adDomain;
  public String adType;
  public String adUnit;
  public String bidPrice;
  public String bidderName;
  public String chargePrice;
  public String createiveID;
  public int partnerID;
  public int campaignID;
  public String ad_request_id;
  public MWMoPubAdInfo(String adUnit){
    this.adUnit = adUnit;
  }
  
  /**
   * Emits name=value pairs separated by newlines in a fixed order, from adType through
   * ad_request_id; adUnit is not included. A fresh object yields adType=null first and later
   * partnerID=0 and campaignID=0.
   */
  public String toString(){
    StringBuilder sb = new StringBuilder();
    if(adType == null){
      sb.append("adType=null");
    }
    else{
      sb.append("adType=" + adType);
    }
    
    if(adDomain == null){
      sb.append("\nadDomain=null");
    }
    else{
      sb.append("\nadDomain=" + adDomain);
    }
    
    if(bidderName == null){
      sb.append("\nbidderName=null");
    }
    else{
      sb.append("\nbidderName=" + bidderName);
    }
    
    if(bidPrice == null){
      sb.append("\nbidPrice=null");
    }
    else{
      sb.append("\nbidPrice=" + bidPrice);
    }
    
    if(chargePrice == null){
      sb.append("\nchargePrice=null");
    }
    else{
      sb.append("\nchargePrice=" + chargePrice);
    }
    
    if(createiveID == null){
      sb.append("\ncreateiveID=null");
    }
    else{
      sb.append("\ncreateiveID=" + createiveID);
    }
    
    sb.append("\npartnerID=" + partnerID);
    sb.append("\ncampaignID=" + campaignID);
    
    if(ad_request_id == null){
      sb.append("\nad_request_id=null");
    }
    else{
      sb.append("\nad_request_id=" + ad_request_id);
    }
    return sb.toString();
  }

}
