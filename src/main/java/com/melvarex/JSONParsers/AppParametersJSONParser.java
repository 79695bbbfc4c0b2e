/*
 * Copies settings from a parameters JSON object into the static fields of AppParameters in one
 * pass, one key at a time. Flag keys are read as integers, and only the value 1 means true. Some
 * keys fall back to a default when absent, while others leave the field's earlier value untouched,
 * so a second call with a smaller object leaves a mix of old and new values. All reads share one
 * try block, so the first malformed key stops the pass and every key after it keeps its previous
 * value.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.model.AppParameters;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppParametersJSONParser 
{
	/**
	 * Keys are read in the order below, and a JSONException is caught only once at the end. For
	 * example, if a flag holds a non-numeric string, keys handled before it keep their new values
	 * and all later keys are skipped.
	 */
	public static void parseJson(JSONObject pParameterObject)
	{	
		try 
		{
			// When this key is absent, the domain keeps whatever value it already had, unlike the
			// flags below, which are reset to false.
			if( pParameterObject.has("HTTPDomain"))
			{
				AppParameters.HTTP_DOMAIN = pParameterObject.getString("HTTPDomain");
			}
			
			// An absent key resets the flag to false, and any number other than 1, such as 0 or 2,
			// also gives false.
			if( pParameterObject.has("isFreeDevice"))
			{
				AppParameters.IS_FREE_DEVICE = (pParameterObject.getInt("isFreeDevice") == 1);
			}
			else
			{
				AppParameters.IS_FREE_DEVICE = false;
			}
			
			if( pParameterObject.has("BillingDeliversEnrichements"))
			{
				AppParameters.BILLING_DELIVERS_ENRICHEMENTS = (pParameterObject.getInt("BillingDeliversEnrichements") == 1);
			}
			else
			{
				AppParameters.BILLING_DELIVERS_ENRICHEMENTS = false;
			}
			
			// A missing share URL becomes the empty string instead of keeping the prior value.
			if( pParameterObject.has("AppShareURL"))
			{
				AppParameters.SHARE_APP_URL = pParameterObject.getString("AppShareURL");
			}
			else
			{
				AppParameters.SHARE_APP_URL = "";
			}
			if( pParameterObject.has("isMozzoReaderDevice"))
			{
				AppParameters.IS_MOZZO_READER_DEVICE = (pParameterObject.getInt("isMozzoReaderDevice") == 1);
			}
			else
			{
				AppParameters.IS_MOZZO_READER_DEVICE = false;
			}
			
			if( pParameterObject.has("hasPrivateKiosk"))
			{
				AppParameters.HAS_PRIVATE_KIOSQUE = (pParameterObject.getInt("hasPrivateKiosk") == 1);
			}
			else
			{
				AppParameters.HAS_PRIVATE_KIOSQUE = false;
			}
			
			if( pParameterObject.has("hideIssuesPrices"))
			{
				AppParameters.HIDE_ISSUES_PRICES = (pParameterObject.getInt("hideIssuesPrices") == 1);
			}
			else
			{
				AppParameters.HIDE_ISSUES_PRICES = false;
			}
			
			if( pParameterObject.has("AndroidPushKey"))
			{
				AppParameters.PUSH_ID = pParameterObject.getString("AndroidPushKey");
			}
			
			if(pParameterObject.has("googleAnalyticsTrackingId"))
			{
				AppParameters.GOOGLE_ANALYTICS_TRACKING_ID = pParameterObject.getString("googleAnalyticsTrackingId");
			}
			
			if( pParameterObject.has("KewegoKey"))
			{
				AppParameters.KEWEGO_KEY = pParameterObject.getString("KewegoKey");
			}
			// Only 1 and 2 are mapped. Any other number, or a missing key, leaves
			// SUBSCRIPTION_TYPE at its previous value. The editor subscription and password URLs
			// are read only in the editor branch, so for type 2 they keep their earlier values.
			if( pParameterObject.has("SubscriptionType"))
			{
				int subType = pParameterObject.getInt("SubscriptionType");
				if(subType == 1) // Editor Subscription
				{
					AppParameters.SUBSCRIPTION_TYPE = AppParameters.SubscriptionType.EDITOR;
					
					if( pParameterObject.has("SubscribeToEditorURL"))
					{
						AppParameters.EDITOR_SUBSCRIPTION_URL = pParameterObject.getString("SubscribeToEditorURL");
					}
					if( pParameterObject.has("PasswordChangeURL"))
					{
						AppParameters.PASSWORD_CHANGE_URL = pParameterObject.getString("PasswordChangeURL");
					}
				}
				else if(subType == 2) // WebView Subscription
				{
					AppParameters.SUBSCRIPTION_TYPE = AppParameters.SubscriptionType.WEBVIEW;
				}
			}
			if( pParameterObject.has("AdInterstitialSystem_Android"))
			{
				AppParameters.AD_INTERSTITIAL_SYSTEM_ANDROID = pParameterObject.getString("AdInterstitialSystem_Android");
			}
			if( pParameterObject.has("FCAdID_B_androidT"))
			{
				AppParameters.FCAD_ID_BANNER = pParameterObject.getString("FCAdID_B_androidT");
			}
			if( pParameterObject.has("FCAdID_I_androidT"))
			{
				AppParameters.FCAD_ID_INTERSTITIEL = pParameterObject.getString("FCAdID_I_androidT");
			}
			// An empty string in the feed does not overwrite a key that is already set; only a
			// non-empty value replaces it.
			if( pParameterObject.has("FlurryKeyAndroid"))
			{
				if(!TextUtils.isEmpty(pParameterObject.getString("FlurryKeyAndroid")))
					AppParameters.FLURRY_KEY_ANDROID = pParameterObject.getString("FlurryKeyAndroid");
			}
			// The site id arrives as a string and is converted with Integer.parseInt. A
			// non-numeric string throws NumberFormatException, which the JSONException handler
			// does not catch, so it reaches the caller. The SSL log key wins over the subdomain
			// key when both exist, and only one of the two fields is written. Without the site id
			// key, the id becomes -1 and neither log field is touched.
			if( pParameterObject.has("XiTiSiteID_Android"))
			{
				AppParameters.ATI_SITE_ID = Integer.parseInt(pParameterObject.getString("XiTiSiteID_Android"));
				if(pParameterObject.has("ATI_LogSSL_Android"))
				{
					AppParameters.ATI_LOG_SSL = pParameterObject.getString("ATI_LogSSL_Android");
				}
				else if(pParameterObject.has("XiTiSubDomain_Android"))
				{
					AppParameters.ATI_LOG =  pParameterObject.getString("XiTiSubDomain_Android");
				}
			}
			else
			{
				AppParameters.ATI_SITE_ID = -1;
			}
			if( pParameterObject.has("OJD_URL_ANDROID"))
			{
				AppParameters.OJD_URL_Android = pParameterObject.getString("OJD_URL_ANDROID");
			}
			if( pParameterObject.has("OJD_URL_AMAZON"))
			{
				AppParameters.OJD_URL_Amazon = pParameterObject.getString("OJD_URL_AMAZON");
			}

		
			if( pParameterObject.has("SASFormatID_Android"))
			{
				AppParameters.SAS_FORMAT_ID_ANDROID = pParameterObject.getString("SASFormatID_Android");
			}
			if( pParameterObject.has("SASPageID_Android"))
			{
				AppParameters.SAS_PAGE_ID_ANDROID = pParameterObject.getString("SASPageID_Android");
			}
			if( pParameterObject.has("SASSiteID_Android"))
			{
				AppParameters.SAS_SITE_ID_ANDROID = pParameterObject.getString("SASSiteID_Android");
			}
			if(pParameterObject.has("contentChunkSize"))
			{
				// The chunk size is parsed from a string with Long.parseLong, so a non-numeric
				// value raises NumberFormatException out of this method, as with the site id.
				AppParameters.CONTENT_CHUNK_SIZE = Long.parseLong(pParameterObject.getString("contentChunkSize"));
			}
			if(pParameterObject.has("corporateWebLoginUrl"))
			{
				AppParameters.CORPORATE_WEB_LOGIN_URL = pParameterObject.getString("corporateWebLoginUrl");
			}
			if(pParameterObject.has("checkDownloadAuthorizationUrl"))
			{
				AppParameters.CHECK_DOWNLOAD_AUTHORIZATION_URL = pParameterObject.getString("checkDownloadAuthorizationUrl");
			}
			if(pParameterObject.has("spareUrl"))
			{
				AppParameters.SPARE_URL = pParameterObject.getString("spareUrl");
			}
			// A fresh list replaces the previous one whenever the key exists, so codes never
			// accumulate across calls. An empty array yields an empty list, and a missing key
			// keeps the old list.
			if(pParameterObject.has("spareApplianceCodes"))
			{
				AppParameters.SPARE_APPLIANCE_CODES = new ArrayList<String>();
				JSONArray spareCodeArrayFromJSON =  pParameterObject.getJSONArray("spareApplianceCodes");
				for(int i = 0; i < spareCodeArrayFromJSON.length(); i++)
				{
					AppParameters.SPARE_APPLIANCE_CODES.add(spareCodeArrayFromJSON.getString(i));
				}
			}
			// Unlike the other flags here, this one defaults to true when the key is absent.
			if(pParameterObject.has("acceptClearTextFromLocalStorage"))
			{
				AppParameters.ACCEPT_CLEAR_TEXT_FROM_LOCAL_STORAGE = (pParameterObject.getInt("acceptClearTextFromLocalStorage") == 1);
			}
			else 
			{
				AppParameters.ACCEPT_CLEAR_TEXT_FROM_LOCAL_STORAGE = true;
			}
		} catch (JSONException e) {
		
			e.printStackTrace();
		}
	}
	
	
}
